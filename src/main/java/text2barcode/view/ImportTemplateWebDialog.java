/*
 * Lets the user import templates from the online library into the same selectable list the local
 * import dialog uses. When the window opens, the library zip is downloaded asynchronously with a
 * busy status shown. On success the zip is unpacked into a temporary folder and its template files
 * fill the list; on failure the busy state is cleared and the error is shown. The templates the
 * user then imports are read back through importedTemplates.
 */
package text2barcode.view;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import text2barcode.api.TemplatesApi;
import text2barcode.lib.Lang;
import text2barcode.model.T2bTemplate;
import text2barcode.utils.Archivo;
import text2barcode.utils.Log;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.ZipUtil;

/**
 * Imports templates from the web library: the same list as ImportTemplateDialog, filled from the downloaded zip.
 */
public class ImportTemplateWebDialog extends ImportTemplateDialog {

	public ImportTemplateWebDialog(Frame parent, boolean modal) {
		super(parent, modal);
		setTitle(Lang.get("ImportTemplateWebDialog.title"));
		// The open button is hidden, so the list is filled from the downloaded library rather than
		// from a file the user picks.
		btnOpen.setVisible(false);
	}

	/** The T2bTemplates saved by this dialog. */
	public List<T2bTemplate> importedTemplates() {
		return imported;
	}

	@Override
	void formWindowOpened(java.awt.event.WindowEvent evt) {
		showProgress(true);
		// Either callback first clears the busy state, so the import button and check-all box are
		// enabled again whether the download worked or not.
		TemplatesApi.get().downloadzip().then(zip -> {
			showProgress(false);
			setItems(readItems(unzip(zip)));
		}, error -> {
			showProgress(false);
			lblStatus.setText(null);
			SwingUtil.showError(this, error);
		});
	}

	private void showProgress(boolean busy) {
		setCursor(new Cursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
		lblStatus.setText(busy ? Lang.get("ImportTemplateWebDialog.lblStatus.downloading") : null);
		btnImport.setEnabled(!busy);
		checkAll.setEnabled(!busy);
	}

	/** Unzips the library into a clean temporary folder and returns its template files. */
	static List<File> unzip(File zip) throws IOException {
		Log.d("ImportTemplateWebDialog.unzip '%s'", zip);
		File dest = Archivo.dir(Archivo.userTmpDir, "templates");
		// The previous contents are deleted so files from an earlier download cannot reappear in
		// the list.
		Archivo.borrar(dest.listFiles());
		ZipUtil.unzipApache(zip, dest);
		// Files.walk descends into subfolders, and try-with-resources closes the stream. The
		// extension check ignores case, so "A.TTB" and "b.pdl" both pass. The results are sorted
		// by full path.
		try (Stream<Path> paths = Files.walk(dest.toPath())) {
			return paths.map(Path::toFile)
					.filter(f -> f.isFile() && (f.getName().toLowerCase().endsWith(".ttb") || f.getName().toLowerCase().endsWith(".pdl")))
					.sorted()
					.collect(Collectors.toList());
		}
	}
}
