/*
 * Lists the stored formats and opens a format editor for a new one or for the chosen one. When the
 * window opens, updateList reloads the list model from the format store. Every editor that reports
 * a save reloads the list again and marks the result. showDialog returns whether any editor saved
 * during that showing, so the caller can refresh whatever depends on formats.
 */
package text2barcode.view;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;

import javax.swing.DefaultListModel;

import text2barcode.model.T2bFormat;
import text2barcode.utils.SwingUtil;

public class FormatListDialog extends javax.swing.JDialog {
    /**
     * Set by openFormat after any save and reset at each showDialog, so it reports only the
     * changes made during the current showing.
     */
    private boolean resultOk;
    private final DefaultListModel<T2bFormat> listModel = new DefaultListModel<>();

    public FormatListDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        listView.setModel(listModel);
    }

    /**
     * setVisible waits for the window to close only when the dialog was built modal; otherwise the
     * result is read at once and is false.
     */
    public boolean showDialog(Component component) {
        resultOk = false;
        setLocationRelativeTo(component);
        setVisible(true);
        return resultOk;
    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        listView = new javax.swing.JList<>();
        jPanel2 = new javax.swing.JPanel();
        btnNew = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnClose = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setTitle(bundle.getString("FormatListDialog.title")); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        getContentPane().setLayout(new java.awt.CardLayout());

        jPanel1.setLayout(new java.awt.BorderLayout());
        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 0, 10));

        listView.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        listView.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                listViewMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(listView);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        btnNew.setText(bundle.getString("FormatListDialog.btnNew.text")); // NOI18N
        btnNew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // A null format makes openFormat start an empty editor for a new format.
                openFormat(null);
            }
        });
        jPanel2.add(btnNew);

        btnEdit.setText(bundle.getString("FormatListDialog.btnEdit.text")); // NOI18N
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                if (listView.getSelectedValue() != null) {
                    openFormat(listView.getSelectedValue());
                }
            }
        });
        jPanel2.add(btnEdit);

        btnClose.setText(bundle.getString("BuyConsumableDialog.btnClose.text")); // NOI18N
        btnClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jPanel2.add(btnClose);

        jPanel1.add(jPanel2, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanel1, "card2");

        setBounds(0, 0, 560, 420);
    }

    private void formWindowOpened(java.awt.event.WindowEvent evt) {
        updateList();
    }

    private void listViewMouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            int index = listView.locationToIndex(evt.getPoint());
            // locationToIndex gives the nearest cell even for a click in the empty area below the
            // last item (three items, double-click under them: index 2), so the cell-bounds check
            // keeps such clicks from opening a format.
            if (index != -1 && listView.getCellBounds(index, index).contains(evt.getPoint())) {
                openFormat(listModel.get(index));
            }
        }
    }

    private void openFormat(T2bFormat format) {
        // The cast holds because the owner is the Frame handed to the constructor.
        FormatDialog dialog = new FormatDialog((Frame) getOwner(), true);
        if (format != null) {
            dialog.setModel(format);
        }
        // Only a saved edit reloads the list; cancelling the editor leaves both the list and
        // resultOk untouched.
        if (dialog.showDialog(this)) {
            resultOk = true;
            updateList();
        }
    }

    private void updateList() {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // Cleared before loading, so a failed load leaves an empty list rather than stale entries;
        // the finally block restores the cursor on error too.
        listModel.clear();
        try {
            SwingUtil.fill(T2bFormat.dao.all(), listModel);
        } catch (Exception e) {
            SwingUtil.showError(this, e);
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private javax.swing.JButton btnClose;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnNew;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JList<T2bFormat> listView;
}
