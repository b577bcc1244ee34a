package text2barcode.components;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;

/**
 * Default renderer of every JList of the application (installed by SwingUtil):
 * a JLabel with the value's text and some padding.
 */
public class LabelListCell extends DefaultListCellRenderer implements UIResource {

    private static final EmptyBorder PADDING = new EmptyBorder(4, 6, 4, 6);

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setBorder(PADDING);
        return this;
    }

}
