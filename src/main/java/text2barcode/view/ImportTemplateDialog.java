/*
 * Lets the user pick .ttb or .pdl files, lists the templates they contain with a check box for
 * each, and saves the checked ones. Opening the window clicks Open at once, so the file chooser
 * appears first, and each new choice replaces the list and clears all checks. For a modal dialog,
 * showDialog returns true only when at least one template was saved. The saved T2bTemplate objects
 * collect in imported for the caller to read afterwards.
 */
package text2barcode.view;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import text2barcode.components.ListModelCheck;
import text2barcode.components.TemplateImportItem;
import text2barcode.db.Jsons;
import text2barcode.model.T2bTemplate;
import text2barcode.utils.Log;
import text2barcode.utils.SwingUtil;

public class ImportTemplateDialog extends javax.swing.JDialog {

	/**
	 * Reset by showDialog and set only by an import that saved something; it is read after
	 * setVisible returns.
	 */
	private boolean resultOk;
	final ListModelCheck<TemplateImportItem> listModel = new ListModelCheck<>();
	/**
	 * Filled by btnImportActionPerformed; nothing in this class clears it, so it keeps growing
	 * over repeated imports with the same instance.
	 */
	final List<T2bTemplate> imported = new ArrayList<>();
	JFileChooser chooser = SwingUtil.newChooser(null);

	public ImportTemplateDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Binds the check model to the list view, which initComponents must have created first.
		listModel.setup(listView);

		java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
		// Multi-selection lets one Open load templates from several files, read later through
		// getSelectedFiles.
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new FileNameExtensionFilter(bundle.getString("ImportTemplateDialog.fileFilter.text"), "ttb", "pdl"));
	}

	/** Reads each file (.ttb or .pdl) as a JSON array of its template class. */
	static List<TemplateImportItem> readItems(List<File> files) throws Exception {
		List<TemplateImportItem> items = new ArrayList<>();
		Jsons serial = Jsons.get();
		for (File file : files) {
			Log.d("ImportTemplateDialog.readItems '%s'", file);
			// extToClass picks the element class from the file extension, and readList turns an
			// empty or missing file into no items. A malformed file throws and stops the whole
			// read, so the list keeps its earlier items.
			for (Object template : serial.readList(file, TemplateImportItem.extToClass(file))) {
				items.add(new TemplateImportItem(template));
			}
		}
		return items;
	}

	void setItems(List<TemplateImportItem> items) {
		// Both the items and their check states are cleared, so checks from a previous file set
		// cannot carry over to the new rows.
		listModel.clear();
		listModel.clearChecks();
		SwingUtil.fill(items, listModel);
		// Unticks the select-all box to match the cleared checks.
		checkAll.setSelected(false);
	}

	@SuppressWarnings("unchecked")
	private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        listView = new javax.swing.JList<>();
        jPanel2 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        btnOpen = new javax.swing.JButton();
        checkAll = new javax.swing.JCheckBox();
        lblStatus = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        btnImport = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // Closing the window disposes it, so setVisible returns in showDialog with resultOk still
        // false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setTitle(bundle.getString("ImportTemplateDialog.title")); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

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

        btnOpen.setText(bundle.getString("ImportTemplateDialog.btnOpen.text")); // NOI18N
        btnOpen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOpenActionPerformed(evt);
            }
        });
        jPanel3.add(btnOpen);

        // The select-all label reuses the export dialog's text key.
        checkAll.setText(bundle.getString("ExportTemplateDialog.checkAll.text")); // NOI18N
        checkAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkAllActionPerformed(evt);
            }
        });
        jPanel3.add(checkAll);
        jPanel3.add(lblStatus);

        jPanel2.add(jPanel3, java.awt.BorderLayout.CENTER);

        jPanel4.setOpaque(false);

        btnImport.setText(bundle.getString("ImportTemplateDialog.btnImport.text")); // NOI18N
        btnImport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnImportActionPerformed(evt);
            }
        });
        jPanel4.add(btnImport);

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

        pack();
    }

	private void btnOpenActionPerformed(ActionEvent evt) {
		// Cancelling the chooser leaves the current list untouched.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				// Any read error is shown and the old list stays, because setItems runs only after
				// every file has parsed.
				setItems(readItems(Arrays.asList(chooser.getSelectedFiles())));
			} catch (Exception ex) {
				SwingUtil.showError(this, ex);
			}
		}
	}

	private void btnImportActionPerformed(ActionEvent evt) {
		int count = 0;
		try {
			// Rows are saved in list order; a failing save stops the loop, but the rows saved
			// before it stay saved and counted.
			for (int row = 0; row < listModel.getSize(); row++) {
				if (listModel.isCheck(row)) {
					TemplateImportItem item = listModel.get(row);
					item.save();
					count++;
					// Only T2bTemplate items are collected; templates of other classes are saved
					// but not added to imported.
					if (item.template instanceof T2bTemplate) {
						imported.add((T2bTemplate) item.template);
					}
				}
			}
		} catch (Exception ex) {
			SwingUtil.showError(this, ex);
		}
		// With count 0 the dialog stays open, whether nothing was checked or the first save
		// failed. After a partial failure the error is shown, and the dialog still closes with
		// true.
		if (count > 0) {
			resultOk = true;
			dispose();
		}
	}

	private void btnCancelActionPerformed(ActionEvent evt) {
		dispose();
	}

	private void checkAllActionPerformed(ActionEvent evt) {
		// Ticks or unticks every row to match the box.
		listModel.checkAll(checkAll.isSelected());
	}

	void formWindowOpened(java.awt.event.WindowEvent evt) {
		// doClick runs the Open handler as if the user had pressed it, so the chooser shows as
		// soon as the window opens.
		btnOpen.doClick();
	}

	public boolean showDialog(java.awt.Component component) {
		// Reset so that a reused dialog does not report an earlier success.
		resultOk = false;
		setLocationRelativeTo(component);
		// For a modal dialog this call returns only after dispose, so resultOk holds the outcome.
		setVisible(true);
		return resultOk;
	}

    javax.swing.JButton btnCancel;
    javax.swing.JButton btnImport;
    javax.swing.JButton btnOpen;
    javax.swing.JCheckBox checkAll;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    javax.swing.JLabel lblStatus;
    private javax.swing.JList<TemplateImportItem> listView;

}
