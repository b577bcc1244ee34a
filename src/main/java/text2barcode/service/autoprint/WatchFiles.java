/*
 * Polls the folders of a shared template list about every half second and prints the files that
 * match. For each regular file, the template's filters decide whether it is a zip to extract or a
 * file to print. A handled file is then trashed or renamed so later passes skip it. Any failure is
 * sent as a "ThreadError" event and the file gets the extension "faild". All progress goes out as
 * events on the "MyHandler" EventManager.
 */
package text2barcode.service.autoprint;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import juno.concurrent.EventManager;

import text2barcode.lib.Lang;
import text2barcode.model.T2bTemplate;
import text2barcode.service.internal.ThreadCore;
import text2barcode.service.internal.ThreadError;
import text2barcode.utils.Archivo;
import text2barcode.utils.PdfLabelCut;
import text2barcode.utils.ZipUtil;
import text2barcode.utils.csv.Csv;
import text2barcode.utils.graphics.PdfImage;
import text2barcode.utils.printer.PrintRequest;

public class WatchFiles extends ThreadCore implements Comparator<T2bTemplate> {

	/**
	 * Sorted in place on every pass, so the caller's list order changes too.
	 */
	private final List<T2bTemplate> templates;
	private final EventManager sender = EventManager.get("MyHandler");
	
	public WatchFiles(List<T2bTemplate> templates) {
		this.templates = templates;
	}
	
	@Override
	public String getName() {
		return "WatchFiles";
	}

	/**
	 * Lets the watcher act as its own comparator by delegating to the template ordering.
	 */
	@Override
	public int compare(T2bTemplate a, T2bTemplate b) {
		return a.compareTo(b);
	}

	@Override
	public void run() {
		
		while(true) {

			// Name-filtered templates go first. Each folder is listed anew per template, so a file
			// they rename or delete is already gone when a general template reads the same folder.
			Collections.sort(templates, this);
			
			for (T2bTemplate t : templates) {

				File dir = t.path();
				
				
				if (dir == null ||  ! dir.exists())
					continue;

				// Reported only when the folder is neither readable nor writable.
				if (!dir.canRead() && !dir.canWrite()) {
					sender.send("ThreadError", new ThreadError("SecurityException", "Access denied by the system", true));
					continue;
				}
				
				
				// Obtener los archivos
				File[] list = dir.listFiles();
				// listFiles returns null on an I/O error or when the path is not a directory.
				if(list == null) {
					sender.send("ThreadError", new ThreadError("SecurityException" , "Access denied by the system", true));
					continue;
				}
				
				for(File file: list) {
					
					// An interrupt only ends this file loop. The outer loop stops when sleep
					// throws InterruptedException, which it does at once while the flag is set.
					if(Thread.currentThread().isInterrupted())
						break;
					
					if(! file.isFile()) {
						continue;
					}
					
					this.fileEvent(file, t);
				}
			}
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	
	/**
	 * A file that no filter accepts is left untouched and checked again on the next pass. A failed
	 * post action is wrapped in ThreadError and lands in the same catch as a print failure, so in
	 * both cases the file is renamed with the "faild" extension. That keeps it out of later passes
	 * unless a template accepts that extension.
	 */
	public void fileEvent(File f, T2bTemplate t) {
		
		String fileExt = Archivo.ext(f).toLowerCase();

		try {
			if(! processFile(f, fileExt, t))
				return;
			
			try {
				postFileAction(f, t);
			} catch (Exception e) {
				throw new ThreadError(e, true);
			}
			
		} catch (Exception e) {
			
			sender.send("ThreadError", ThreadError.of(e));
			
			// Renombrar archivo
			File faild = Archivo.rename(f.getParent(), f.getName(), "faild");
			if(! f.renameTo(faild)) {
				sender.send("ThreadError", new ThreadError("Permission denied", "Failed to rename '" + faild + "' file", true));
			}
		}
	}
	
	public boolean validFile(String file, String fileExt, T2bTemplate template) {
		
		if(! template.validExt(fileExt))
			return false;
		
		if(! template.validLookFileName(file))
			return false;
		
		return true;
	}
	
	/**
	 * Only top-level entries, with no slash or backslash in the name, are checked. The zip is
	 * accepted when any of them passes the template's extension and name filters, and with isUnzip
	 * off a zip is never accepted.
	 */
	private boolean validZip(File zip, T2bTemplate template) throws Exception {
		
		if(! template.isUnzip)
			return false;
		
		
		List<String> names = ZipUtil.unzipNames(zip);
		
		for(String name: names) {
			
			
			if(! name.contains("\\") && !name.contains("/")) {
				System.out.println(name);
				
				
				if(validFile(name, Archivo.ext(name), template)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/** Retorna TRUE si el archivo fue procesado */
	public boolean processFile(File file, String fileExt, T2bTemplate template) throws Exception {

		// A zip never reaches validFile, so listing "zip" as an extension does not make the
		// archive itself print.
		if(fileExt.equals("zip")) {
			
			if(validZip(file, template)) {
				processZip(file, fileExt, template);
				return true;
			}
		}
		
		else if(validFile(file.getName(), fileExt, template)) {
			printFile(file, fileExt, template);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Extracts next to the zip, and later folder listings print the extracted files. With
	 * removeResiduesTheZip set, extracted files whose extension the template rejects go to the
	 * trash; the name filter is not applied here.
	 */
	public void processZip(File file, String fileExt, T2bTemplate template) throws Exception {

		sender.send("Log", Lang.get("unzipping_file", file));
		List<File> files = ZipUtil.unzip(file, file.getParentFile());
		
		
		
		for(File f : files) {
			if(f.isFile() && template.removeResiduesTheZip && ! template.validExt(f)) {
				Archivo.moveToTrash(f);
			}
		}
	}
	
	public void printFile(File file, String fileExt, T2bTemplate template) throws Exception {
		
		// fileEvent already lowercased fileExt, so "PDF" matches too.
		if(fileExt.equals("pdf")) {
			printWithPdf(file, fileExt, template);
		}
		else {
			printWithFile(file, fileExt, template);
		}
	}
	
	public void printWithPdf(File file, String fileExt, T2bTemplate template) throws Exception {
		sender.send("Log", Lang.get("the_file_is_processing", file));

		// When cutPdf returns false, the PDF is printed as images through PrintRequest. The
		// success event is sent in both cases.
		if(! PdfLabelCut.cutPdf(template, file)) {
			PrintRequest pr = new PrintRequest(template);
			pr.printImages(new PdfImage(file));
		}
		
		sender.send("Success", Lang.get("the_file_was_cutted", file.getName()));
	}

	public void printWithFile(File file, String fileExt, T2bTemplate template) throws Exception {
		
		sender.send("Log", Lang.get("the_file_is_processing", file));
		sender.send("Log", Lang.get("printing_file", file.getName()));

		// A recordProcessingOpt other than these two constants prints nothing, yet the final log
		// line is still sent.
		if (template.recordProcessingOpt == T2bTemplate.PROCCESING_RECORD_COMPACT_MODE) {
			Csv.printCsv(template, file);
		} else if (template.recordProcessingOpt == T2bTemplate.PROCCESING_RECORD_PASS_TROUGH) {
			PrintRequest pr = new PrintRequest(template);
			pr.printFile(file, fileExt);
		}
		
		sender.send("Log", Lang.get("the_request_was_printed_successfully", file.getName(), template.name));
	}
	
	/**
	 * Throws when the trash move or rename fails, which fileEvent turns into the "faild" rename.
	 * Any other action value leaves the file where it is.
	 */
	public void postFileAction(File file, T2bTemplate template) throws Exception {

		// delete
		if (template.postProccesingFieAction == T2bTemplate.PROCCESING_FILE_DELETE) {
			if (!Archivo.moveToTrash(file)) {
				throw new Exception("Could not delete '" + file +"' file");
			}
			sender.send("Log", Lang.get("the_file_was_deleted", file.getName()));
		}

		// change extension
		else if (template.postProccesingFieAction == T2bTemplate.PROCCESING_FILE_REMAME_FOR) {

			File renamefile = template.changeExt(file);
			// changeExt returns the same File when renameTo fails.
			if (file.equals(renamefile)) {
				throw new Exception("Failed to rename '" + file + "' file");
			}
			sender.send("Log", Lang.get("the_file_was_rename_for", file.getName(), renamefile.getName()));
		}

		sender.send("Log", "\n");
	}
}
