/*
 * Edits the name and code text of a single T2bFormat, creating a new one when no model is given. A
 * caller may first pass an existing format to setModel, which fills the fields and enables Delete,
 * and then calls showDialog. showDialog returns true only after a save or delete succeeded. Save
 * requires a non-empty name, copies both fields into the model through getModel and stores it via
 * T2bFormat.dao; Delete copies the fields the same way and removes the model through that dao. Any
 * exception from either keeps the dialog open and is shown by SwingUtil.showError.
 */
package text2barcode.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import text2barcode.components.ErrorProvider;
import text2barcode.components.StyleForLabelVars;
import text2barcode.lib.Lang;
import text2barcode.model.T2bFormat;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.Sys;

public class FormatDialog extends JDialog {

    /**
     * Set to true only after a successful save or delete; showDialog resets it to false before
     * each showing.
     */
    private boolean resultOk;
    /**
     * Null until setModel is called or getModel creates one; the object passed to setModel is the
     * one getModel writes into.
     */
    private T2bFormat mModel;
    /**
     * Marks fields that failed validation; isInputValid clears all marks at the start of each
     * check.
     */
    private ErrorProvider errorProvider = new ErrorProvider();
    
    public FormatDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Runs after initComponents because txtCode must already exist.
        StyleForLabelVars.setup(txtCode);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        centerPanel = new JPanel();
        jLabel19 = new JLabel();
        jLabel18 = new JLabel();
        jScrollPane8 = new JScrollPane();
        txtCode = new JTextArea();
        jLabel1 = new JLabel();
        txtName = new JTextField();
        bPanel = new JPanel();
        btnSave = new JButton();
        btnDelete = new JButton();

        // Closing with the window button disposes the dialog without setting resultOk, so
        // showDialog returns false.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("text2barcode/lang/string");
        setTitle(bundle.getString("FormatDialog.title")); // NOI18N
        // The bundle title set above is replaced when the window first opens; see
        // formWindowOpened.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        centerPanel.setBackground(Color.white);

        jLabel19.setText(bundle.getString("FormatDialog.jLabel19.text")); // NOI18N

        jLabel18.setForeground(Color.blue);
        jLabel18.setText(bundle.getString("FormatDialog.jLabel18.text")); // NOI18N
        jLabel18.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // This label acts as a link; a press passes a fixed documentation address to Sys.openUrl.
        jLabel18.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                jLabel18MousePressed(evt);
            }
        });

        txtCode.setColumns(20);
        txtCode.setFont(new Font("Consolas", Font.PLAIN, 15)); // NOI18N
        txtCode.setRows(5);
        // Default text from the bundle; updateUI replaces it with the model's code when a format
        // is being edited.
        txtCode.setText(bundle.getString("FormatDialog.txtCode.text")); // NOI18N
        jScrollPane8.setViewportView(txtCode);

        jLabel1.setText(bundle.getString("FormatDialog.jLabel1.text")); // NOI18N

        GroupLayout centerPanelLayout = new GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        centerPanelLayout.setHorizontalGroup(
            centerPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addGroup(centerPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(centerPanelLayout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(53, 53, 53)
                        .addComponent(txtName))
                    .addGroup(centerPanelLayout.createSequentialGroup()
                        .addComponent(jLabel19)
                        .addPreferredGap(ComponentPlacement.RELATED, 501, Short.MAX_VALUE)
                        .addComponent(jLabel18))
                    .addComponent(jScrollPane8, Alignment.TRAILING))
                .addGap(14, 14, 14))
        );
        centerPanelLayout.setVerticalGroup(
            centerPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(centerPanelLayout.createSequentialGroup()
                .addGap(14, 14, 14)
                .addGroup(centerPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(centerPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel19)
                    .addComponent(jLabel18))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jScrollPane8, GroupLayout.DEFAULT_SIZE, 493, Short.MAX_VALUE)
                .addGap(14, 14, 14))
        );

        getContentPane().add(centerPanel, BorderLayout.CENTER);

        bPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));

        btnSave.setText(bundle.getString("FormatDialog.btnSave.text")); // NOI18N
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });

        btnDelete.setForeground(new Color(153, 0, 0));
        btnDelete.setText(bundle.getString("FormatDialog.btnDelete.text")); // NOI18N
        // Disabled for new formats; only setModel enables it, so Delete is offered only after a
        // format has been handed in.
        btnDelete.setEnabled(false);
        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });

        GroupLayout bPanelLayout = new GroupLayout(bPanel);
        bPanel.setLayout(bPanelLayout);
        bPanelLayout.setHorizontalGroup(
            bPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, bPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnDelete)
                .addPreferredGap(ComponentPlacement.RELATED, 640, Short.MAX_VALUE)
                .addComponent(btnSave)
                .addContainerGap())
        );
        bPanelLayout.setVerticalGroup(
            bPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(bPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(bPanelLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnSave)
                    .addComponent(btnDelete))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getContentPane().add(bPanel, BorderLayout.SOUTH);

        // Initial size only; showDialog later positions the dialog relative to the given
        // component.
        setBounds(0, 0, 852, 635);
    }

    private void jLabel18MousePressed(MouseEvent evt) {
        String link = "https://vendor.example/docs/especial-commands.html";
        Sys.openUrl(link);
    }

    /**
     * If validation fails, the error is marked on the name field and the dialog stays open without
     * saving. getModel runs only after validation passes, so an invalid attempt leaves the model
     * untouched.
     */
    private void btnSaveActionPerformed(ActionEvent evt) {
        try {
            if (isInputValid()) {
                T2bFormat model = getModel();
                T2bFormat.dao.save(model);
                resultOk = true;
                dispose();
            }
        }catch(Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    private void btnDeleteActionPerformed(ActionEvent evt) {
        try {
            // Copies the current field text into the model before deleting and skips isInputValid,
            // so even an empty name reaches dao.delete.
            T2bFormat model = getModel();
            T2bFormat.dao.delete(model);
            resultOk = true;
            dispose();
        }catch(Exception e) {
            SwingUtil.showError(this, e);
        }
    }

    private void formWindowOpened(WindowEvent evt) {
        // Runs once, at first display, so setModel must come before showDialog for the edit title
        // to appear.
        setTitle(this.mModel == null ? "New Format" : "Edit Format: " + mModel.name);
    }

    /**
     * setVisible(true) blocks until the dialog closes only when the dialog was built as modal. A
     * non-modal dialog returns here at once with the false set just above.
     */
    public boolean showDialog(Component component) {
        this.resultOk = false;
        this.setLocationRelativeTo(component);
        this.setVisible(true);
        return resultOk;
    }
    
    private boolean isInputValid() {
        this.errorProvider.clear();
        // Only an exactly empty name fails; a name made of spaces passes because the text is not
        // trimmed, and the code area is not checked at all.
        if (txtName.getText().isEmpty()) {
            errorProvider.setError(txtName, Lang.get("required_field"));
            return false;
        }
        return true;
    }
    
    private void updateUI() {
        // With no model the fields keep their bundle defaults.
        if (mModel == null) return;
        txtName.setText(mModel.name);
        txtCode.setText(mModel.code);
    }

    /**
     * Each call writes the current field text into the model, creating a T2bFormat on first use,
     * and returns the same instance every time. Example: after setModel(f), typing "A" as the name
     * and calling getModel() leaves f.name equal to "A" even if Save is never pressed.
     */
    public T2bFormat getModel() {
        if (mModel == null) {
            mModel = new T2bFormat();
        }
        
        mModel.name = txtName.getText();
        mModel.code = txtCode.getText();
        return mModel;
    }
    
    /**
     * Call before showDialog so the fields, the Delete button and the window title all reflect the
     * format being edited.
     */
    public void setModel(T2bFormat model) {
        this.mModel = model;
        this.btnDelete.setEnabled(true);
        updateUI();
    }
    
    private JButton btnDelete;
    private JButton btnSave;
    private JLabel jLabel1;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JScrollPane jScrollPane8;
    private JTextArea txtCode;
    private JTextField txtName;
    private JPanel bPanel;
    private JPanel centerPanel;
}
