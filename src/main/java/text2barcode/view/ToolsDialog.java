/*
 * Provides a modal tool dialog that sends raw text, typed or dropped into a text area, to one
 * chosen printer. Radio buttons choose between a named driver printer from an editable combo, with
 * the acceleration checkbox passed to noCups, or an Ethernet printer at a typed address. Sending
 * builds the target list, replaces tags with T2bReplacement.extract using a ZplResize, converts
 * ESC/POS markers and hands both to PrintUtils.exec. The control values are loaded from Pref when
 * the window opens and saved when it closes. Dropped files, including zips that are unpacked
 * first, are read into the text area.
 */
package text2barcode.view;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import juno.concurrent.Promise;
import juno.util.Convert;
import juno.util.Util;

import text2barcode.components.DragAndDrop;
import text2barcode.model.T2bReplacement;
import text2barcode.utils.Archivo;
import text2barcode.utils.Log;
import text2barcode.utils.SwingUtil;
import text2barcode.utils.json.Pref;
import text2barcode.utils.printer.PrintUtils;
import text2barcode.utils.printer.XEscPos;
import text2barcode.utils.printer.socket.MDriverPrinter;

import tprinter.connection.DebuggerSocket;
import tprinter.connection.EthernetPrinter;
import tprinter.connection.PrinterSocket;
import tprinter.zpl.ZplResize;

@SuppressWarnings("serial")
public class ToolsDialog extends JDialog {

    
    /**
     * Registered on the text area only, so drops elsewhere in the dialog are not handled.
     */
    DropTarget dropTarget;
    
    private final DragAndDrop arrastrarArchivo = new DragAndDrop() {
        @Override
        public void dropFile(File file) {
            setFileAsync(file);
        }
    };
    
    
    
    /**
     * Creates new form ToolsDialog
     */
    public ToolsDialog(Frame parent) {
        super(parent, true);
        initComponents();
        // This has to follow initComponents, because txtData does not exist before it runs.
        dropTarget = new DropTarget(txtData, arrastrarArchivo);
        // The combo is filled after it is built, and formWindowOpened can later select a saved
        // name that is not in the list.
        MDriverPrinter.fill(cbPrinters);
        SwingUtil.rightClick(txtData);
    }

    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        mainPanel = new JPanel();
        containerPanel = new JPanel();
        grindPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        txtData = new JTextArea();
        jPanel1 = new JPanel();
        rbtnPrinter = new JRadioButton();
        rbtnIp = new JRadioButton();
        cbPrinters = new JComboBox<>();
        txtIp = new JTextField();
        chckHardwareAcceleration = new JCheckBox();
        buttonPanel = new JPanel();
        btnSendToPrinter = new JButton();

        // Disposing on close is what makes windowClosed fire, and that event is where the settings
        // are saved.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Every visible string is read from this bundle, including one key that is shared with
        // TemplateDialog.
        ResourceBundle bundle = ResourceBundle.getBundle("text2barcode/lang/string"); // NOI18N
        setTitle(bundle.getString("ToolsDialog.title")); // NOI18N
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent evt) {
                formWindowClosed(evt);
            }
            @Override
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        // The content pane holds only the single "card2" panel, so the CardLayout simply fills the
        // dialog with it.
        getContentPane().setLayout(new CardLayout());

        mainPanel.setLayout(new BorderLayout());

        containerPanel.setLayout(new BorderLayout());

        grindPanel.setBackground(new Color(255, 255, 255));
        grindPanel.setLayout(new CardLayout());

        txtData.setColumns(20);
        txtData.setFont(new Font("Consolas", Font.PLAIN, 14)); // NOI18N
        txtData.setRows(5);
        jScrollPane1.setViewportView(txtData);

        grindPanel.add(jScrollPane1, "card2");

        containerPanel.add(grindPanel, BorderLayout.CENTER);

        buttonGroup1.add(rbtnPrinter);
        // Only the initial state; formWindowOpened replaces it with the saved selection.
        rbtnPrinter.setSelected(true);
        rbtnPrinter.setText(bundle.getString("ToolsDialog.rbtnPrinter.text")); // NOI18N

        buttonGroup1.add(rbtnIp);
        rbtnIp.setText(bundle.getString("ToolsDialog.rbtnIp.text")); // NOI18N

        // Being editable lets the user type a printer name that is not listed; printer() reads
        // whatever text is selected or typed.
        cbPrinters.setEditable(true);
        cbPrinters.setMaximumRowCount(25);

        // Checked by default, which matches the true default used when loading the setting.
        chckHardwareAcceleration.setSelected(true);
        chckHardwareAcceleration.setText(bundle.getString("TemplateDialog.chckHardwareAcceleration.text")); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rbtnPrinter)
                    .addComponent(rbtnIp))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(cbPrinters, 0, 275, Short.MAX_VALUE)
                    .addComponent(txtIp))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chckHardwareAcceleration)
                .addContainerGap(253, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(rbtnPrinter)
                    .addComponent(cbPrinters, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(chckHardwareAcceleration))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(rbtnIp)
                    .addComponent(txtIp, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        containerPanel.add(jPanel1, BorderLayout.PAGE_START);

        mainPanel.add(containerPanel, BorderLayout.CENTER);

        btnSendToPrinter.setText(bundle.getString("ToolsDialog.btnSendToPrinter.text")); // NOI18N
        btnSendToPrinter.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSendToPrinterActionPerformed(evt);
            }
        });

        GroupLayout buttonPanelLayout = new GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanelLayout.setHorizontalGroup(
            buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(buttonPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnSendToPrinter)
                .addContainerGap(668, Short.MAX_VALUE))
        );
        buttonPanelLayout.setVerticalGroup(
            buttonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, buttonPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(btnSendToPrinter)
                .addContainerGap())
        );

        mainPanel.add(buttonPanel, BorderLayout.PAGE_END);

        getContentPane().add(mainPanel, "card2");

        // Fixed starting size; showDialog then positions the dialog relative to its caller.
        setBounds(0, 0, 829, 585);
    }

    private void btnSendToPrinterActionPerformed(ActionEvent evt) {
        try {
            String content = txtData.getText();
    
            // Encontrar las impresoras en el texto
            ArrayList<PrinterSocket> proveedoresImp = new ArrayList<>();
            // A blank printer name or address gives null, so the list starts empty instead of
            // holding a null entry.
            PrinterSocket printer = printer();
            if(printer != null) {
                proveedoresImp.add(printer);
            }

            // Procesar el contenido reemplazando Etiquetas
            content = T2bReplacement.extract(content, proveedoresImp, new ZplResize());
            
            // ESCPOS
            content = XEscPos.replaceEscPos(content);

            PrintUtils.exec(proveedoresImp, content);
        } catch (Exception e) {
            // Any failure while building the target or printing is shown to the user, and the
            // typed text is kept.
            SwingUtil.showError(this, e);
        }
    }

    /**
     * Swing ignores setSelected(false) on a button in a ButtonGroup, so only a saved true value
     * changes which radio button is chosen.
     */
    private void formWindowOpened(WindowEvent evt) {
        Pref pref = new Pref(ToolsDialog.class);
        rbtnPrinter.setSelected(pref.getBool("rbtnPrinter.isSelected"));
        rbtnIp.setSelected(pref.getBool("rbtnIp.isSelected"));
        // Because the combo is editable, setting the saved item restores even a name that fill did
        // not add.
        cbPrinters.setSelectedItem(pref.getString("cbPrinters"));
        chckHardwareAcceleration.setSelected(pref.getBool("isHardwareAcceleration", true));
        txtIp.setText(pref.getString("ip"));
        txtData.setText(pref.getString("data"));
    }

    /**
     * This saves the same six keys that formWindowOpened reads, and nothing is stored until commit
     * is called.
     */
    private void formWindowClosed(WindowEvent evt) {
        Pref pref = new Pref(ToolsDialog.class);
        pref.put("rbtnPrinter.isSelected", rbtnPrinter.isSelected());
        pref.put("rbtnIp.isSelected", rbtnIp.isSelected());
        pref.put("cbPrinters", cbPrinters.getSelectedItem());
        pref.put("isHardwareAcceleration", chckHardwareAcceleration.isSelected());
        pref.put("ip", txtIp.getText());
        pref.put("data", txtData.getText());
        pref.commit();
    }

    /**
     * The dialog is modal, so setVisible blocks until it is closed, and the settings are saved by
     * then.
     */
    public void showDialog(Component component) {
        setLocationRelativeTo(component);
        setVisible(true);
    }

    /**
     * Returns null when the selected option has blank input. The DebuggerSocket is returned only
     * when neither radio button is selected.
     */
    private PrinterSocket printer() throws Exception {
        if (rbtnPrinter.isSelected()) {
            String driver = Convert.toString(cbPrinters.getSelectedItem());
            if(Util.isBlank(driver)) {
                return null;
            } 
            // The checkbox state is passed straight into noCups on the driver printer.
            return new MDriverPrinter(driver).noCups(chckHardwareAcceleration.isSelected());
        } else if (rbtnIp.isSelected()) {
            String ip = txtIp.getText();
            if(Util.isBlank(ip)) {
                return null;
            } 
            return new EthernetPrinter(ip);
        } else {
            return new DebuggerSocket();
        }
    }
    
    
    /**
     * Success needs no action here because setFileZpl fills the text area itself; errors are shown
     * relative to the parent window.
     */
    private void setFileAsync(final File file) {
        Log.d("ToolsDialog.setFileAsync('%s')", file);
        new Promise(sender -> {
            setFile(file);
            sender.resolve(null);
        }).then(result -> {
        }, error -> {
            SwingUtil.showError(getParent(), error);
        });
    }
    
    public void setFile(File file) throws Exception {
        Log.d("ToolsDialog.setFile('%s')", file);
        // Lower-casing lets any casing of "zip" unpack, and every other extension is read as plain
        // text.
        String ext = Archivo.ext(file).toLowerCase();
        switch (ext) {
            case "zip":
                setFileZip(file);
                break;
            default:
                setFileZpl(file);
                break;
        }
    }

    public void setFileZip(File zip) throws Exception {
        Log.d("ToolsDialog.setFileZip('%s')", zip);
        // If no text file comes out of the archive, the text area is left unchanged.
        File txt = Archivo.descomprimeYObtenTxt(zip);
        if (txt != null) {
            setFileZpl(txt);
        }
    }

    public void setFileZpl(File zpl) throws Exception {
        Log.d("ToolsDialog.setFileZpl('%s')", zpl);
        // The file is read where this method runs, and setText is queued with invokeLater so the
        // text area is updated on the event dispatch thread.
        String data = Archivo.read(zpl);
        SwingUtilities.invokeLater(() -> txtData.setText(data));
    }

    
    
    
    

    // Variables declaration - do not modify
    private JButton btnSendToPrinter;
    private ButtonGroup buttonGroup1;
    private JPanel buttonPanel;
    /**
     * Declared as a raw JComboBox, so getSelectedItem returns Object and is turned into text with
     * Convert.toString in printer().
     */
    private JComboBox cbPrinters;
    private JCheckBox chckHardwareAcceleration;
    private JPanel containerPanel;
    private JPanel grindPanel;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JPanel mainPanel;
    private JRadioButton rbtnIp;
    private JRadioButton rbtnPrinter;
    private JTextArea txtData;
    private JTextField txtIp;
    // End of variables declaration
}
