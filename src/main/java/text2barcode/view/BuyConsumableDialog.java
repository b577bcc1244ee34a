/*
 * Shows a Swing dialog that lists places to buy printing consumables, each drawn by a custom cell
 * renderer from a shared list model. The constructor builds the widgets and wires the renderer and
 * model to the list. Once the window has opened, the model is filled with five hard-coded entries.
 * Pressing on an entry opens its page URL through Sys.openUrl, and the close button disposes the
 * dialog.
 */
package text2barcode.view;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.DefaultListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import text2barcode.model.T2bBuyConsumable;
import text2barcode.utils.Sys;

public class BuyConsumableDialog extends javax.swing.JDialog {
    private boolean resultOk;
    /**
     * Filled by updateList and read by listViewMousePressed; the list view uses this model, so a
     * view index is also a model index.
     */
    private DefaultListModel listModel = new DefaultListModel();

    public BuyConsumableDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        listView.setCellRenderer(new BuyConsumableListCell());
        listView.setModel(listModel);
        listView.getSelectionModel().addListSelectionListener(listViewOnItemClick);
    }

    /**
     * Resets resultOk before showing. A null component centres the dialog on screen. setVisible
     * blocks until dispose only when the dialog was built modal; otherwise this returns at once.
     */
    public boolean showDialog(Component component) {
        resultOk = false;
        setLocationRelativeTo(component);
        setAlwaysOnTop(true);
        toFront();
        requestFocus();
        setVisible(true);

        return resultOk;
    }

    private final ListSelectionListener listViewOnItemClick = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
        }
    };

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        listView = new javax.swing.JList();
        jPanel2 = new javax.swing.JPanel();
        btnClose = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // getString throws MissingResourceException if a key is absent from this bundle, so the
        // title and button keys must exist for every locale.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setTitle(bundle.getString("BuyConsumableDialog.title")); // NOI18N
        // Fills the list on the window-opened event rather than in the constructor, so entries are
        // loaded only once the dialog first appears.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        // The content pane holds a single card, "card2", so jPanel1 fills the whole dialog.
        getContentPane().setLayout(new java.awt.CardLayout());

        jPanel1.setLayout(new java.awt.BorderLayout());

        listView.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                listViewMousePressed(evt);
            }
        });
        jScrollPane1.setViewportView(listView);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        btnClose.setText(bundle.getString("BuyConsumableDialog.btnClose.text")); // NOI18N
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        jPanel2.add(btnClose);

        jPanel1.add(jPanel2, java.awt.BorderLayout.PAGE_END);
        jPanel1.add(jPanel3, java.awt.BorderLayout.LINE_START);
        jPanel1.add(jPanel4, java.awt.BorderLayout.LINE_END);

        getContentPane().add(jPanel1, "card2");

        // Only the size matters here, because showDialog moves the dialog with
        // setLocationRelativeTo.
        setBounds(0, 0, 867, 657);
    }// </editor-fold>//GEN-END:initComponents

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        dispose();
    }//GEN-LAST:event_btnCloseActionPerformed

    private void formWindowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        updateList();
    }//GEN-LAST:event_formWindowOpened

    private void listViewMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_listViewMousePressed
        // locationToIndex returns the nearest cell, not only a hit cell, and -1 when the list is
        // empty.
        int index = listView.locationToIndex(evt.getPoint());
        // The bounds check rejects presses in blank space. For example, a press below the fifth
        // entry maps to index 4, but cell 4's bounds do not contain the point, so nothing opens.
        if (index != -1 && listView.getCellBounds(index, index).contains(evt.getPoint())) {
            // The model is raw, so the element must be cast; every element added by updateList is
            // a T2bBuyConsumable.
            T2bBuyConsumable item = ((T2bBuyConsumable)listModel.get(index));
            Sys.openUrl(item.pageUrl);
        }
    }//GEN-LAST:event_listViewMousePressed

    private void updateList() {
        // Sets the wait cursor around the rebuild; it is restored by the final call below.
        showProgress(true);

        // Clearing first means rebuilding the list never duplicates entries.
        listModel.clear();

        // Each entry is a new object; the variable is reused only as a handle, so earlier entries
        // stay unchanged in the model.
        T2bBuyConsumable item = new T2bBuyConsumable();
        item.imageUrl = "https://vendor-one.example/assets/img/logo.jpg";
        item.pageUrl = "https://vendor-one.example/";
        item.phone = "(+00) 00-0000-0001";
        item.whatsapp = "(+00) 00-0000-0001";
        listModel.addElement(item);

        item = new T2bBuyConsumable();
        item.imageUrl = "https://vendor-two.example/wp-content/uploads/logo.png";
        item.pageUrl = "https://vendor-two.example/";
        item.phone = "00 0000-0002";
        item.whatsapp = "(+00) 00 0000 0003";
        listModel.addElement(item);

        item = new T2bBuyConsumable();
        item.imageUrl = "https://vendor-three.example/img/logo.png";
        item.pageUrl = "https://www.vendor-three.example/";
        item.phone = "";
        item.whatsapp = "(+00) 00 0000 0004";
        listModel.addElement(item);

        item = new T2bBuyConsumable();
        item.imageUrl = "https://label-maker.example/assets/img/logo.png";
        item.pageUrl = "https://label-maker.example/";
        item.phone = "";
        item.whatsapp = "";
        listModel.addElement(item);

        item = new T2bBuyConsumable();
        item.imageUrl = "https://http2.mlstatic.com/frontend-assets/ml-web-navigation/ui-navigation/5.22.8/mercadolibre/logo__large_plus.png";
        item.pageUrl = "https://www.mercadolibre.com.mx/";
        item.phone = "";
        item.whatsapp = "";
        listModel.addElement(item);

        showProgress(false);
    }

    /**
     * Public, so callers can toggle the busy cursor too; any value other than true restores the
     * default cursor.
     */
    public void showProgress(boolean busy) {
        if (busy) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
        } else {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Temporary value">
    private javax.swing.JButton btnClose;
    /**
     * These widget fields are assigned only in initComponents, so they are null until the
     * constructor has run it.
     */
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList listView;
    // End of variables declaration//GEN-END:variables
    // </editor-fold>
}
