/*
 * Marks invalid Swing components with a red line border and an error tooltip. It remembers each
 * component's original border and tooltip so that clear can restore them all at once. setError
 * also moves focus to the component and shows the message in an error Toast. notIsEmail trims a
 * text component and flags it through setError when the text fails the email pattern.
 */
package text2barcode.components;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class ErrorProvider {

    private static final Border BORDER_ERROR = BorderFactory.createLineBorder(Color.RED);

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    public static class BorderPart {
        Border border;
        String oldToolTipText;

        public BorderPart(Border border, String oldToolTipText) {
            this.border = border;
            this.oldToolTipText = oldToolTipText;
        }
    }

    /**
     * Holds the look from before the first setError, keyed by component.
     */
    private final Map<JComponent, BorderPart> controls = new HashMap<>();


    public int size() {
        return controls.size();
    }

    public void clear() {
        for (Map.Entry<JComponent, BorderPart> entry : controls.entrySet()) {
            JComponent control = entry.getKey();
            BorderPart part = entry.getValue();

            control.setBorder(part.border);
            control.setToolTipText(part.oldToolTipText);
        }

        // Restoring runs before forgetting, so after clear size returns 0 and getError returns
        // null for every component.
        controls.clear();
    }

    public String getError(JComponent control) {
        BorderPart part = controls.get(control);

        if (part == null) {
            return null;
        }

        // This is the current tooltip, which is the last error set unless the tooltip was changed
        // since.
        return control.getToolTipText();
    }

    public void setError(JComponent control, String error) {
        if (control == null) {
            return;
        }

        Border oldBorder = control.getBorder();
        String oldToolTipText = control.getToolTipText();

        control.setBorder(BORDER_ERROR);
        control.setToolTipText(error);


        // Only the first call saves the originals; a second setError on a flagged component keeps
        // them rather than saving the red border.
        if (!controls.containsKey(control)) {
            controls.put(control, new BorderPart(oldBorder, oldToolTipText));
        }

        control.requestFocus();
        log(control);
    }

    public boolean notIsEmail(JTextComponent txt, String error) {
        txt.setText(txt.getText().trim());

        if (!EMAIL_PATTERN.matcher(txt.getText()).matches()) {
            setError(txt, error);
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Mostrar el error del componente en un Toast durante 3 segundos.
     */
    static void log(JComponent c) {
        // Reads the tooltip that setError has just set, so the toast shows the error text.
        Toast t = Toast.makeToast(c, c.getToolTipText(), Toast.LENGTH_SHORT, Toast.Style.ERROR);
        t.show();
    }
}
