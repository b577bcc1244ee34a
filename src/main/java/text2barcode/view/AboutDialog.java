/*
 * Shows a modal dialog that reports whether the application runs with an active key, a running
 * trial, or neither. It lets the user activate a license key with an email, deactivate it, start a
 * trial, or hand a fixed address to Sys.openUrl. Opening the window triggers updateUI, which reads
 * KeyGen, Prueba and AppPref to choose the status text, colors, editable fields and visible
 * buttons. Activation and deactivation send asynchronous PaymentsApi requests, and their success
 * callbacks update KeyGen, set resultOk and dispose the dialog. showDialog resets resultOk, waits
 * while the modal dialog is visible, and returns that flag.
 */
package text2barcode.view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import juno.concurrent.Async;
import juno.util.Dates;
import juno.util.Strings;

import org.json.JSONObject;

import text2barcode.api.PaymentsApi;
import text2barcode.components.ErrorProvider;
import text2barcode.config.Conf;
import text2barcode.lib.Img;
import text2barcode.lib.Lang;
import text2barcode.storage.AppPref;
import text2barcode.storage.Prueba;
import text2barcode.utils.KeyGen;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.Sys;
import text2barcode.utils.SysInfo;

/**
 * Modality comes from the constructor argument; mostrarAcercaDe always passes true, which is what
 * makes showDialog wait until dispose is called.
 */
public class AboutDialog extends JDialog {

    /**
     * Source of the device id, license, email, activation count and stored key that updateUI
     * copies into the window each time it opens.
     */
    AppPref appPref = AppPref.get();
    /**
     * License state: isActiveKey selects the PRO layout, errors supplies the text shown for a
     * stored key that is not active, and activate/deactivate record the result of the server
     * calls.
     */
    KeyGen keyGen = KeyGen.get();
    /**
     * Marks invalid input fields for isInputValid; clear is called at the start of every
     * validation pass.
     */
    ErrorProvider errorProvider = new ErrorProvider();

    /**
     * Result returned by showDialog: reset to false on entry and set to true only by a successful
     * activation or deactivation callback just before dispose; the close button, the window frame
     * and the trial path all leave it false.
     */
    boolean resultOk;

    /**
     * initComponents must run first because lIcon and the text fields are null until it creates
     * them; the icon and title text set there are then overridden.
     */
    public AboutDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        lIcon.setIcon(Img.ICON_64.icon());
        // replace only changes the title if the bundle text contains exactly "Text2 Barcode";
        // updateUI sets the title again anyway when the window opens.
        setTitle(getTitle().replace("Text2 Barcode", Conf.APP_TITLE));
        lIcon.setText(Conf.APP_TITLE);
        // Registers both editable input fields with SwingUtil.rightClick.
        SwingUtil.rightClick(txtLicense, txtEmail);
    }

    /**
     * Static entry point: when openPay is true the fixed address is opened first, then a new modal
     * dialog is centered on the main frame's root pane; the boolean returned by showDialog is
     * discarded.
     */
    public static void mostrarAcercaDe(boolean openPay) {
        if (openPay) {
            Sys.openUrl("https://payment.example/");
        }
        // MainFrame.getInstance supplies both the owner frame and the component the dialog is
        // centered on.
        MainFrame frame = MainFrame.getInstance();
        AboutDialog dialog = new AboutDialog(frame, true);
        dialog.showDialog(frame.getRootPane());
    }

    /**
     * Creates every component, sets fonts, colors and bundle texts, wires the buttons and the
     * license field to their handlers, and lays out a dark header panel above a white content
     * panel; most of the texts set here are overwritten by the constructor or by updateUI.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        lIcon = new JLabel();
        jPanel2 = new JPanel();
        lblLicencia = new JLabel();
        lblVersion = new JLabel();
        txtStatusLicense = new JLabel();
        txtVersion = new JLabel();
        jSeparator2 = new JSeparator();
        jSeparator3 = new JSeparator();
        lblCopyrigt = new JLabel();
        lblID = new JLabel();
        btnCerrar = new JButton();
        lblClaveProd = new JLabel();
        btnActivar = new JButton();
        lblContacto = new JLabel();
        txtLicense = new JTextField();
        btnPrueba = new JButton();
        txtID = new JTextField();
        lblEmail = new JLabel();
        txtEmail = new JTextField();
        btnDesactivar = new JButton();
        txtDays = new JLabel();
        lblActivaciones = new JLabel();
        btnGetProVersion = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Texts come from the text2barcode/lang/string bundle for the default locale; a missing
        // bundle or key throws MissingResourceException while the dialog is being built.
        ResourceBundle bundle = ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setTitle(bundle.getString("AboutDialog.title")); // NOI18N
        // windowOpened fires only on the first showing of a window, and each call to
        // mostrarAcercaDe builds a new dialog, so updateUI runs once per dialog opened that way.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jPanel1.setBackground(new Color(34, 34, 34));

        lIcon.setFont(new Font("Segoe UI", Font.BOLD, 36)); // NOI18N
        lIcon.setForeground(Color.white);
        // getResource returns null for a missing image, which makes the ImageIcon constructor
        // throw; the constructor later replaces this icon with Img.ICON_64.
        lIcon.setIcon(new ImageIcon(getClass().getResource("/text2barcode/img/icon_64.png"))); // NOI18N
        lIcon.setText(bundle.getString("AboutDialog.lIcon.text")); // NOI18N
        lIcon.setIconTextGap(12);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addComponent(lIcon, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(20, 20, 20))
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addComponent(lIcon)
                .addGap(14, 14, 14))
        );

        jPanel2.setBackground(Color.white);

        lblLicencia.setFont(new Font("Trebuchet MS", Font.PLAIN, 14)); // NOI18N
        lblLicencia.setText(bundle.getString("AboutDialog.lblLicencia.text")); // NOI18N

        lblVersion.setFont(new Font("Trebuchet MS", Font.PLAIN, 14)); // NOI18N
        lblVersion.setText(bundle.getString("AboutDialog.lblVersion.text")); // NOI18N

        txtStatusLicense.setFont(new Font("Trebuchet MS", Font.BOLD, 14)); // NOI18N
        txtStatusLicense.setForeground(new Color(204, 0, 0));
        txtStatusLicense.setText(bundle.getString("AboutDialog.txtStatusLicense.text")); // NOI18N
        txtStatusLicense.setVerticalAlignment(SwingConstants.TOP);

        txtVersion.setFont(new Font("Trebuchet MS", Font.BOLD, 14)); // NOI18N
        txtVersion.setForeground(new Color(51, 51, 51));
        txtVersion.setText(bundle.getString("AboutDialog.txtVersion.text")); // NOI18N

        lblCopyrigt.setFont(new Font("Tahoma", Font.PLAIN, 10)); // NOI18N
        lblCopyrigt.setText(bundle.getString("AboutDialog.lblCopyrigt.text")); // NOI18N
        lblCopyrigt.setVerticalAlignment(SwingConstants.TOP);

        lblID.setFont(new Font("Trebuchet MS", Font.PLAIN, 14)); // NOI18N
        lblID.setText(bundle.getString("AboutDialog.lblID.text")); // NOI18N

        btnCerrar.setText(bundle.getString("AboutDialog.btnCerrar.text")); // NOI18N
        btnCerrar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCerrarActionPerformed(evt);
            }
        });

        lblClaveProd.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        lblClaveProd.setText(bundle.getString("AboutDialog.lblClaveProd.text")); // NOI18N

        btnActivar.setBackground(new Color(70, 179, 156));
        btnActivar.setForeground(new Color(255, 255, 255));
        btnActivar.setText(bundle.getString("AboutDialog.btnActivar.text")); // NOI18N
        btnActivar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnActivarActionPerformed(evt);
            }
        });

        lblContacto.setFont(new Font("Trebuchet MS", Font.PLAIN, 14)); // NOI18N
        lblContacto.setForeground(new Color(51, 51, 51));
        lblContacto.setText(bundle.getString("AboutDialog.lblContacto.text")); // NOI18N

        txtLicense.setText(bundle.getString("AboutDialog.txtLicense.text")); // NOI18N
        // Pressing Enter in the license field fires this listener.
        txtLicense.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                txtLicenseActionPerformed(evt);
            }
        });

        btnPrueba.setText(bundle.getString("AboutDialog.btnPrueba.text")); // NOI18N
        btnPrueba.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnPruebaActionPerformed(evt);
            }
        });

        // Read-only and borderless so the device id looks like a label but its text can still be
        // selected.
        txtID.setEditable(false);
        txtID.setBackground(new Color(255, 255, 255));
        txtID.setFont(new Font("Trebuchet MS", Font.BOLD, 14)); // NOI18N
        txtID.setForeground(new Color(51, 51, 51));
        txtID.setText(bundle.getString("AboutDialog.txtID.text")); // NOI18N
        txtID.setBorder(null);

        lblEmail.setFont(new Font("Arial", Font.PLAIN, 12)); // NOI18N
        lblEmail.setText(bundle.getString("AboutDialog.lblEmail.text")); // NOI18N

        txtEmail.setText(bundle.getString("AboutDialog.txtEmail.text")); // NOI18N

        btnDesactivar.setBackground(new Color(224, 91, 72));
        btnDesactivar.setForeground(new Color(255, 255, 255));
        btnDesactivar.setText(bundle.getString("AboutDialog.btnDesactivar.text")); // NOI18N
        btnDesactivar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnDesactivarActionPerformed(evt);
            }
        });

        txtDays.setFont(new Font("Trebuchet MS", Font.PLAIN, 14)); // NOI18N
        txtDays.setForeground(new Color(204, 0, 0));
        txtDays.setText(bundle.getString("AboutDialog.txtDays.text")); // NOI18N

        lblActivaciones.setText(bundle.getString("AboutDialog.lblActivaciones.text")); // NOI18N

        btnGetProVersion.setBackground(new Color(251, 251, 251));
        btnGetProVersion.setFont(new Font("Trebuchet MS", Font.BOLD, 20)); // NOI18N
        btnGetProVersion.setForeground(new Color(69, 90, 100));
        btnGetProVersion.setIcon(new ImageIcon(getClass().getResource("/text2barcode/img/credit_card_24.png"))); // NOI18N
        btnGetProVersion.setText(bundle.getString("AboutDialog.btnGetProVersion.text")); // NOI18N
        btnGetProVersion.setIconTextGap(12);
        btnGetProVersion.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnGetProVersionActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Horizontally, the bottom row has the trial button at the left, with the activation count
        // and close button pushed right by a stretchable gap; the main column is indented 25 px,
        // with labels on the left and values on the right.
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnPrueba)
                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(lblActivaciones)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btnCerrar)
                .addContainerGap())
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(25, 25, 25)
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(lblCopyrigt, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 667, Short.MAX_VALUE)
                    .addComponent(jSeparator2)
                    .addComponent(jSeparator3, Alignment.TRAILING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(lblEmail, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(btnDesactivar)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(btnActivar))
                            .addComponent(txtEmail)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING, false)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                                    .addComponent(lblVersion)
                                    .addComponent(lblLicencia)
                                    .addComponent(lblID, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE))
                                .addGap(13, 13, 13))
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(lblClaveProd, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(18, 18, 18)))
                        .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(btnGetProVersion)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(txtID)
                            .addComponent(txtStatusLicense, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
                            .addComponent(txtVersion, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblContacto)
                            .addComponent(txtLicense)
                            .addComponent(txtDays, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addGap(25, 25, 25))
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(lblLicencia, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(txtStatusLicense))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(txtDays)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblID)
                    .addComponent(txtID, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblVersion)
                    .addComponent(txtVersion))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblContacto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10)
                .addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(btnGetProVersion)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.CENTER)
                    .addComponent(lblClaveProd)
                    .addComponent(txtLicense, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(lblEmail)
                    .addComponent(txtEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnActivar)
                    .addComponent(btnDesactivar))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jSeparator2, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(lblCopyrigt, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED, 49, Short.MAX_VALUE)
                .addGroup(jPanel2Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnCerrar)
                    .addComponent(btnPrueba)
                    .addComponent(lblActivaciones))
                .addContainerGap())
        );

        // The header keeps its preferred height and the white panel takes all the remaining space.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sizes the dialog from the texts present now; updateUI changes texts later without
        // packing again, so the window size stays as computed here.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Any exception from updateUI is printed to the error stream and swallowed, so the dialog
     * stays open showing whatever was set before the failure.
     */
    private void formWindowOpened(WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        try {
            updateUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//GEN-LAST:event_formWindowOpened

    /**
     * Picks one of two layouts: with an active key the status reads PRO, the inputs are locked and
     * only deactivation is offered; otherwise Prueba decides between PRO and FREE, and the
     * activation and btnGetProVersion buttons, and possibly the trial button, are shown. In both
     * cases the version, device id, license and email are then refilled from Conf and AppPref.
     */
    private void updateUI() throws Exception {
        SysInfo sysInfo = SysInfo.get();
        // Appends SysInfo.label() to the localized title, separated by a space.
        setTitle(Lang.get("AboutDialog.title") + " " + sysInfo.label());
        if (keyGen.isActiveKey()) {
            txtStatusLicense.setText("PRO");
            txtStatusLicense.setForeground(Conf.PRO_COLOR);
            txtLicense.setEditable(false);
            txtEmail.setEditable(false);
            btnActivar.setVisible(false);
            btnDesactivar.setVisible(true);
            btnGetProVersion.setVisible(false);
            btnPrueba.setVisible(false);
            txtDays.setVisible(false);
        } else {
            Prueba p = Prueba.get();
            // In this branch puedeProbar alone decides between PRO and FREE, so a trial that can
            // still be used shows the PRO color while activation stays available.
            boolean puedeProbar = p.puedeProbar();
            txtStatusLicense.setText(puedeProbar ? "PRO" : "FREE");
            txtStatusLicense.setForeground(puedeProbar ? Conf.PRO_COLOR : Conf.FREE_COLOR);
            long diasRestantes = p.getDiasRestantes();
            // The remaining day count is passed as a format argument to the bundle text; for
            // example, 5 days fills the pattern with 5. The label is visible only while
            // active_demo is true.
            txtDays.setText(Lang.get("AboutDialog.txtDays.text", diasRestantes));
            txtDays.setVisible(p.active_demo);
            txtLicense.setEditable(true);
            txtEmail.setEditable(true);
            btnActivar.setVisible(true);
            btnDesactivar.setVisible(false);
            btnGetProVersion.setVisible(true);
            // The trial button is hidden while a demo is active, so a trial can be started here
            // only when active_demo is false.
            btnPrueba.setVisible(!p.active_demo);
            // A non-empty stored key that isActiveKey rejected makes every opening show
            // keyGen.errors() in a message box; with an empty key no box appears.
            if (Strings.isNotEmpty(appPref.key)) {
                JOptionPane.showMessageDialog(rootPane, keyGen.errors());
            }
        }
        txtVersion.setText(Conf.APP_VERSION);
        txtID.setText(appPref.deviceId);
        // These calls replace whatever the fields held, including on the refresh that prueba
        // triggers.
        txtLicense.setText(appPref.license);
        txtEmail.setText(appPref.emailCli);
        // -1 stands for an unknown count, the same default activate uses when the response lacks
        // activaciones; in that case the label keeps its bundle text.
        if (appPref.activaciones != -1) {
            lblActivaciones.setText(Lang.get("AcercaDeDialog.lblActivaciones", appPref.activaciones));
        }
    }

    /**
     * Closing here leaves resultOk false.
     */
    private void btnCerrarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCerrarActionPerformed
        dispose();
    }//GEN-LAST:event_btnCerrarActionPerformed

    /**
     * Checks that the license is not empty, then checks the email format, and stops at the first
     * failure so at most one field is marked. Returns true only when both checks pass, that is,
     * when notIsEmail reports false.
     */
    private boolean isInputValid() {
        errorProvider.clear();
        if (Strings.isEmpty(txtLicense.getText())) {
            errorProvider.setError(txtLicense, Lang.get("required_field"));
            return false;
        }
        if (errorProvider.notIsEmail(txtEmail, "It is not a valid email")) {
            return false;
        }
        return true;
    }

    /**
     * Shows the wait or default cursor on the dialog and disables the given control while show is
     * true, re-enabling it when show is false; calls are made in true/false pairs around each
     * piece of work.
     */
    private void showProgress(boolean show, JComponent look) {
        if (show) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        look.setEnabled(!show);
    }

    /**
     * The request is sent only after validation passes; otherwise the marked field is left for the
     * user to correct.
     */
    private void btnActivarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnActivarActionPerformed
        if (isInputValid()) {
            activate();
        }
    }//GEN-LAST:event_btnActivarActionPerformed

    /**
     * Sends the license and email to PaymentsApi.activate and disables the activate button until a
     * callback arrives. If the response's activate flag is true, the license is stored through
     * keyGen.activate, the server message is shown, and the dialog closes with resultOk true.
     * Otherwise the message appears as a warning and the dialog stays open; a failed request is
     * shown through SwingUtil.showError.
     */
    private void activate() {
        PaymentsApi api = PaymentsApi.get();
        Async<JSONObject> request = api.activate(txtLicense.getText(), txtEmail.getText(), true);
        // Both callbacks below undo this progress state before showing anything.
        showProgress(true, btnActivar);
        request.then(result -> {
            System.out.println(result);
            showProgress(false, btnActivar);
            // org.json's opt methods return defaults for missing keys (an empty string, false, or
            // the given -1), so a response without activate is handled as a refusal.
            String message = result.optString("message");
            boolean activate = result.optBoolean("activate");
            if (activate) {
                // vigencia is parsed with the yyyy-MM-dd pattern, and the resulting Date is passed
                // to keyGen.activate as the expiry.
                Date expireAt = Dates.parseDate(result.optString("vigencia"), "yyyy-MM-dd");
                int activaciones = result.optInt("activaciones", -1);
                // Stores the current field texts, the activation count (or -1) and the parsed
                // expiry through KeyGen.
                keyGen.activate(txtLicense.getText(), txtEmail.getText(), activaciones, expireAt);
                JOptionPane.showMessageDialog(rootPane, message);
                resultOk = true;
                dispose();
            } else {
                JOptionPane.showMessageDialog(rootPane, message, "Error", JOptionPane.WARNING_MESSAGE);
            }
        }, error -> {
            showProgress(false, btnActivar);
            SwingUtil.showError(this, error);
        });
    }

    /**
     * Routes Enter through the activate button, so validation runs exactly as for a click; doClick
     * has no effect while the button is disabled.
     */
    private void txtLicenseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txtLicenseActionPerformed
        btnActivar.doClick();
    }//GEN-LAST:event_txtLicenseActionPerformed

    /**
     * The trial runs synchronously on the event dispatch thread between these two progress calls.
     */
    private void btnPruebaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPruebaActionPerformed
        showProgress(true, btnPrueba);
        prueba();
        showProgress(false, btnPrueba);
    }//GEN-LAST:event_btnPruebaActionPerformed

    /**
     * Starts the trial through Prueba.probar, refreshes the window with updateUI, and closes the
     * dialog only when more than zero days remain. With zero or fewer days the dialog stays open,
     * showing the refreshed state. An exception from probar or updateUI is shown through
     * SwingUtil.showError, and resultOk is never set on this path.
     */
    private void prueba() {
        try {
            Prueba p = Prueba.get();
            p.probar();
            showProgress(false, btnPrueba);
            updateUI();
            if (p.getDiasRestantes() > 0l) {
                dispose();
            }
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    /**
     * Asks for confirmation first; any answer other than yes, including closing the confirmation
     * box, does nothing.
     */
    private void btnDesactivarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnDesactivarActionPerformed
        int opt = JOptionPane.showConfirmDialog(rootPane,
                Lang.get("AcercaDeDialog.confirm.desactivacion.text"),
                Lang.get("AcercaDeDialog.confirm.desactivacion.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE);
        if (opt == JOptionPane.YES_OPTION) {
            showProgress(true, btnDesactivar);
            deactivate();
            showProgress(false, btnDesactivar);
        }
    }//GEN-LAST:event_btnDesactivarActionPerformed

    /**
     * Opens the same fixed address as mostrarAcercaDe; the dialog stays open.
     */
    private void btnGetProVersionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGetProVersionActionPerformed
        Sys.openUrl("https://payment.example/");
    }//GEN-LAST:event_btnGetProVersionActionPerformed

    /**
     * Sends the license text to PaymentsApi.deactivate. Any response, whatever its content,
     * deactivates KeyGen, shows the respuesta text, sets resultOk and closes the dialog. Only a
     * failed request keeps the key and shows the error.
     */
    private void deactivate() {
        PaymentsApi api = PaymentsApi.get();
        Async<JSONObject> request = api.deactivate(txtLicense.getText());
        showProgress(true, btnDesactivar);
        request.then(result -> {
            showProgress(false, btnDesactivar);
            String message = result.optString("respuesta");
            keyGen.deactivate();
            JOptionPane.showMessageDialog(rootPane, message);
            resultOk = true;
            dispose();
        }, error -> {
            showProgress(false, btnDesactivar);
            SwingUtil.showError(this, error);
        });
    }

    /**
     * Resets resultOk, centers the dialog on the given component and shows it. For a modal dialog
     * setVisible blocks until dispose, so the returned flag holds what the callbacks set; for a
     * non-modal instance it returns false at once.
     */
    public boolean showDialog(JComponent component) {
        resultOk = false;
        setLocationRelativeTo(component);
        setVisible(true);
        return resultOk;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnActivar;
    private JButton btnCerrar;
    private JButton btnDesactivar;
    private JButton btnGetProVersion;
    private JButton btnPrueba;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    /**
     * Header label carrying both the icon and the application title.
     */
    private JLabel lIcon;
    /**
     * Shows the activation count only when AppPref holds a value other than -1.
     */
    private JLabel lblActivaciones;
    private JLabel lblClaveProd;
    private JLabel lblContacto;
    private JLabel lblCopyrigt;
    private JLabel lblEmail;
    private JLabel lblID;
    private JLabel lblLicencia;
    private JLabel lblVersion;
    /**
     * Remaining trial days; hidden when a key is active or no demo is running.
     */
    private JLabel txtDays;
    private JTextField txtEmail;
    /**
     * Read-only display of AppPref.deviceId.
     */
    private JTextField txtID;
    private JTextField txtLicense;
    /**
     * Status label whose text and color updateUI switches between PRO and FREE.
     */
    private JLabel txtStatusLicense;
    private JLabel txtVersion;
    // End of variables declaration//GEN-END:variables

}
