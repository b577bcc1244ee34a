/*
 * Stand-in for the maker's pdflabelcut library (not served by any registry): the dao behind PdfTemplate.dao,
 * written from the callers in src/main/java. Templates live in ~/PdfLabelCut/templates.json (a JSON array),
 * read on each call.
 */
package pdflabelcut.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class PdfTemplateDao {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public File file() {
        return new File(new File(System.getProperty("user.home"), "PdfLabelCut"), "templates.json");
    }

    public synchronized List<PdfTemplate> all() throws IOException {
        File f = file();
        if (!f.isFile() || f.length() == 0) {
            return new ArrayList<>();
        }
        List<PdfTemplate> list = MAPPER.readValue(f, new TypeReference<List<PdfTemplate>>() { });
        return list == null ? new ArrayList<PdfTemplate>() : list;
    }

    /** The template with this uid, or null when there is none. */
    public PdfTemplate find(String uid) throws IOException {
        if (uid == null) {
            return null;
        }
        for (PdfTemplate t : all()) {
            if (uid.equals(t.uid)) {
                return t;
            }
        }
        return null;
    }

    /** Adds the template, or replaces the one with the same uid; gives it a uid when it has none. */
    public synchronized void save(PdfTemplate t) throws IOException {
        if (t.uid == null || t.uid.trim().isEmpty()) {
            t.uid = UUID.randomUUID().toString();
        }
        List<PdfTemplate> list = all();
        boolean replaced = false;
        for (int i = 0; i < list.size(); i++) {
            if (t.uid.equals(list.get(i).uid)) {
                list.set(i, t);
                replaced = true;
            }
        }
        if (!replaced) {
            list.add(t);
        }
        File f = file();
        f.getParentFile().mkdirs();
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(f, list);
    }
}
