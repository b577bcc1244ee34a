/*
 * Static Swing helpers used across the application: global look-and-feel setup, file and directory
 * choosers, conversions between collections and Swing list or combo models, a shared
 * cut/copy/paste popup for text fields, table-to-clipboard export, text and error dialogs, and
 * window focusing. init is the intended entry point: it sets the tooltip timing and then installs
 * FlatIntelliJLaf along with a custom default list renderer. The other methods hold no state of
 * their own; they work on whatever components or models the caller passes in.
 */
package text2barcode.utils;

import com.formdev.flatlaf.FlatIntelliJLaf;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

import juno.util.Util;

import org.apache.commons.lang3.SystemUtils;

import text2barcode.components.LabelListCell;

public class SwingUtil {

    static public void init() {
        // Dismiss delay is in milliseconds, so a tooltip stays visible for 8 seconds.
        ToolTipManager.sharedInstance().setDismissDelay(8_000);
        // Installs FlatIntelliJLaf and registers LabelListCell as the renderer for every JList.
        setLookAndFeel();
    }

    static public void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(new FlatIntelliJLaf());

            // set custom cell renderer to all JList in application
            UIDefaults uiDefaults = UIManager.getDefaults();
            // This has to come after UIManager.setLookAndFeel, because installing a look and feel
            // replaces the defaults table that this entry is stored in.
            uiDefaults.put("List.cellRenderer", new LabelListCell());

        } catch (Exception e) {
            // A failure is only printed, and the application keeps whatever look and feel was
            // active before.
            System.out.println("An Exception occured: " + e);
        }
    }

    /**
     * Any failure is ignored, so the current look and feel stays in place.
     */
    static public void setLookAndFeel(LookAndFeel lookAndFeel) {
        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception ex) {
        }
    }

    /**
     * Takes a look-and-feel class name; a name that cannot be loaded or used is ignored without
     * error.
     */
    static public void setLookAndFeel(String lookAndFeel) {
        try {
            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception ex) {
        }
    }

    /**
     * Looks Nimbus up by display name among the installed look and feels; if none is called
     * "Nimbus", nothing changes and no error is logged.
     */
    static public void setLookAndFeelNimbus() {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    return;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(SwingUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds a chooser whose UI delegate comes from the system look and feel while the rest of the
     * application keeps its own. JFileChooser calls updateUI from its constructor and on every
     * look-and-feel change, so the override runs on each of those.
     */
    static public JFileChooser newSysChooser(String currentDirectoryPath) {
        JFileChooser chooser = new JFileChooser(currentDirectoryPath) {
            @Override
            public void updateUI() {
                // build the chooser UI with the system look and feel, then restore the current one
                LookAndFeel old;
                old = UIManager.getLookAndFeel();
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Throwable ex) {
                    // If the switch fails, old becomes null, which skips both the background tweak
                    // and the restore below.
                    old = null;
                }
                super.updateUI();
                if (old != null) {
                    // The colour is read before restoring, so it is the system look and feel's
                    // label background and matches the system-styled chooser.
                    Color color = UIManager.getColor("Label.background");
                    setBackground(color);
                    setOpaque(true);
                    // Resolves to SwingUtil.setLookAndFeel(LookAndFeel), which silently ignores
                    // failures.
                    setLookAndFeel(old);
                }
            }
        };
        // Both chooser factories use the same 650x450 preferred size.
        chooser.setPreferredSize(new Dimension(650, 450));
        return chooser;
    }

    static public JFileChooser newChooser(String currentDirectoryPath) {
        JFileChooser chooser = new JFileChooser(currentDirectoryPath);
        chooser.setPreferredSize(new Dimension(650, 450));
        return chooser;
    }

    /**
     * Lets the user pick a directory and returns it, or null on cancel. macOS uses the native AWT
     * FileDialog; every other OS uses a directories-only JFileChooser. The path argument sets the
     * initial selection.
     */
    static public File chooserDirectory(Dialog parent, String path) {
        if (SystemUtils.IS_OS_MAC) {
            // AWT FileDialog selects directories when this property is set
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            FileDialog dialog = new FileDialog(parent, "Choose destination", FileDialog.LOAD);
            dialog.setFile(path);
            dialog.setVisible(true);
            String name = dialog.getFile();
            String dir = dialog.getDirectory();
            // FileDialog reports a cancel by returning null for the file and the directory.
            if (name != null && dir != null) {
                return new File(dialog.getDirectory(), dialog.getFile());
            }
            return null;
        }
        JFileChooser chooser = newChooser(path);        
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Choose destination");
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            if (dir == null) {
                return null;
            }
            // A selection whose absolute path is blank is treated the same as a cancel.
            if (dir.getAbsolutePath().trim().length() == 0) {
                return null;
            }
            return dir;
        }
        return null;
    }

    /**
     * Returns the approved file, or null when the dialog is cancelled or closed.
     */
    static public File chooserFile(Dialog parent, String path) {
        JFileChooser chooser = newChooser(path);
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }
    
    /**
     * Copies the elements in iteration order into a new model; an empty collection gives an empty
     * model.
     */
    static public <T> DefaultListModel<T> listModelOf(Collection<T> list) {
        DefaultListModel<T> listModel = new DefaultListModel<>();
        for (T item : list) {
            listModel.addElement(item);
        }
        return listModel;
    }

    /**
     * Called with no arguments, this returns an empty model.
     */
    static public <T> DefaultListModel<T> listModelOf(T... array) {
        DefaultListModel<T> listModel = new DefaultListModel<>();
        for (T item : array) {
            listModel.addElement(item);
        }
        return listModel;
    }

    /**
     * Depth-first recursion that gives the component and all of its descendants the same enabled
     * state.
     */
    static public void enable(Component container, boolean enable) {
        container.setEnabled(enable);
        Component[] components = ((Container) container).getComponents();
        for (Component component : components) {
            enable(component, enable);
        }
    }

    /**
     * Appends to the existing model contents without clearing them, keeping the collection's
     * iteration order.
     */
    static public <V> void fill(Collection<V> from, DefaultComboBoxModel to) {
        for (V v : from) {
            to.addElement(v);
        }
    }

    static public <V> void fill(Collection<V> from, DefaultListModel to) {
        for (V v : from) {
            to.addElement(v);
        }
    }

    /**
     * Appends the model's elements to the list in index order, from 0 up to getSize() minus 1.
     */
    static public <V> void fill(DefaultComboBoxModel<V> from, List<V> to) {
        for (int i = 0; i < from.getSize(); ++i) {
            V v = from.getElementAt(i);
            to.add(v);
        }
    }

    static public <V> void fill(DefaultListModel<V> from, List<V> to) {
        for (int i = 0; i < from.getSize(); ++i) {
            V v = from.getElementAt(i);
            to.add(v);
        }
    }

    /**
     * Takes a raw model, so the elements are cast to V without a check; the list is presized to
     * the model's size.
     */
    static public <V> List<V> asList(DefaultComboBoxModel dlm) {
        List<V> list = new ArrayList<>(dlm.getSize());
        fill(dlm, list);
        return list;
    }

    static public <V> List<V> asList(DefaultListModel dlm) {
        List<V> list = new ArrayList<>(dlm.getSize());
        fill(dlm, list);
        return list;
    }

    /**
     * Each direct child must be an instance of clazz, otherwise the store into the typed array
     * throws ArrayStoreException. Nested children are not included.
     */
    static public <T> T[] getComponents(Container container, Class<T> clazz) {
        Component[] components = container.getComponents();
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(clazz, components.length);
        for (int i = 0; i < components.length; ++i) {
            result[i] = (T) components[i];
        }
        return result;
    }

    /**
     * Returns a dialog with a read-only-free text area that has not been shown yet; the caller
     * must call setVisible.
     */
    static public JDialog createTextDialog(String titulo, String texto) {
        return createTextDialog(titulo, texto, false);
    }

    static public JDialog createTextDialog(String titulo, String texto, boolean selectAll) {
        final JTextArea area = new JTextArea();
        area.setTabSize(2);
        area.setText(texto);
        // Caret set to 0 so the view opens scrolled to the top; selectAll runs afterwards so this
        // does not collapse the selection.
        area.setCaretPosition(0);
        if (selectAll) {
            area.selectAll();
        }
        JScrollPane jsp = new JScrollPane();
        jsp.setViewportView(area);

        // CardLayout with a single child makes the scroll pane fill the whole dialog.
        JPanel panel = new JPanel(new CardLayout());
        panel.add(jsp);

        // An ownerless, modeless dialog at a fixed 600x500 size.
        JDialog dialog = new JDialog();
        dialog.setSize(600, 500);
        dialog.setContentPane(panel);
        dialog.setTitle(titulo);
        return dialog;
    }

    /**
     * Wrapping the text in html tags makes JLabel render it as HTML. The text goes in unescaped,
     * so any markup it contains is interpreted.
     */
    static public void setTextHtml(JLabel lbl, String text) {
        lbl.setText(Util.concat("<html>", text, "</html>"));
    }

    /**
     * Shows the exception message, or the exception's canonical class name when the message is
     * empty, for example "java.lang.IllegalStateException". The dialog is modal, so Log.e runs
     * only after the user closes it.
     */
    static public void showError(Component parent, Exception e) {
        String msg = e.getMessage();
        if (Util.isEmpty(msg)) {
            JOptionPane.showMessageDialog(parent, e.getClass().getCanonicalName(), "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
        }
        Log.e(e);
    }

    static public void mostrar_mensaje(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg);
    }

    /**
     * Builds a new popup on each call. The DefaultEditorKit actions are TextActions, so each one
     * acts on whichever text component has focus, not on a fixed one. The accelerators are only
     * shown as hints in the menu.
     */
    static public JPopupMenu popupRightClick() {
        JPopupMenu menu = new JPopupMenu();
        
        Action cut = new DefaultEditorKit.CutAction();
        cut.putValue(Action.NAME, "Cut");
        cut.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control X"));
        menu.add(cut);
        
        Action copy = new DefaultEditorKit.CopyAction();
        copy.putValue(Action.NAME, "Copy");
        copy.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control C"));
        menu.add(copy);

        Action paste = new DefaultEditorKit.PasteAction();
        paste.putValue(Action.NAME, "Paste");
        paste.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control V"));
        menu.add(paste);

        Action selectAll = new SelectAll();
        menu.add(selectAll);

        return menu;
    }

    /**
     * A single popup instance is shared by all the given components; this works because its
     * actions target the focused component.
     */
    static public void rightClick(JTextComponent... texts) {
        JPopupMenu menu = popupRightClick();
        for (JTextComponent text : texts) {
            text.setComponentPopupMenu(menu);
        }
    }

    static public void copy(AbstractTableModel jTable) {
        copy(jTable, false);
    }

    /**
     * The StringSelection serves as both the clipboard contents and its ownership callback.
     */
    static public void copy(AbstractTableModel jTable, boolean header) {
        final String str = toString(jTable, header);
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection ss = new StringSelection(str);
        cb.setContents(ss, ss);
    }

    /**
     * Produces tab-separated text, with rows separated by newlines and no trailing newline. For
     * example, header columns A and B over rows (1,2) and (3,4) give "A\tB\n1\t2\n3\t4". A null
     * cell value is appended as "null".
     */
    static public String toString(AbstractTableModel jTable, boolean header) {
        StringBuilder sb = new StringBuilder();
        if (header) {
            for (int col = 0; col < jTable.getColumnCount(); col++) {
                if (col > 0) {
                    sb.append("\t");
                }
                sb.append(jTable.getColumnName(col));
            }
            sb.append("\n");
        }
        for (int row = 0; row < jTable.getRowCount(); row++) {
            if (row > 0) {
                sb.append("\n");
            }
            for (int col = 0; col < jTable.getColumnCount(); col++) {
                if (col > 0) {
                    sb.append("\t");
                }
                sb.append(jTable.getValueAt(row, col));
            }
        }
        return sb.toString();
    }

    /**
     * Commits each spinner separately, so a failure on one spinner does not stop the others; a
     * spinner that fails keeps its last valid value.
     */
    static public void commitEdit(JSpinner... spinners) {
        for (JSpinner spinner : spinners) {
            try {
                spinner.commitEdit();
            } catch (Exception e) {
                // It is not always possible to commit changes, for example, you
                // may have input in the date format and then click OK. If you
                // do not type the date correctly, an error will be reported.
            }
        }
    }

    /**
     * Shows the frame, restores it if it is minimized, and brings it to the front with focus.
     */
    static public void frameFocus(JFrame frame) {
        frame.setVisible(true);
        int state = frame.getExtendedState();
        // Clears only the ICONIFIED bit, so any maximized bits in the state are kept.
        state &= ~JFrame.ICONIFIED;
        frame.setExtendedState(state);
        // Always-on-top is switched on around toFront to raise the window above others, then
        // switched off so the frame does not stay pinned.
        frame.setAlwaysOnTop(true);
        frame.toFront();
        frame.requestFocus();
        frame.setAlwaysOnTop(false);
    }

    /**
     * Select-all action for the shared popup, bound to Ctrl+A.
     */
    static public class SelectAll extends TextAction {

        public SelectAll() {
            super("Select All");
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("control A"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // getFocusedComponent returns the focused text component, or the last one that had
            // focus, which is the field where the popup was opened.
            JTextComponent component = getFocusedComponent();
            component.selectAll();
            // Gives focus back to the text field after the menu click so the selection stays
            // visible.
            component.requestFocusInWindow();
        }
    }
}
