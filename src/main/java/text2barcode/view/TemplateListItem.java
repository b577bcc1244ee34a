/*
 * Shows one print template as a clickable 150×150 card and prints files dropped onto it with that
 * template. setModel stores the template and calls updateUI, which rebuilds every label from the
 * model before the Swing look-and-feel refresh. Hovering swaps the border and background, and
 * pressing opens TemplateDialog on the model and refreshes the main frame if the dialog is
 * confirmed. A dropped file goes through setFileAsync, which shows the main frame's progress
 * dialog and runs setFile inside a Promise. setFile unpacks zips to a text file and passes the
 * result to the main frame's watch-file service along with this card's template.
 */
package text2barcode.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import juno.concurrent.Promise;
import juno.util.Convert;
import juno.util.Util;

import text2barcode.components.DragAndDrop;
import text2barcode.model.T2bFormat;
import text2barcode.model.T2bTemplate;
import text2barcode.service.TemplateService;
import text2barcode.utils.Archivo;
import text2barcode.utils.Log;
import text2barcode.utils.SwingUtil;

@SuppressWarnings("serial")
public class TemplateListItem extends JPanel {

    /**
     * Shared static instances are used for the hover look, so the reference check in
     * setBorderIfDif and setBackgroundIfDif can tell when the look is already applied.
     */
    public static final Border BORDER_ENTERED = BorderFactory.createLineBorder(Color
            .decode("#90CAF9"), 1, true);
    public static final Color COLOR_ENTERED = Color.decode("#E3F2FD");

    /**
     * These are captured after initComponents, so the saved border is the rounded light-gray
     * LineBorder set there, not the panel's stock border.
     */
    private Border defaultBorder;
    private Color defaultBackground;
    DropTarget dropTarget;
    /**
     * Stays null until setModel is called; updateUI and formMousePressed skip their work while it
     * is null.
     */
    T2bTemplate mModel;

    /**
     * Any file dropped anywhere on the card is routed into the same print path as setFileAsync.
     */
    private final DragAndDrop arrastrarArchivo = new DragAndDrop() {
        @Override
        public void dropFile(File file) {
            setFileAsync(file);
        }
    };

    public TemplateListItem() {
        initComponents();
        // initComponents must run first, because the drop target and the saved defaults depend on
        // the panel's components and border.
        dropTarget = new DropTarget(this, arrastrarArchivo);

        defaultBorder = getBorder();
        defaultBackground = getBackground();
    }

    private void initComponents() {
        lblTitle = new JLabel();
        centerPane = new JPanel();
        lblLan = new JLabel();
        lblPath = new JLabel();
        lblFormat = new JLabel();
        lblPrinter = new JLabel();

        setBorder(new LineBorder(Color.lightGray, 1, true));
        setCursor(new Cursor(Cursor.HAND_CURSOR));
        setPreferredSize(new Dimension(150, 150));
        // All four mouse events are forwarded to private handlers, so the hover styling and the
        // press-to-edit behaviour are driven from this one listener.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                formMouseClicked(evt);
            }
            @Override
            public void mouseEntered(MouseEvent evt) {
                formMouseEntered(evt);
            }
            @Override
            public void mouseExited(MouseEvent evt) {
                formMouseExited(evt);
            }
            @Override
            public void mousePressed(MouseEvent evt) {
                formMousePressed(evt);
            }
        });
        setLayout(new BorderLayout());

        lblTitle.setFont(new Font("Lucida Grande", Font.BOLD, 14)); // NOI18N
        lblTitle.setText("title");
        lblTitle.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(lblTitle, BorderLayout.PAGE_START);

        centerPane.setOpaque(false);
        centerPane.setLayout(new BorderLayout());

        lblLan.setFont(new Font("Trebuchet MS", Font.PLAIN, 15)); // NOI18N
        // Each icon is loaded from the classpath, and a missing resource would make ImageIcon fail
        // while the card is being built.
        lblLan.setIcon(new ImageIcon(getClass().getResource("/text2barcode/img/ic_action_port_dark.png"))); // NOI18N
        lblLan.setText("9100"); // NOI18N
        lblLan.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        centerPane.add(lblLan, BorderLayout.NORTH);

        lblPath.setFont(new Font("Trebuchet MS", Font.PLAIN, 15)); // NOI18N
        lblPath.setIcon(new ImageIcon(getClass().getResource("/text2barcode/img/ic_action_folder_dark.png"))); // NOI18N
        lblPath.setText("center");
        lblPath.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        centerPane.add(lblPath, BorderLayout.CENTER);

        lblFormat.setFont(new Font("Trebuchet MS", Font.PLAIN, 15)); // NOI18N
        lblFormat.setIcon(new ImageIcon(getClass().getResource("/text2barcode/img/ic_action_label_dark.png"))); // NOI18N
        lblFormat.setText("%format%");
        lblFormat.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        centerPane.add(lblFormat, BorderLayout.PAGE_END);

        add(centerPane, BorderLayout.CENTER);

        lblPrinter.setBackground(new java.awt.Color(251, 251, 251));
        lblPrinter.setFont(new java.awt.Font("Lucida Grande", java.awt.Font.PLAIN, 13)); // NOI18N
        lblPrinter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/text2barcode/img/ic_action_print_dark.png"))); // NOI18N
        lblPrinter.setText("footer");
        lblPrinter.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        lblPrinter.setOpaque(true);
        add(lblPrinter, BorderLayout.PAGE_END);
    }

    private void formMouseClicked(MouseEvent evt) {
    }

    private void formMouseEntered(MouseEvent evt) {
        setBorderIfDif(BORDER_ENTERED);
        setBackgroundIfDif(COLOR_ENTERED);
    }

    private void formMouseExited(MouseEvent evt) {
        setBorderIfDif(defaultBorder);
        setBackgroundIfDif(defaultBackground);
    }

    /**
     * Editing starts on press, not on click, so a press that is dragged off the card still opens
     * the dialog.
     */
    private void formMousePressed(MouseEvent evt) {
        // Editar elemento
        if (mModel == null) {
            return;
        }
        MainFrame mainFrame = MainFrame.getInstance();
        TemplateDialog dialog = new TemplateDialog(mainFrame);
        dialog.edit(mModel);
        if (dialog.showDialog(mainFrame)) {
            // This refreshes the whole main frame, not just this card, because the dialog may have
            // changed several of the model's fields.
            mainFrame.updateUI();
        }
    }

    /**
     * Compares by reference, not with equals, so an equal but separate Color instance still
     * triggers setBackground.
     */
    public void setBackgroundIfDif(Color background) {
        Color thisBackground = getBackground();
        if (thisBackground == background) {
            return;
        }
        setBackground(background);
    }

    public void setBorderIfDif(Border border) {
        Border thisborder = getBorder();
        if (thisborder == border) {
            return;
        }
        setBorder(border);
    }

    public void setModel(T2bTemplate model) {
        this.mModel = model;
        updateUI();
    }

    @Override
    public void updateUI() {
        // JPanel's own constructor calls updateUI before the labels exist, so this null check also
        // keeps that early call from touching the unset labels.
        if (mModel != null) {
            lblTitle.setText(mModel.name);

            // LAN
            lblLan.setVisible(mModel.isLanShare);
            // The port text is set even when the label is hidden, so it is already correct if LAN
            // sharing is turned on later.
            lblLan.setText(Integer.toString(mModel.listenPort));

            // Mostrar ruta de datos
            StringBuilder sbc = new StringBuilder();
            // A blank path hides the label, but the pattern text below is still built and applied
            // to it.
            if (!Util.isBlank(mModel.path)) {
                sbc.append(mModel.path).append(File.separatorChar);
                lblPath.setVisible(true);
            } else {
                lblPath.setVisible(false);
            }
            // Mostrar si tiene nombre?
            if (mModel.isLookFileName) {
                sbc.append("<code><font color='gray'>*").append(mModel.lookFileName)
                        .append("*</font></code>");
            }
            // Commas in the extension list become separate wildcards. For example, path "in", name
            // filter "lbl", extensions "txt,zpl" and the delete action give "in/ *lbl* *.txt *.zpl
            // > -rm" once the markup is shown.
            sbc.append(" <code><font color='blue'>*.").append(mModel.lookFileExt.replace(",",
                    " *.")).append("</font></code>");
            sbc.append("<code><font color='gray'> > </font></code>");
            if (mModel.postProccesingFieAction == T2bTemplate.PROCCESING_FILE_DELETE) {
                sbc.append("<code><font color='red'> -rm </font></code>");
            } else if (mModel.postProccesingFieAction == T2bTemplate.PROCCESING_FILE_REMAME_FOR) {
                sbc.append("<code><font color='green'>.").append(mModel.postChangeExt).append(
                        "</font></code>");
            }

            SwingUtil.setTextHtml(lblPath, sbc.toString());

            // Si data es file, entonces mostrar el icono de file
            if (mModel.recordProcessingOpt == T2bTemplate.PROCCESING_RECORD_PASS_TROUGH) {
                lblPath.setIcon(new ImageIcon(getClass().getResource(
                        "/text2barcode/img/ic_action_folder_dark.png")));
            }
            // Si data es DB, entonces mostrar el icono de BD
            if (mModel.recordProcessingOpt == T2bTemplate.PROCCESING_RECORD_COMPACT_MODE) {
                lblPath.setIcon(new ImageIcon(getClass().getResource(
                        "/text2barcode/img/ic_action_db_dark.png")));
            }

            // Mostrar Formato?
            if (mModel.recordProcessingOpt == T2bTemplate.PROCCESING_RECORD_COMPACT_MODE) {
                lblFormat.setVisible(true);
                T2bFormat format = T2bFormat.findByUid(mModel.formatUid);
                lblFormat.setText(Convert.toString(format, mModel.formatUid));
            } else {
                lblFormat.setVisible(false);
            }

            // Impresora
            String printername = Convert.toString(mModel.printername(), "");
            lblPrinter.setText(printername);
            // The printer line is hidden whenever the name is blank, which includes when
            // printername() gives nothing.
            lblPrinter.setVisible(!Util.isBlank(printername));
        }
        // This is called after the labels are filled, so the look-and-feel refresh works with the
        // final text and visibility.
        super.updateUI();
    }



    /* Métodos relacionados con la imprcion */


    public void setFileAsync(final File file) {
        Log.d("TemplatePanel#setFileAsync(%s) model %s", file, mModel.name);
        // The progress dialog is opened before the work starts, and both the success and the error
        // branch close it.
        mostrarProgrDialog();
        // The Promise body runs setFile and then resolves with null, because the callers only need
        // to know that it finished or failed.
        new Promise(sender -> {
            setFile(file);
            sender.resolve(null);
        }).then(result -> {
            ocultarProgrDialog();
        }, error -> {
            ocultarProgrDialog();
            SwingUtil.showError(getParent(), error);
        });
    }


    public void setFile(File file) throws Exception {
        // The extension is lower-cased so that "ZIP" and "zip" both take the zip branch; every
        // other extension is treated as text.
        String ext = Archivo.ext(file).toLowerCase();
        switch (ext) {
            case "zip":
                setFileZip(file);
                break;
            default:
                setFileText(file);
                break;
        }
    }

    public void setFileZip(File zip) throws Exception {
        // If the archive gives no text file, nothing is printed and no error is raised.
        File txt = Archivo.descomprimeYObtenTxt(zip);
        if (txt != null) {
            setFileText(txt);
        }
    }

    public void setFileText(File text) throws Exception {
        print(text, mModel);
    }

    private void print(File file, T2bTemplate template) throws Exception {
        MainFrame mainFrame = MainFrame.getInstance();
        TemplateService services = mainFrame.services;
        // The extension is taken from the file actually processed, so for a zip it is the
        // extracted file's extension, not "zip".
        services.watchFiles.processFile(file, Archivo.ext(file), template);
    }

    private void mostrarProgrDialog() {
        MainFrame mainFrame = MainFrame.getInstance();
        mainFrame.mostrarProgrDialog();
    }

    private void ocultarProgrDialog() {
        MainFrame mainFrame = MainFrame.getInstance();
        mainFrame.ocultarProgrDialog();
    }

    private void log(String format) {
        MainFrame mainFrame = MainFrame.getInstance();
        mainFrame.log(format);
    }


    /* Interface gráfica */

    private JPanel centerPane;
    /**
     * These labels are created in initComponents and filled from the model in updateUI.
     */
    private JLabel lblFormat;
    private JLabel lblLan;
    private JLabel lblPath;
    private JLabel lblPrinter;
    private JLabel lblTitle;
    // End of variables declaration
}
