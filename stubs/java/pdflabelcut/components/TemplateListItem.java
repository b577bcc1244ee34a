/*
 * Stand-in for the maker's pdflabelcut library (not served by any registry): pdflabelcut.components.TemplateListItem,
 * written from the callers in src/main/java (only savePdfTemplate is used).
 */
package pdflabelcut.components;

import java.io.IOException;

import pdflabelcut.model.PdfTemplate;

public class TemplateListItem {

    public static void savePdfTemplate(PdfTemplate t) throws IOException {
        PdfTemplate.dao.save(t);
    }
}
