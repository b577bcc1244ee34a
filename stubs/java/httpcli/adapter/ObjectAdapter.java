/*
 * Stand-in for the maker's httpcli library (not served by any registry): httpcli.adapter.ObjectAdapter.
 * Written from the callers in src/main/java. Reads the public instance fields of an object, superclass
 * fields first, each class in declaration order; values are returned as they are.
 */
package httpcli.adapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ObjectAdapter {

    private final List<Field> fields = new ArrayList<>();

    private ObjectAdapter(Class<?> type) {
        if (type.getSuperclass() != null) fields.addAll(new ObjectAdapter(type.getSuperclass()).fields);
        for (Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isPublic(m) && !Modifier.isStatic(m)) fields.add(f);
        }
    }

    public static ObjectAdapter get(Class<?> type) {
        return new ObjectAdapter(type);
    }

    public Map<String, Object> toMap(Object obj) throws IllegalAccessException {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field f : fields) map.put(f.getName(), f.get(obj));
        return map;
    }
}
