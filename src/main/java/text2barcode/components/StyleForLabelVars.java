/*
 * Highlights every %...% span in a text component with a light blue background. On each insert,
 * removal or attribute change in the document, it wipes all highlights and rescans the whole text.
 * That way the highlights follow the current text. setup creates the listener and attaches it in
 * one step.
 */
package text2barcode.components;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

public class StyleForLabelVars implements DocumentListener {

    /**
     * The reluctant match runs from one percent sign to the next: "%a% and %b%" gives "%a%" and
     * "%b%", while "%%" gives nothing, since at least one character must sit between.
     */
    private static final Pattern PATTERN_VARS = Pattern.compile("%.+?%");
    private static final Color COLOR_VARS = Color.decode("#B0D0E9");

    final Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(COLOR_VARS);

    final JTextComponent textComponent;

    public StyleForLabelVars(JTextComponent textComponent) {
        this.textComponent = textComponent;
    }

    public static void setup(JTextComponent textComponent) {
        StyleForLabelVars sflv = new StyleForLabelVars(textComponent);
        // Only the document present at this moment is watched; a document set on the component
        // later gets no listener.
        textComponent.getDocument().addDocumentListener(sflv);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        update();
    }

    private void update() {
        // This clears every highlight on the component, including ones not added by this listener.
        textComponent.getHighlighter().removeAllHighlights();

        String text = textComponent.getText();
        Matcher matcher = PATTERN_VARS.matcher(text);

        while (matcher.find()) {
            String searchWord = matcher.group();
            int offset = matcher.start();
            int length = searchWord.length();

            if (offset != -1) {
                try {
                    textComponent.getHighlighter()
                            .addHighlight(offset, offset + length, painter);
                } catch (BadLocationException ble) {
                    System.out.println(ble);
                }
            }
        }
    }
}
