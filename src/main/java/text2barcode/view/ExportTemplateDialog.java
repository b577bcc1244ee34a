/*
 * Shows a dialog where the user ticks stored templates and saves the ticked ones as a single JSON
 * array file with the .ttb extension. When the window opens, it loads every template through
 * T2bTemplate.dao into the check-list model bound to listView, and the check-all box ticks or
 * clears every entry. Export serializes the ticked templates with Jsons, reads the file back and
 * rewrites it indented. showDialog resets resultOk and shows the dialog; when modal, it returns
 * true only if an export finished and disposed the dialog.
 */
package text2barcode.view;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import juno.io.Files;

import org.json.JSONArray;

import text2barcode.components.ListModelCheck;
import text2barcode.db.Jsons;
import text2barcode.model.T2bTemplate;
import text2barcode.utils.Archivo;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.Utils;

public class ExportTemplateDialog extends javax.swing.JDialog {

	/**
	 * False at the start of each showDialog call and set true only after the file is rewritten, so
	 * cancelling, closing the window or any export error all leave it false.
	 */
	private boolean resultOk;
	/**
	 * Holds the check state of each template apart from the JList's own selection; export takes
	 * its list from getObjectsSelected, not from listView's selection.
	 */
	ListModelCheck<T2bTemplate> listModel = new ListModelCheck<>();
	/**
	 * One chooser is reused for every export from this dialog; its .ttb filter is set once in the
	 * constructor.
	 */
	JFileChooser chooser = SwingUtil.newChooser(null);
	
	public ExportTemplateDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Must run after initComponents, because listView is only created there and would still be
		// null before it.
		listModel.setup(listView);
		
		chooser.setFileFilter(new FileNameExtensionFilter("Template Text2 Barcode .TTB", "ttb"));
	}

	
	@SuppressWarnings("unchecked")
	
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        listView = new javax.swing.JList<>();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        checkAll = new javax.swing.JCheckBox();
        jPanel4 = new javax.swing.JPanel();
        btnExport = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setTitle(bundle.getString("ExportTemplateDialog.title")); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        listView.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(listView);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 727, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE)
                .addContainerGap())
        );

        jPanel2.setBackground(java.awt.Color.white);
        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel3.setOpaque(false);
        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        checkAll.setText(bundle.getString("ExportTemplateDialog.checkAll.text")); // NOI18N
        checkAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkAllActionPerformed(evt);
            }
        });
        jPanel3.add(checkAll);

        jPanel2.add(jPanel3, java.awt.BorderLayout.CENTER);

        jPanel4.setOpaque(false);

        btnExport.setText(bundle.getString("exportart")); // NOI18N
        btnExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnExportActionPerformed(evt);
            }
        });
        jPanel4.add(btnExport);

        btnCancel.setText(bundle.getString("cancel")); // NOI18N
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel4.add(btnCancel);

        jPanel2.add(jPanel4, java.awt.BorderLayout.LINE_END);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel2, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        // Sizes the dialog from preferred sizes, so the scroll pane's 727 by 510 defaults set the
        // initial window size.
        pack();
    }


	private void btnExportActionPerformed(ActionEvent evt) {

		List<T2bTemplate> objetosSeleccionados = listModel.getObjectsSelected();
		// With nothing ticked, the method returns without opening the chooser, and the dialog
		// stays open.
		if (objetosSeleccionados.isEmpty()) {
			return;
		}
		
		// If the save dialog is cancelled, nothing is written and the export dialog stays open
		// with resultOk still false.
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File archivoSeleccionado = Utils.getSelectedFileWithExtension(chooser);
			try {
				Jsons serial = Jsons.get();
				// First pass writes the serializer's output straight to the chosen file.
				serial.writeValue(archivoSeleccionado, objetosSeleccionados);
				// The file is read back and parsed so it can be re-emitted with an indent factor
				// of 1. Any exception from these steps goes to the catch block, which shows the
				// error and keeps the dialog open. By then the first write may already have
				// reached the file.
				String json = Files.readString(archivoSeleccionado);
				JSONArray jsonArray = new JSONArray(json);
				Archivo.write(archivoSeleccionado, jsonArray.toString(1));
				// Set before dispose so that showDialog, which returns once the modal dialog
				// closes, reads true.
				resultOk = true;
				dispose();
			}
			catch (Exception ex) {
				SwingUtil.showError(this, ex);
			}
		}
	}


	private void btnCancelActionPerformed(ActionEvent evt) {
		dispose();
	}


	private void checkAllActionPerformed(ActionEvent evt) {
		// Passes the box's current state, so unticking it clears every entry, not only the ones it
		// ticked.
		listModel.checkAll(checkAll.isSelected());
	}


	private void formWindowOpened(java.awt.event.WindowEvent evt) {
		try {
			// Loaded on windowOpened rather than in the constructor, so the query runs when the
			// dialog is shown. On failure, the error is shown and the list stays empty.
			List<T2bTemplate> plantillas = T2bTemplate.dao.all();
			SwingUtil.fill(plantillas, listModel);

		} catch (Exception e) {
			SwingUtil.showError(this, e);
		}
	}
	
	public boolean showDialog(java.awt.Component component) {
		// Reset here so a true left by an earlier showing of this same instance does not carry
		// over.
		resultOk = false;
		setLocationRelativeTo(component);
		// For a modal dialog this call blocks until dispose; for a non-modal one it returns at
		// once, so the result is still false.
		setVisible(true);
		return resultOk;
	}

    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnExport;
    private javax.swing.JCheckBox checkAll;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList<T2bTemplate> listView;
    
}
