/*
 * Edits the web print server settings. The constructor copies the stored AppPref values into the
 * controls. Save writes them back, persists them, and restarts the server by stopping it and
 * calling startIfNecessary. showDialog returns true only after a save has fully succeeded. The
 * dialog is always modal, so that call waits until the dialog closes.
 */
package text2barcode.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import text2barcode.service.webprint.WebPrintServer;
import text2barcode.storage.AppPref;
import text2barcode.utils.SwingUtil;

@SuppressWarnings("serial")
public class WebPrintConfigDialog extends JDialog {

    private boolean resultOk;

    public WebPrintConfigDialog(Frame parent) {
        // The dialog is always modal, unlike TryProVersionDialog, so showDialog always waits for
        // the user.
        super(parent, true);
        initComponents();
        // The controls are built before the stored preferences overwrite their defaults. The
        // spinner's 9100, for example, only shows if nothing replaces it.
        SwingUtil.rightClick(txtFilterPrinter);
        AppPref pref = AppPref.get();
        chckAutoRun.setSelected(pref.webAutoRun);
        spPort.setValue(pref.webPrintPort);
        chckEnabledTemplates.setSelected(pref.webEnabledTemplates);
        chckHardwareAcceleration.setSelected(pref.webIsHardwareAcceleration);
        txtFilterPrinter.setText(pref.webFilterPrinter);
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("WebPrintConfigDialog.title")); // NOI18N

        chckAutoRun = new JCheckBox(bundle.getString("WebPrintConfigDialog.chckAutoRun.text")); // NOI18N
        // The range 1 to 65535 covers the valid TCP ports, and the step is one.
        spPort = new JSpinner(new SpinnerNumberModel(9100, 1, 65535, 1));
        // The "#" pattern shows the port with no grouping separator, so 9100 appears as "9100"
        // rather than "9,100".
        spPort.setEditor(new JSpinner.NumberEditor(spPort, "#"));
        chckEnabledTemplates = new JCheckBox(bundle.getString("WebPrintConfigDialog.chckEnabledTemplates.text")); // NOI18N
        chckHardwareAcceleration = new JCheckBox(bundle.getString("TemplateDialog.chckHardwareAcceleration.text")); // NOI18N
        txtFilterPrinter = new JTextField();
        txtFilterPrinter.setToolTipText(bundle.getString("WebPrintConfigDialog.txtFilterPrinter.toolTipText")); // NOI18N

        // With two columns that wrap, each label sits beside its control. Checkboxes given "span"
        // take a whole row.
        JPanel centerPanel = new JPanel(new MigLayout("insets 14, fillx, wrap 2", "[][grow,fill]"));
        centerPanel.add(chckAutoRun, "span");
        centerPanel.add(new JLabel(bundle.getString("WebPrintConfigDialog.lblPort.text"))); // NOI18N
        centerPanel.add(spPort, "growx 0, wmin 90");
        centerPanel.add(chckEnabledTemplates, "span");
        centerPanel.add(chckHardwareAcceleration, "span");
        centerPanel.add(new JLabel(bundle.getString("WebPrintConfigDialog.lblFilterPrinter.text"))); // NOI18N
        centerPanel.add(txtFilterPrinter, "wmin 250");
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        JPanel bPanel = new JPanel(new MigLayout("insets 10", "push[][]"));
        bPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        btnSave = new JButton(bundle.getString("WebPrintConfigDialog.btnSave.text")); // NOI18N
        btnSave.addActionListener(this::btnSaveActionPerformed);
        btnCancel = new JButton(bundle.getString("cancel")); // NOI18N
        btnCancel.addActionListener(evt -> dispose());
        bPanel.add(btnSave);
        bPanel.add(btnCancel);
        getContentPane().add(bPanel, BorderLayout.PAGE_END);

        pack();
    }

    private void btnSaveActionPerformed(ActionEvent evt) {
        try {
            // Without this commit, a port the user typed but has not confirmed would be ignored,
            // and getValue would still return the old number.
            SwingUtil.commitEdit(spPort);
            AppPref pref = AppPref.get();
            pref.webAutoRun = chckAutoRun.isSelected();
            pref.webPrintPort = ((Number) spPort.getValue()).intValue();
            pref.webEnabledTemplates = chckEnabledTemplates.isSelected();
            pref.webIsHardwareAcceleration = chckHardwareAcceleration.isSelected();
            // Trimming keeps stray spaces typed around the filter out of the stored value.
            pref.webFilterPrinter = txtFilterPrinter.getText().trim();
            // A failed save throws, so neither the server restart nor closing the dialog happens.
            pref.guardarOrFail();
            // free the old port first: start() opens the new socket before closing the old one
            WebPrintServer server = WebPrintServer.getInstance();
            server.stop();
            // This runs only after the new values are stored. Whether the server comes back up is
            // decided by startIfNecessary.
            server.startIfNecessary();
            resultOk = true;
            dispose();
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    /**
     * resultOk is cleared before each showing, so a previous save cannot make this call return
     * true.
     */
    public boolean showDialog(Component component) {
        resultOk = false;
        setLocationRelativeTo(component);
        setVisible(true);
        return resultOk;
    }

    private JButton btnCancel;
    private JButton btnSave;
    private JCheckBox chckAutoRun;
    private JCheckBox chckEnabledTemplates;
    private JCheckBox chckHardwareAcceleration;
    private JSpinner spPort;
    private JTextField txtFilterPrinter;
}
