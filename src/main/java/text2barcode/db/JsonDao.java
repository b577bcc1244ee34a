/*
 * Keeps the models of one type cached in memory and stored as a list in a single JSON file, keyed
 * by each model's uuid. Reads go through objects(), which loads the file lazily. Each write goes
 * through writeObjects(), which saves the whole list and then marks the cache stale so the next
 * access re-reads the file. all() hands out copies, while lookups and changes work on the live
 * cached list.
 */
package text2barcode.db;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class JsonDao<T extends JsonModel> {

    public final Class<T> classOf;
    public String name;
    /**
     * Resolved once by file() from name, or set directly by setDir; changing name after that does
     * not move the path.
     */
    private File _file;

    private final List<T> objects = new ArrayList<>();
    /**
     * True means the cache must be reloaded from disk before use; it starts true so the first
     * access reads the file.
     */
    private boolean empty = true;
    public final Jsons serial = Jsons.get();

    public JsonDao(Class<T> classOf, String name) {
        this.classOf = classOf;
        this.name = name;
    }

    public JsonDao(Class<T> classOf) {
        this(classOf, Jsons.name(classOf) + ".json");
    }

    public File file() {
        if (_file == null) {
            _file = serial.file(name);
        }
        return _file;
    }

    public JsonDao<T> setDir(File dir) {
        _file = new File(dir, name);
        return this;
    }

    public boolean existFile() throws Exception {
        return file().exists();
    }

    public void writeObjects(List<T> list) throws Exception {
        serial.writeValue(file(), list);
        // Reset to true so the next read refreshes the cache from the file just written.
        empty = true;
    }

    private void readObjects() throws Exception {
        objects.clear();
        if (existFile()) {
            objects.addAll(serial.readList(file(), classOf));
        }
        // A missing file gives an empty, loaded cache rather than an error.
        empty = false;
    }

    private List<T> objects() throws Exception {
        if (empty) {
            readObjects();
        }
        return objects;
    }

    public List<T> all(boolean reload) throws Exception {
        if (empty || reload) {
            readObjects();
        }
        // A copy, so callers can change it without touching the cache.
        return new ArrayList<>(objects);
    }

    public List<T> all() throws Exception {
        // Defaults to reload=true, so every call re-reads the file.
        return all(true);
    }

    public int count() throws Exception {
        return objects().size();
    }

    public int indexOf(String uuid, List<T> list) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            // Objects.equals lets a null uuid match a model whose uuid is null; the first match
            // wins.
            if (Objects.equals(list.get(i).uuid, uuid)) {
                return i;
            }
        }
        return -1;
    }

    public T find(String uuid) throws Exception {
        final List<T> list = objects();
        final int i = indexOf(uuid, list);
        if (i == -1) {
            return null;
        }
        return list.get(i);
    }

    public T find(Function<T, Boolean> fun) throws Exception {
        final List<T> list = objects();
        for (int i = 0; i < list.size(); i++) {
            if (fun.apply(list.get(i))) {
                return list.get(i);
            }
        }
        return null;
    }

    public T firstOr(T defaultVal) throws Exception {
        final List<T> list = objects();
        return list.size() > 0 ? list.get(0) : defaultVal;
    }

    public T first() throws Exception {
        return firstOr(null);
    }

    public T firstOrFail() throws Exception {
        final T r = firstOr(null);
        if (r == null) {
            throw new Exception("Not fount");
        }
        return r;
    }

    /**
     * A new uuid is appended and an existing one replaces its entry in place; either way the whole
     * list is rewritten.
     */
    public int save(T model) throws Exception {// 1 added, 2 updated
        final List<T> list = objects();
        final int i = indexOf(model.uuid, list);
        if (i == -1) {
            list.add(model);
            writeObjects(list);
            return 1;
        }
        list.set(i, model);
        writeObjects(list);
        return 2;
    }

    public void save(Iterable<T> model) throws Exception {
        // Each element is saved and written on its own, so n models cause n file writes, each
        // followed by a re-read on the next save.
        for (T t : model) {
            save(t);
        }
    }

    public boolean delete(String uuid) throws Exception {
        final List<T> list = objects();
        final int i = indexOf(uuid, list);
        // Nothing is written when the uuid is absent.
        if (i == -1) {
            return false;
        }
        list.remove(i);
        writeObjects(list);
        return true;
    }

    public boolean delete(T model) throws Exception {
        return delete(model.uuid);
    }

    public boolean deleteAll() throws Exception {
        final List<T> list = objects();
        // An already empty store is not rewritten and reports false.
        if (list.isEmpty()) {
            return false;
        }
        list.clear();
        writeObjects(list);
        return true;
    }

}
