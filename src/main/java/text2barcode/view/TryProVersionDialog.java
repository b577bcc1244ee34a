/*
 * Offers the user either buying the Pro version or starting a trial. The buy button opens a
 * payment page in the browser. The try button starts the trial through Prueba and closes the
 * dialog only if days remain. showDialog resets the result, shows the dialog, and reports whether
 * the trial succeeded. When the dialog is modal, that call waits until the dialog is closed.
 */
package text2barcode.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import text2barcode.lib.Img;
import text2barcode.storage.Prueba;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.Sys;

@SuppressWarnings("serial")
public class TryProVersionDialog extends JDialog {

    /**
     * Set only by a successful trial start and read by showDialog. It stays false if the dialog is
     * closed any other way.
     */
    private boolean resultOk;

    public TryProVersionDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("TryProVersionDialog.title")); // NOI18N

        lIcon = new JLabel(Img.ICON_64.icon());
        lblMessage = new JLabel();
        SwingUtil.setTextHtml(lblMessage, bundle.getString("TryProVersionDialog.lblMessage.text")); // NOI18N

        JPanel centerPanel = new JPanel(new MigLayout("insets 20", "[][grow,fill]"));
        centerPanel.setBackground(Color.white);
        centerPanel.add(lIcon, "top, gapright 15");
        centerPanel.add(lblMessage, "wmin 360, wmax 420");
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        JPanel bPanel = new JPanel(new MigLayout("insets 10", "[]push[][]"));
        bPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        btnClose = new JButton(bundle.getString("TryProVersionDialog.btnClose.text")); // NOI18N
        btnClose.addActionListener(evt -> dispose());
        btnBuy = new JButton(bundle.getString("AboutDialog.btnGetProVersion.text")); // NOI18N
        btnBuy.addActionListener(this::btnBuyActionPerformed);
        btnTry = new JButton(bundle.getString("AboutDialog.btnPrueba.text")); // NOI18N
        btnTry.addActionListener(this::btnTryActionPerformed);
        bPanel.add(btnClose);
        bPanel.add(btnBuy);
        bPanel.add(btnTry);
        getContentPane().add(bPanel, BorderLayout.PAGE_END);

        pack();
    }

    private void btnBuyActionPerformed(ActionEvent evt) {
        Sys.openUrl("https://payment.shop.example/");
    }

    private void btnTryActionPerformed(ActionEvent evt) {
        // The wait cursor and the disabled button keep the user from starting the trial twice
        // while Prueba works. The finally block undoes both on every path.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        btnTry.setEnabled(false);
        try {
            Prueba p = Prueba.get();
            p.probar();
            // A result of zero or fewer remaining days leaves the dialog open with no message and
            // resultOk false. A thrown exception is shown as an error instead.
            if (p.getDiasRestantes() > 0l) {
                resultOk = true;
                dispose();
            }
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            btnTry.setEnabled(true);
        }
    }

    /**
     * resultOk is cleared first so a previous trial cannot carry over. setVisible blocks only for
     * a modal dialog; a non-modal one returns false at once.
     */
    public boolean showDialog(Component component) {
        resultOk = false;
        setLocationRelativeTo(component);
        setVisible(true);
        return resultOk;
    }

    private JButton btnBuy;
    private JButton btnClose;
    private JButton btnTry;
    private JLabel lIcon;
    private JLabel lblMessage;
}
