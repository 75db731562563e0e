// Stand-in for the Bmob cloud: the in-memory tables behind the cn.bmob.v3 replacement (a table per class).
package cn.bmob.v3;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.exception.BmobException;

public final class BmobStore {
    /**
     * Rows live only in this process's memory and are lost on reset or exit, whereas the Bmob
     * cloud keeps them on its server.
     */
    private static final Map<String, LinkedHashMap<String, Map<String, Object>>> tables = new HashMap<>();
    private static final Random random = new Random();
    private static long lastTime;
    static volatile String currentUserId;
    static volatile File filesDir;

    private BmobStore() {
    }

    public static synchronized void reset() {
        tables.clear();
        currentUserId = null;
    }

    // 回调在主线程执行, 与SDK一致
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Uploaded files go to a local folder, the system temp directory until Bmob.initialize sets
     * one, not to the cloud's file storage.
     */
    public static File filesDir() {
        File dir = filesDir != null ? filesDir : new File(System.getProperty("java.io.tmpdir"), "bmob-files");
        dir.mkdirs();
        return dir;
    }

    static String tableOf(Class<?> c) {
        return BmobUser.class.isAssignableFrom(c) ? "_User" : c.getSimpleName();
    }

    static synchronized LinkedHashMap<String, Map<String, Object>> table(String name) {
        LinkedHashMap<String, Map<String, Object>> t = tables.get(name);
        if (t == null) {
            t = new LinkedHashMap<>();
            tables.put(name, t);
        }
        return t;
    }

    // 子类声明的非静态字段, 直到 BmobObject 为止
    private static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (; c != null && c != BmobObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic() && !names.contains(f.getName())) {
                    f.setAccessible(true);
                    list.add(f);
                    names.add(f.getName());
                }
            }
        }
        return list;
    }

    private static synchronized long now() {
        long t = Math.max(System.currentTimeMillis(), lastTime + 1);
        lastTime = t;
        return t;
    }

    private static String format(Object time) {
        return time == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date((Long) time));
    }

    // 新建(objectId 为 null)或部分更新一行: 非空字段覆盖, 再加上 increment
    static synchronized BmobException write(BmobObject o, String objectId) {
        LinkedHashMap<String, Map<String, Object>> t = table(tableOf(o.getClass()));
        Map<String, Object> row;
        long time = now();
        if (objectId == null) {
            do {
                objectId = Long.toString(Math.abs(random.nextLong()), 36);
                objectId = objectId.substring(0, Math.min(10, objectId.length()));
            } while (t.containsKey(objectId));
            row = new HashMap<>();
            row.put("objectId", objectId);
            row.put("createdAt", time);
            t.put(objectId, row);
            o.objectId = objectId;
        } else if ((row = t.get(objectId)) == null) {
            return new BmobException(101, "object not found for " + objectId + ".");
        }
        try {
            for (Field f : fields(o.getClass())) {
                Object v = f.get(o);
                if (v instanceof BmobObject) {
                    String id = ((BmobObject) v).getObjectId();
                    v = id == null ? null : new BmobPointer((BmobObject) v);
                } else if (v instanceof List) {
                    v = new ArrayList<>((List<?>) v);
                }
                if (v != null) {
                    row.put(f.getName(), v);
                }
            }
            if (o.increments != null) {
                for (Map.Entry<String, Number> inc : o.increments.entrySet()) {
                    Object old = row.get(inc.getKey());
                    Number base = old instanceof Number ? (Number) old : 0;
                    if (old instanceof String) {
                        try {
                            base = Long.valueOf((String) old);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    Object sum = add(base, inc.getValue());
                    Field f = field(o.getClass(), inc.getKey());
                    row.put(inc.getKey(), coerce(sum, f != null ? f.getType() : old != null ? old.getClass() : inc.getValue().getClass()));
                }
                o.increments.clear();
            }
        } catch (IllegalAccessException e) {
            return new BmobException(9015, e.toString());
        }
        row.put("updatedAt", time);
        o.createdAt = format(row.get("createdAt"));
        return null;
    }

    static synchronized BmobException delete(Class<?> c, String objectId) {
        if (objectId == null || objectId.isEmpty()) {
            return new BmobException(9006, "objectId is null");
        }
        return table(tableOf(c)).remove(objectId) == null
                ? new BmobException(101, "object not found for " + objectId + ".") : null;
    }

    private static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    static Number add(Number a, Number b) {
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return a.doubleValue() + b.doubleValue();
        }
        return a.longValue() + b.longValue();
    }

    private static Object coerce(Object v, Class<?> type) {
        if (!(v instanceof Number)) {
            return v;
        }
        Number n = (Number) v;
        if (type == Integer.class || type == int.class) return n.intValue();
        if (type == Long.class || type == long.class) return n.longValue();
        if (type == Double.class || type == double.class) return n.doubleValue();
        if (type == Float.class || type == float.class) return n.floatValue();
        if (type == Short.class || type == short.class) return n.shortValue();
        if (type == String.class) return n instanceof Double ? String.valueOf(n) : String.valueOf(n.longValue());
        return v;
    }

    // 从存储的行生成一个新对象; include 为 "a,b.c" 形式, 未 include 的指针只带 objectId
    static <T> T fill(Class<T> c, Map<String, Object> row, String include) {
        try {
            Constructor<T> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            T o = constructor.newInstance();
            BmobObject b = (BmobObject) o;
            b.objectId = (String) row.get("objectId");
            b.createdAt = format(row.get("createdAt"));
            for (Field f : fields(c)) {
                Object v = row.get(f.getName());
                if (v == null || f.getName().equals("password")) {
                    continue;
                }
                if (v instanceof BmobPointer) {
                    if (!BmobObject.class.isAssignableFrom(f.getType())) {
                        continue;
                    }
                    String id = ((BmobPointer) v).getObjectId();
                    StringBuilder sub = new StringBuilder();
                    boolean included = false;
                    for (String path : include.split(",")) {
                        path = path.trim();
                        if (path.equals(f.getName()) || path.startsWith(f.getName() + ".")) {
                            included = true;
                            if (path.length() > f.getName().length()) {
                                sub.append(path.substring(f.getName().length() + 1)).append(',');
                            }
                        }
                    }
                    Map<String, Object> ref = included ? table(tableOf(f.getType())).get(id) : null;
                    if (ref != null) {
                        v = fill(f.getType(), ref, sub.toString());
                    } else {
                        BmobObject p = (BmobObject) fill(f.getType(), Collections.<String, Object>emptyMap(), "");
                        p.objectId = id;
                        v = p;
                    }
                } else if (v instanceof List) {
                    v = new ArrayList<>((List<?>) v);
                } else {
                    v = coerce(v, f.getType());
                }
                try {
                    f.set(o, v);
                } catch (IllegalArgumentException ignored) {
                    // 类型不符的列不填
                }
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // 监听器的泛型参数, 即要查询/返回的类
    @SuppressWarnings("unchecked")
    static <T> Class<T> typeOf(Object listener) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType) {
                Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (a instanceof ParameterizedType) {
                    a = ((ParameterizedType) a).getRawType();
                }
                return a instanceof Class ? (Class<T>) a : null;
            }
        }
        return null;
    }

    static synchronized <T> T user(Object listener, Class<?> fallback) {
        Class<T> c = typeOf(listener);
        @SuppressWarnings("unchecked")
        Class<T> type = c != null ? c : (Class<T>) fallback;
        return fill(type, table("_User").get(currentUserId), "");
    }

    static synchronized Map<String, Object> userRow(String key, String value) {
        for (Map<String, Object> row : table("_User").values()) {
            if (value.equals(row.get(key))) {
                return row;
            }
        }
        return null;
    }

    // 查询: 过滤并排序 (不分页)
    static synchronized List<Map<String, Object>> rows(Class<?> c, BmobQuery<?> q) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : table(tableOf(c)).values()) {
            if (matches(row, q)) {
                list.add(row);
            }
        }
        if (q.order != null) {
            final String[] keys = q.order.split(",");
            Collections.sort(list, (a, b) -> {
                for (String key : keys) {
                    key = key.trim();
                    boolean desc = key.startsWith("-");
                    key = desc ? key.substring(1) : key;
                    int r = compare(value(a.get(key)), value(b.get(key)));
                    if (r != 0) {
                        return desc ? -r : r;
                    }
                }
                return 0;
            });
        }
        return list;
    }

    private static boolean matches(Map<String, Object> row, BmobQuery<?> q) {
        for (Object[] w : q.where) {
            Object v = value(row.get((String) w[0]));
            Object x = value(w[2]);
            boolean equal = v != null && x != null && (v instanceof Number && x instanceof Number
                    ? ((Number) v).doubleValue() == ((Number) x).doubleValue() : v.equals(x));
            if ("eq".equals(w[1]) && !equal || "ne".equals(w[1]) && equal
                    || "contains".equals(w[1]) && !(v instanceof String && x != null && ((String) v).contains(x.toString()))) {
                return false;
            }
        }
        for (BmobQuery<?> sub : q.ands) {
            if (!matches(row, sub)) {
                return false;
            }
        }
        return true;
    }

    // 指针按 objectId 比较
    private static Object value(Object v) {
        if (v instanceof BmobObject) return ((BmobObject) v).getObjectId();
        if (v instanceof BmobPointer) return ((BmobPointer) v).getObjectId();
        return v;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
