/*
 * Edits one printing template over four tabs (printer, files, content, records and LAN share) and
 * saves or deletes it through the template store. The constructor fills the printer, PDF and
 * format combos, then updateFields copies the template, or a blank one, into the widgets. edit
 * swaps in an existing template and repeats that copy. getModel does the reverse, writing the
 * widgets back into that same template object, which Save validates and stores. updateEnabled
 * keeps each option's fields enabled only while its radio button or check box is on.
 */
package text2barcode.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import juno.util.Convert;
import juno.util.Util;

import net.miginfocom.swing.MigLayout;

import pdflabelcut.model.PdfTemplate;

import text2barcode.components.ErrorProvider;
import text2barcode.lib.Lang;
import text2barcode.model.T2bFormat;
import text2barcode.model.T2bReplacement;
import text2barcode.model.T2bTemplate;
import text2barcode.utils.Log;
import text2barcode.utils.PdfLabelCut;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.printer.socket.MDriverPrinter;

@SuppressWarnings("serial")
public class TemplateDialog extends JDialog {

    /**
     * MigLayout constraint for an input that fills the rest of its row: it grows horizontally, is
     * at least 200 wide and spans the remaining columns of the three-column tab.
     */
    private static final String FIELD = "growx, wmin 200, span";

    /**
     * True only after a save or delete succeeded; showDialog resets it and returns it.
     */
    private boolean resultOk;
    /**
     * Template being edited; it stays null until edit is called or getModel creates one, and it
     * decides the window title and the target of Delete.
     */
    private T2bTemplate mModel;
    private final ErrorProvider errorProvider = new ErrorProvider();

    public TemplateDialog(Frame parent) {
        super(parent, true);
        initComponents();
        // The combos are filled before updateFields, so the stored printer, PDF and format can be
        // matched against their items.
        MDriverPrinter.fill(cbPrinters);
        // Each PDF template is listed by its toString text, which is the text printerPdf stores
        // and is matched against.
        for (PdfTemplate pdf : PdfLabelCut.templates()) {
            cbPdf.addItem(pdf.toString());
        }
        // A failed format load is only logged; the combo keeps whatever was added and still
        // accepts a typed format.
        try {
            for (T2bFormat format : T2bFormat.dao.all()) {
                cbFormat.addItem(format);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        SwingUtil.rightClick(txtName, txtIp, txtFile, txtPath, txtExt, txtLookFileName, txtPostExt, txtPrefix, txtSuffix);
        // Shows the defaults of a new template and sets the enabled state of the dependent fields.
        updateFields();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("TemplateDialog.title")); // NOI18N
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        // Name
        JPanel namePanel = new JPanel(new MigLayout("insets 10 10 0 10, fillx", "[][grow,fill]"));
        namePanel.add(new JLabel(bundle.getString("TemplateDialog.lblName.text")));
        txtName = new JTextField();
        namePanel.add(txtName);
        getContentPane().add(namePanel, BorderLayout.PAGE_START);

        // Printer
        JPanel printerPanel = newTab();
        ButtonGroup printerGroup = new ButtonGroup();
        rbtnPrinter = radio(printerGroup, bundle.getString("TemplateDialog.rbtnPrinter.text"));
        rbtnIp = radio(printerGroup, bundle.getString("TemplateDialog.rbtnIp.text"));
        rbtnFile = radio(printerGroup, bundle.getString("TemplateDialog.rbtnFile.text"));
        rbtnPdf = radio(printerGroup, bundle.getString("TemplateDialog.rbtnPdf.text"));
        cbPrinters = new JComboBox<>();
        cbPrinters.setEditable(true);
        cbPrinters.setMaximumRowCount(25);
        txtIp = new JTextField();
        txtFile = new JTextField();
        btnFile = new JButton("...");
        btnFile.addActionListener(this::btnFileActionPerformed);
        cbPdf = new JComboBox<>();
        chckHardwareAcceleration = new JCheckBox(bundle.getString("TemplateDialog.chckHardwareAcceleration.text"));
        printerPanel.add(rbtnPrinter);
        printerPanel.add(cbPrinters, FIELD);
        printerPanel.add(new JLabel());
        printerPanel.add(chckHardwareAcceleration, "span");
        printerPanel.add(rbtnIp);
        printerPanel.add(txtIp, FIELD);
        printerPanel.add(rbtnFile);
        // The path field and its '...' button share the two remaining columns of the row.
        printerPanel.add(txtFile, "growx, wmin 200, span 2, split 2");
        printerPanel.add(btnFile);
        printerPanel.add(rbtnPdf);
        printerPanel.add(cbPdf, FIELD + ", gapbottom 15");

        spDpi = new JSpinner(new SpinnerNumberModel(203, 72, 1200, 1));
        // The item order is the stored printerMode index (0 raw, 1 ZPL, 2 ESC/POS); updateFields
        // and getModel both go by the index.
        cbMode = new JComboBox<>(new String[]{
            bundle.getString("TemplateDialog.cbMode.raw"),
            bundle.getString("TemplateDialog.cbMode.zpl"),
            bundle.getString("TemplateDialog.cbMode.escpos")});
        spW = mmSpinner();
        spH = mmSpinner();
        chckGap = new JCheckBox(bundle.getString("TemplateDialog.chckGap.text"));
        spGap = mmSpinner();
        chckDithering = new JCheckBox(bundle.getString("TemplateDialog.chckDithering.text"));
        printerPanel.add(new JLabel(bundle.getString("TemplateDialog.lblDpi.text")));
        printerPanel.add(spDpi, "span, wmin 100");
        printerPanel.add(new JLabel(bundle.getString("TemplateDialog.lblMode.text")));
        printerPanel.add(cbMode, "span, growx");
        printerPanel.add(new JLabel(bundle.getString("TemplateDialog.lblSize.text")));
        printerPanel.add(spW, "span, split 3, wmin 100");
        printerPanel.add(new JLabel("x"));
        printerPanel.add(spH, "wmin 100");
        printerPanel.add(chckGap);
        printerPanel.add(spGap, "span, wmin 100");
        printerPanel.add(new JLabel());
        printerPanel.add(chckDithering, "span");

        // Files
        JPanel filePanel = newTab();
        txtPath = new JTextField();
        btnPath = new JButton("...");
        btnPath.addActionListener(this::btnPathActionPerformed);
        txtExt = new JTextField();
        chckLookFileName = new JCheckBox(bundle.getString("TemplateDialog.chckLookFileName.text"));
        txtLookFileName = new JTextField();
        chckUnzip = new JCheckBox(bundle.getString("TemplateDialog.chckUnzip.text"));
        chckRemoveResidues = new JCheckBox(bundle.getString("TemplateDialog.chckRemoveResidues.text"));
        ButtonGroup postGroup = new ButtonGroup();
        rbtnPostDelete = radio(postGroup, bundle.getString("TemplateDialog.rbtnPostDelete.text"));
        rbtnPostRename = radio(postGroup, bundle.getString("TemplateDialog.rbtnPostRename.text"));
        txtPostExt = new JTextField();
        cbEncoding = new JComboBox<>(new String[]{"UTF-8", "ISO-8859-1", "windows-1252", "Cp437", "Cp850", "US-ASCII", "UTF-16"});
        cbEncoding.setEditable(true);
        filePanel.add(new JLabel(bundle.getString("TemplateDialog.lblPath.text")));
        filePanel.add(txtPath, "growx, wmin 200, span 2, split 2");
        filePanel.add(btnPath);
        filePanel.add(new JLabel(bundle.getString("TemplateDialog.lblExt.text")));
        filePanel.add(txtExt, FIELD);
        filePanel.add(chckLookFileName);
        filePanel.add(txtLookFileName, FIELD);
        filePanel.add(new JLabel());
        filePanel.add(chckUnzip, "span");
        filePanel.add(new JLabel());
        filePanel.add(chckRemoveResidues, "span");
        filePanel.add(new JLabel(bundle.getString("TemplateDialog.lblPostAction.text")));
        filePanel.add(rbtnPostDelete, "span");
        filePanel.add(new JLabel());
        filePanel.add(rbtnPostRename, "span 2, split 2");
        filePanel.add(txtPostExt, "wmin 120");
        filePanel.add(new JLabel(bundle.getString("TemplateDialog.lblEncoding.text")));
        filePanel.add(cbEncoding, "span, wmin 160");

        // Content
        JPanel contentPanel = new JPanel(new MigLayout("insets 10, fill, wrap 2", "[][grow]", "[grow,fill][grow,fill][grow 200,fill][]"));
        txtPrefix = textArea();
        txtSuffix = textArea();
        replacementsModel = new DefaultTableModel(new Object[]{
            bundle.getString("TemplateDialog.colFind.text"),
            bundle.getString("TemplateDialog.colReplace.text")}, 0);
        tableReplacements = new JTable(replacementsModel);
        // Ends a cell edit when the table loses focus, so a value typed just before clicking Save
        // is not left in the editor.
        tableReplacements.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        btnAddReplacement = new JButton("+");
        // A new replacement row starts with empty find and replace cells; getModel saves it only
        // once its find cell holds text.
        btnAddReplacement.addActionListener(evt -> replacementsModel.addRow(new Object[]{"", ""}));
        btnRemoveReplacement = new JButton("-");
        btnRemoveReplacement.addActionListener(this::btnRemoveReplacementActionPerformed);
        contentPanel.add(new JLabel(bundle.getString("TemplateDialog.lblPrefix.text")), "top");
        contentPanel.add(new JScrollPane(txtPrefix), "grow, hmin 70");
        contentPanel.add(new JLabel(bundle.getString("TemplateDialog.lblSuffix.text")), "top");
        contentPanel.add(new JScrollPane(txtSuffix), "grow, hmin 70");
        contentPanel.add(new JLabel(bundle.getString("TemplateDialog.lblReplacements.text")), "top");
        contentPanel.add(new JScrollPane(tableReplacements), "grow, hmin 100");
        contentPanel.add(new JLabel());
        contentPanel.add(btnAddReplacement, "split 2");
        contentPanel.add(btnRemoveReplacement);

        // Records and LAN share
        JPanel recordPanel = newTab();
        ButtonGroup recordGroup = new ButtonGroup();
        rbtnPassThrough = radio(recordGroup, bundle.getString("TemplateDialog.rbtnPassThrough.text"));
        rbtnRecords = radio(recordGroup, bundle.getString("TemplateDialog.rbtnRecords.text"));
        cbFormat = new JComboBox<>();
        cbFormat.setEditable(true);
        cbFormat.setToolTipText(bundle.getString("TemplateDialog.cbFormat.toolTipText"));
        chckHeader = new JCheckBox(bundle.getString("TemplateDialog.chckHeader.text"));
        chckLanShare = new JCheckBox(bundle.getString("TemplateDialog.chckLanShare.text"));
        spPort = new JSpinner(new SpinnerNumberModel(9100, 1, 65535, 1));
        // The pattern "#" drops the grouping separator, so port 9100 is not shown as 9,100.
        spPort.setEditor(new JSpinner.NumberEditor(spPort, "#"));
        recordPanel.add(new JLabel(bundle.getString("TemplateDialog.lblRecords.text")));
        recordPanel.add(rbtnPassThrough, "span");
        recordPanel.add(new JLabel());
        recordPanel.add(rbtnRecords, "span");
        recordPanel.add(new JLabel(bundle.getString("TemplateDialog.lblFormat.text")));
        recordPanel.add(cbFormat, FIELD);
        recordPanel.add(new JLabel());
        recordPanel.add(chckHeader, "span, gapbottom 15");
        recordPanel.add(chckLanShare);
        recordPanel.add(spPort, "span, wmin 100");

        tabs = new JTabbedPane();
        tabs.addTab(bundle.getString("TemplateDialog.tabPrinter.text"), printerPanel);
        tabs.addTab(bundle.getString("TemplateDialog.tabFiles.text"), filePanel);
        tabs.addTab(bundle.getString("TemplateDialog.tabContent.text"), contentPanel);
        tabs.addTab(bundle.getString("TemplateDialog.tabRecords.text"), recordPanel);
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        centerPanel.add(tabs);
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        // Buttons
        JPanel bPanel = new JPanel(new MigLayout("insets 10", "[]push[]"));
        bPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        btnDelete = new JButton(bundle.getString("TemplateDialog.btnDelete.text"));
        btnDelete.setForeground(new Color(153, 0, 0));
        btnDelete.setEnabled(false);
        btnDelete.addActionListener(this::btnDeleteActionPerformed);
        btnSave = new JButton(bundle.getString("TemplateDialog.btnSave.text"));
        btnSave.addActionListener(this::btnSaveActionPerformed);
        bPanel.add(btnDelete);
        bPanel.add(btnSave);
        getContentPane().add(bPanel, BorderLayout.PAGE_END);

        // All radio buttons, and the three check boxes that gate other fields, re-run
        // updateEnabled on each click.
        for (JRadioButton r : new JRadioButton[]{rbtnPrinter, rbtnIp, rbtnFile, rbtnPdf, rbtnPostDelete, rbtnPostRename, rbtnPassThrough, rbtnRecords}) {
            r.addActionListener(evt -> updateEnabled());
        }
        for (JCheckBox c : new JCheckBox[]{chckGap, chckLookFileName, chckLanShare}) {
            c.addActionListener(evt -> updateEnabled());
        }

        setBounds(0, 0, 760, 600);
    }

    private static JPanel newTab() {
        return new JPanel(new MigLayout("insets 10, fillx, wrap 3", "[][grow][]"));
    }

    /**
     * Adding the button to its group means only one option of that group can be selected at a
     * time.
     */
    private static JRadioButton radio(ButtonGroup group, String text) {
        JRadioButton radio = new JRadioButton(text);
        group.add(radio);
        return radio;
    }

    private static JSpinner mmSpinner() {
        // Sizes run from 0 to 5000 in steps of 0.5. The model holds Double values, which is why
        // updateFields casts the stored numbers to double before setting them, keeping them the
        // same type as the model's bounds.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 5000.0, 0.5));
        spinner.setEditor(new JSpinner.NumberEditor(spinner, "0.##"));
        return spinner;
    }

    private static JTextArea textArea() {
        JTextArea area = new JTextArea(4, 20);
        area.setFont(new Font("Consolas", Font.PLAIN, 14)); // NOI18N
        return area;
    }

    private void formWindowOpened(WindowEvent evt) {
        // Runs when the window opens, so edit must be called before showDialog for the title to
        // name the template.
        setTitle(mModel == null ? Lang.get("TemplateDialog.title") : Lang.get("TemplateDialog.titleEdit", mModel.name));
    }

    private void btnFileActionPerformed(ActionEvent evt) {
        // A null result means no file was chosen, and the field is left as it was.
        File file = SwingUtil.chooserFile(this, txtFile.getText());
        if (file != null) {
            txtFile.setText(file.getAbsolutePath());
        }
    }

    private void btnPathActionPerformed(ActionEvent evt) {
        File dir = SwingUtil.chooserDirectory(this, txtPath.getText());
        if (dir != null) {
            txtPath.setText(dir.getAbsolutePath());
        }
    }

    private void btnRemoveReplacementActionPerformed(ActionEvent evt) {
        int[] rows = tableReplacements.getSelectedRows();
        // Cancelling first keeps an open cell editor from writing its value into a row that is
        // about to be removed or shifted.
        if (tableReplacements.isEditing()) {
            tableReplacements.getCellEditor().cancelCellEditing();
        }
        // The selected rows come in ascending order, so removing from the last one keeps the
        // earlier indexes valid: with rows 1 and 3 selected, removing 1 first would move row 3 to
        // 2.
        for (int i = rows.length - 1; i >= 0; i--) {
            replacementsModel.removeRow(rows[i]);
        }
    }

    private void btnSaveActionPerformed(ActionEvent evt) {
        try {
            // An invalid form leaves the dialog open with the error marked; a failing save is
            // reported and also keeps the dialog open, with resultOk still false.
            if (isInputValid()) {
                T2bTemplate.dao.save(getModel());
                // resultOk must be set before dispose, because dispose ends the wait in
                // showDialog, which then returns it.
                resultOk = true;
                dispose();
            }
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    private void btnDeleteActionPerformed(ActionEvent evt) {
        // Delete is enabled only by edit, so mModel is set here. Any answer other than Yes,
        // including closing the prompt, keeps the template.
        int opt = JOptionPane.showConfirmDialog(this, Lang.get("TemplateDialog.confirmDelete.text", mModel.name),
                btnDelete.getText(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (opt != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            T2bTemplate.dao.delete(mModel);
            resultOk = true;
            dispose();
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    /**
     * The dialog is always modal (see the constructor), so setVisible returns only after dispose
     * or after the window is closed.
     */
    public boolean showDialog(Component component) {
        resultOk = false;
        setLocationRelativeTo(component);
        setVisible(true);
        return resultOk;
    }

    /**
     * Switches the dialog to editing the given template: Delete becomes available and the fields
     * are reloaded from that template.
     */
    public void edit(T2bTemplate model) {
        mModel = model;
        btnDelete.setEnabled(true);
        updateFields();
    }

    private boolean isInputValid() {
        // Earlier error marks are cleared first. The name is the only required field, and a blank
        // name is flagged on its field.
        errorProvider.clear();
        if (Util.isBlank(txtName.getText())) {
            errorProvider.setError(txtName, Lang.get("required_field"));
            return false;
        }
        return true;
    }

    /**
     * Enables each dependent field only while the option that uses it is selected, e.g. the IP
     * field only with the IP radio button. The values of disabled fields are kept and are still
     * written by getModel.
     */
    private void updateEnabled() {
        cbPrinters.setEnabled(rbtnPrinter.isSelected());
        chckHardwareAcceleration.setEnabled(rbtnPrinter.isSelected());
        txtIp.setEnabled(rbtnIp.isSelected());
        txtFile.setEnabled(rbtnFile.isSelected());
        btnFile.setEnabled(rbtnFile.isSelected());
        cbPdf.setEnabled(rbtnPdf.isSelected());
        spGap.setEnabled(chckGap.isSelected());
        txtLookFileName.setEnabled(chckLookFileName.isSelected());
        txtPostExt.setEnabled(rbtnPostRename.isSelected());
        cbFormat.setEnabled(rbtnRecords.isSelected());
        chckHeader.setEnabled(rbtnRecords.isSelected());
        spPort.setEnabled(chckLanShare.isSelected());
    }

    private void updateFields() {
        // Without a template, a fresh T2bTemplate supplies the defaults; it is not kept, so mModel
        // stays null.
        T2bTemplate m = mModel == null ? new T2bTemplate() : mModel;
        txtName.setText(m.name);
        // printerType 0, 1, 3 and 4 select printer, IP, file and PDF; any other value leaves none
        // of the four selected.
        rbtnPrinter.setSelected(m.printerType == 0);
        rbtnIp.setSelected(m.printerType == 1);
        rbtnFile.setSelected(m.printerType == 3);
        rbtnPdf.setSelected(m.printerType == 4);
        // cbPrinters is editable, so a stored printer name that is not in its list still appears
        // as text.
        cbPrinters.setSelectedItem(m.printerName);
        txtIp.setText(m.printerUid);
        txtFile.setText(m.printerPath);
        // A stored PDF template that is no longer offered is added to the combo so setSelectedItem
        // can show it; the cast holds because the combo was built with its default model.
        if (m.printerPdf != null && ((javax.swing.DefaultComboBoxModel<String>) cbPdf.getModel()).getIndexOf(m.printerPdf) == -1) {
            cbPdf.addItem(m.printerPdf);
        }
        cbPdf.setSelectedItem(m.printerPdf);
        // Dithering is checked only for ditheringOpt 1, and getModel writes back only 0 or 1.
        chckHardwareAcceleration.setSelected(m.isHardwareAcceleration);
        spDpi.setValue(m.printerDpi);
        // An out-of-range mode falls back to index 0 instead of failing in setSelectedIndex.
        cbMode.setSelectedIndex(m.printerMode >= 0 && m.printerMode < cbMode.getItemCount() ? m.printerMode : 0);
        spW.setValue((double) m.w);
        spH.setValue((double) m.h);
        chckGap.setSelected(m.isGap);
        spGap.setValue((double) m.gap);
        chckDithering.setSelected(m.ditheringOpt == 1);

        txtPath.setText(m.path);
        txtExt.setText(m.lookFileExt);
        chckLookFileName.setSelected(m.isLookFileName);
        txtLookFileName.setText(m.lookFileName);
        chckUnzip.setSelected(m.isUnzip);
        chckRemoveResidues.setSelected(m.removeResiduesTheZip);
        // Neither post-action radio is selected when the stored action matches neither constant.
        rbtnPostDelete.setSelected(m.postProccesingFieAction == T2bTemplate.PROCCESING_FILE_DELETE);
        rbtnPostRename.setSelected(m.postProccesingFieAction == T2bTemplate.PROCCESING_FILE_REMAME_FOR);
        txtPostExt.setText(m.postChangeExt);
        // An encoding not in the list still shows, since the combo is editable.
        cbEncoding.setSelectedItem(m.encoding);

        txtPrefix.setText(m.prefix);
        txtSuffix.setText(m.suffix);
        // Old rows are dropped first, since edit can run after the constructor has already filled
        // the table.
        replacementsModel.setRowCount(0);
        if (m.replacements != null) {
            for (T2bReplacement r : m.replacements) {
                replacementsModel.addRow(new Object[]{r.find, r.replace});
            }
        }

        rbtnPassThrough.setSelected(m.recordProcessingOpt == T2bTemplate.PROCCESING_RECORD_PASS_TROUGH);
        rbtnRecords.setSelected(m.recordProcessingOpt == T2bTemplate.PROCCESING_RECORD_COMPACT_MODE);
        // When the uid is found among the combo's items, the matching format object is shown, the
        // last match winning. Otherwise the raw uid itself is shown in the editable combo, so an
        // unknown uid survives a save (trimmed); a null uid leaves the combo empty.
        T2bFormat format = m.formatUid == null ? null : T2bFormat.findByUid(m.formatUid);
        Object selected = m.formatUid;
        for (int i = 0; format != null && i < cbFormat.getItemCount(); i++) {
            if (cbFormat.getItemAt(i) instanceof T2bFormat f && Objects.equals(f.uuid, format.uuid)) {
                selected = cbFormat.getItemAt(i);
            }
        }
        cbFormat.setSelectedItem(selected);
        chckHeader.setSelected(m.firstRecordAsHeader);
        chckLanShare.setSelected(m.isLanShare);
        spPort.setValue(m.listenPort);
        updateEnabled();
    }

    public T2bTemplate getModel() {
        // Creates the template on the first call for a new one; later calls and Save reuse and
        // overwrite that same object.
        if (mModel == null) {
            mModel = new T2bTemplate();
        }
        // Spinner text still being typed and an open table cell are committed first, so the values
        // read are the ones the user sees.
        SwingUtil.commitEdit(spDpi, spW, spH, spGap, spPort);
        if (tableReplacements.isEditing()) {
            tableReplacements.getCellEditor().stopCellEditing();
        }
        T2bTemplate m = mModel;
        m.name = txtName.getText().trim();
        // Inverse of updateFields: IP gives 1, file 3, PDF 4, and anything else, including the
        // printer radio, gives 0.
        m.printerType = rbtnIp.isSelected() ? 1 : rbtnFile.isSelected() ? 3 : rbtnPdf.isSelected() ? 4 : 0;
        m.printerName = Convert.toString(cbPrinters.getSelectedItem());
        m.printerUid = txtIp.getText().trim();
        m.printerPath = txtFile.getText().trim();
        m.printerPdf = Convert.toString(cbPdf.getSelectedItem());
        m.isHardwareAcceleration = chckHardwareAcceleration.isSelected();
        // Spinner values are read as Number and narrowed: DPI and port to int, sizes and gap to
        // float.
        m.printerDpi = ((Number) spDpi.getValue()).intValue();
        m.printerMode = cbMode.getSelectedIndex();
        m.w = ((Number) spW.getValue()).floatValue();
        m.h = ((Number) spH.getValue()).floatValue();
        m.isGap = chckGap.isSelected();
        m.gap = ((Number) spGap.getValue()).floatValue();
        m.ditheringOpt = chckDithering.isSelected() ? 1 : 0;

        // A blank folder is stored as null rather than as an empty string.
        m.path = Util.isBlank(txtPath.getText()) ? null : txtPath.getText().trim();
        m.lookFileExt = txtExt.getText().trim();
        m.isLookFileName = chckLookFileName.isSelected();
        // The file-name filter is kept untrimmed, so surrounding spaces become part of it.
        m.lookFileName = txtLookFileName.getText();
        m.isUnzip = chckUnzip.isSelected();
        m.removeResiduesTheZip = chckRemoveResidues.isSelected();
        // Delete when its radio is selected, otherwise rename, even when neither radio is
        // selected.
        m.postProccesingFieAction = rbtnPostDelete.isSelected() ? T2bTemplate.PROCCESING_FILE_DELETE : T2bTemplate.PROCCESING_FILE_REMAME_FOR;
        m.postChangeExt = txtPostExt.getText().trim();
        m.encoding = Convert.toString(cbEncoding.getSelectedItem());

        // Prefix and suffix are stored untrimmed, unlike the name and path fields, so their
        // leading and trailing line breaks are kept.
        m.prefix = txtPrefix.getText();
        m.suffix = txtSuffix.getText();
        // Rebuilds the list from the table and relies on the template's replacements list being
        // non-null. Rows whose find text is empty are skipped, since replaceAll would ignore them
        // anyway.
        m.replacements.clear();
        for (int row = 0; row < replacementsModel.getRowCount(); row++) {
            String find = Convert.toString(replacementsModel.getValueAt(row, 0));
            if (!Util.isEmpty(find)) {
                m.replacements.add(new T2bReplacement(find, Convert.toString(replacementsModel.getValueAt(row, 1), "")));
            }
        }

        // The Records radio gives compact mode; otherwise, also with no radio selected, the result
        // is pass-through.
        m.recordProcessingOpt = rbtnRecords.isSelected() ? T2bTemplate.PROCCESING_RECORD_COMPACT_MODE : T2bTemplate.PROCCESING_RECORD_PASS_TROUGH;
        Object format = cbFormat.getSelectedItem();
        // A chosen format stores its uuid; typed text is stored trimmed as the uid, and blank text
        // as null.
        m.formatUid = format instanceof T2bFormat f ? f.uuid : Util.isBlank(Convert.toString(format)) ? null : Convert.toString(format).trim();
        m.firstRecordAsHeader = chckHeader.isSelected();
        m.isLanShare = chckLanShare.isSelected();
        m.listenPort = ((Number) spPort.getValue()).intValue();
        return m;
    }

    private JButton btnAddReplacement;
    private JButton btnDelete;
    private JButton btnFile;
    private JButton btnPath;
    private JButton btnRemoveReplacement;
    private JButton btnSave;
    private JComboBox<String> cbEncoding;
    private JComboBox<Object> cbFormat;
    private JComboBox<String> cbMode;
    private JComboBox<String> cbPdf;
    private JComboBox cbPrinters;
    private JCheckBox chckDithering;
    private JCheckBox chckGap;
    private JCheckBox chckHardwareAcceleration;
    private JCheckBox chckHeader;
    private JCheckBox chckLanShare;
    private JCheckBox chckLookFileName;
    private JCheckBox chckRemoveResidues;
    private JCheckBox chckUnzip;
    private JRadioButton rbtnFile;
    private JRadioButton rbtnIp;
    private JRadioButton rbtnPassThrough;
    private JRadioButton rbtnPdf;
    private JRadioButton rbtnPostDelete;
    private JRadioButton rbtnPostRename;
    private JRadioButton rbtnPrinter;
    private JRadioButton rbtnRecords;
    private DefaultTableModel replacementsModel;
    private JSpinner spDpi;
    private JSpinner spGap;
    private JSpinner spH;
    private JSpinner spPort;
    private JSpinner spW;
    private JTable tableReplacements;
    private JTabbedPane tabs;
    private JTextField txtExt;
    private JTextField txtFile;
    private JTextField txtIp;
    private JTextField txtLookFileName;
    private JTextField txtName;
    private JTextField txtPath;
    private JTextField txtPostExt;
    private JTextArea txtPrefix;
    private JTextArea txtSuffix;
}
