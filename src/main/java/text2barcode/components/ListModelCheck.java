/*
 * List model that is also its own cell renderer, drawing each element as a check box whose state
 * lives in a map keyed by element rather than by row. setup wires a JList to it: single selection,
 * this renderer, a mouse listener in place of the existing ones that toggles the clicked row, then
 * this model. Every check change fires a contents-changed event so the list repaints.
 */
package text2barcode.components;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class ListModelCheck<T> extends DefaultListModel<T> implements ListCellRenderer {

    private static final EmptyBorder EMPTY_BORDER = new EmptyBorder(6, 6, 6, 6);
    /**
     * One check box is reused for every cell; each render call reconfigures it fully before
     * returning it.
     */
    final JCheckBox checkBox = new JCheckBox();

    /**
     * Keyed through equals and hashCode, so equal elements share one state. Removing an element
     * from the model does not remove its entry.
     */
    final Map<T, Boolean> checks = new HashMap<>();

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        checkBox.setBorder(EMPTY_BORDER);
        checkBox.setComponentOrientation(list.getComponentOrientation());

        checkBox.setFont(list.getFont());
        checkBox.setBackground(list.getBackground());
        checkBox.setForeground(list.getForeground());
        checkBox.setSelected(isCheck(index));
        checkBox.setEnabled(list.isEnabled());
        checkBox.setText(value == null ? "" : value.toString());
        return checkBox;
    }

    public boolean isCheck(int rowIndex) {
        T e = get(rowIndex);
        // Elements never set count as unchecked.
        return checks.getOrDefault(e, false);
    }

    public void setCheck(int rowIndex, boolean check) {
        T e = get(rowIndex);
        checks.put(e, check);

        // notificar el cambio
        fireContentsChanged(this, rowIndex, rowIndex);
    }

    public void clearChecks() {
        checks.clear();
        // notificar el cambio
        fireContentsChanged(this, 0, getSize());
    }

    /**
     * Each row fires its own change event, so n rows give n events.
     */
    public void checkAll(boolean check) {
        for (int row = 0; row < getSize(); row++) {
            setCheck(row, check);
        }
    }

    /**
     * Order follows the map's iteration order, not row order; entries set back to false stay in
     * the map and are skipped.
     */
    public List<T> getObjectsSelected() {
        List<T> result = new ArrayList<>();

        for (Map.Entry<T, Boolean> entry : checks.entrySet()) {
            T row = entry.getKey();
            if (entry.getValue()) {
                result.add(row);
            }
        }

        return result;
    }

    public void setup(JList<T> listView) {
        listView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listView.setCellRenderer(this);

        // Clears every mouse listener on the list, not only one added by an earlier setup, so
        // calling setup again never stacks toggle handlers.
        removeAllMouseListener(listView);

        listView.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                int index = listView.locationToIndex(event.getPoint());
                // lista vacía o debajo de la última fila: no hay fila bajo el cursor
                if (index < 0 || !listView.getCellBounds(index, index).contains(event.getPoint())) {
                    return;
                }
                // Toggles only the clicked row, for example an unchecked row 2 becomes checked and
                // just row 2 is repainted.
                setCheck(index, !isCheck(index));
            }
        });

        listView.setModel(this);
    }

    private static void removeAllMouseListener(Component component) {
        for (MouseListener ml : component.getMouseListeners()) {
            component.removeMouseListener(ml);
        }
    }
}
