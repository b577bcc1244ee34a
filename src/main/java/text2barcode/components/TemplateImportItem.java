/*
 * Wraps a template of one of two types for display in a list with its file extension, and saves it
 * through the store for its type. Extensions and classes map both ways, and saving dispatches on
 * the runtime type.
 */
package text2barcode.components;

import java.io.File;

import pdflabelcut.components.TemplateListItem;
import pdflabelcut.model.PdfTemplate;

import text2barcode.lib.Lang;
import text2barcode.model.T2bTemplate;
import text2barcode.utils.Archivo;
import text2barcode.utils.KeyGen;
import text2barcode.utils.Log;

public class TemplateImportItem {

    /**
     * Taken from the object at construction, so a null template throws there.
     */
    public final Class<?> classOf;
    public final Object template;

    public TemplateImportItem(Object template) {
        this.classOf = template.getClass();
        this.template = template;
    }

    @Override
    public String toString() {
        // For a T2bTemplate this shows its text followed by a bold "ttb"; any other class shows
        // "null".
        return "<html>" + template.toString() + " <b>" + classToExt(classOf) + "</b></html>";
    }

    public static Class<?> extToClass(File archivo) {
        // Lowercased first, so "A.TTB" maps to T2bTemplate; any other extension throws.
        final String ext = Archivo.ext(archivo).toLowerCase();
        switch (ext) {
            case "ttb":
                return T2bTemplate.class;
            case "pdl":
                return PdfTemplate.class;
        }
        throw new RuntimeException("Invalid " + ext + " extension");
    }

    public static String classToExt(Class<?> classOf) {
        if (classOf == T2bTemplate.class) {
            return "ttb";
        }
        if (classOf == PdfTemplate.class) {
            return "pdl";
        }
        return null;
    }

    public void save() throws Exception {
        saveTemplate(template);
    }

    /**
     * Objects of any other type are ignored without error.
     */
    public static void saveTemplate(Object template) throws Exception {
        if (template instanceof T2bTemplate) {
            saveT2bTemplate((T2bTemplate) template);
        } else if (template instanceof PdfTemplate) {
            TemplateListItem.savePdfTemplate((PdfTemplate) template);
        }
    }

    public static void saveT2bTemplate(T2bTemplate t2bTemplate) throws Exception {
        // If the path rewrite throws, the original path is kept.
        try {
            File path = Archivo.refactorUserPath(t2bTemplate.path, true);
            t2bTemplate.path = path.toString();
        } catch (Exception e) {
            // no hacer nada!
        }
        // When canTry is false, saving stops once three or more templates are stored.
        if (!KeyGen.get().canTry()) {
            if (T2bTemplate.dao.count() >= 3) {
                throw new Exception(Lang.get("lbl_your_license_is_a_trial_license"));
            }
        }
        T2bTemplate.dao.save(t2bTemplate);
        Log.d("TemplateListItem.saveTemplate %s", t2bTemplate.uuid);
    }
}
