// Stand-in for the Bmob SDK's BmobQuery: filters and orders the rows of the in-memory tables (BmobStore).
package cn.bmob.v3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

public class BmobQuery<T> {
    /**
     * Only equal, not-equal and contains conditions exist here; the SDK also offers others, such
     * as greater-than and contained-in.
     */
    final List<Object[]> where = new ArrayList<>();   // {key, "eq"|"ne"|"contains", value}
    final List<BmobQuery<T>> ands = new ArrayList<>();
    String order;
    String include = "";
    int limit = 10;   // SDK 默认每页10条, 最多500条
    int skip;

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        where.add(new Object[]{key, "eq", value});
        return this;
    }

    public BmobQuery<T> addWhereNotEqualTo(String key, Object value) {
        where.add(new Object[]{key, "ne", value});
        return this;
    }

    public BmobQuery<T> addWhereContains(String key, String value) {
        where.add(new Object[]{key, "contains", value});
        return this;
    }

    public BmobQuery<T> and(List<BmobQuery<T>> queries) {
        ands.addAll(queries);
        return this;
    }

    public BmobQuery<T> order(String order) {
        this.order = order;
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = Math.min(limit, 500);
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public BmobQuery<T> include(String include) {
        this.include = include == null ? "" : include;
        return this;
    }

    /**
     * Reads the in-memory tables synchronously and only posts the result. The SDK sends the query
     * to the Bmob cloud over the network.
     */
    public void findObjects(final FindListener<T> listener) {
        List<T> found = null;
        BmobException error = null;
        Class<T> type = BmobStore.typeOf(listener);
        if (type == null) {
            error = new BmobException(9015, "unknown table of the query");
        } else {
            synchronized (BmobStore.class) {
                List<Map<String, Object>> rows = BmobStore.rows(type, this);
                found = new ArrayList<>();
                for (int i = Math.max(skip, 0); i < rows.size() && found.size() < limit; i++) {
                    found.add(BmobStore.fill(type, rows.get(i), include));
                }
            }
        }
        final List<T> list = found;
        final BmobException e = error;
        BmobStore.post(() -> listener.done(list, e));
    }

    public void getObject(String objectId, final QueryListener<T> listener) {
        T found = null;
        BmobException error = null;
        Class<T> type = BmobStore.typeOf(listener);
        synchronized (BmobStore.class) {
            Map<String, Object> row = type == null || objectId == null ? null
                    : BmobStore.table(BmobStore.tableOf(type)).get(objectId);
            if (row == null) {
                error = new BmobException(101, "object not found for " + objectId + ".");
            } else {
                found = BmobStore.fill(type, row, include);
            }
        }
        final T object = found;
        final BmobException e = error;
        BmobStore.post(() -> listener.done(object, e));
    }

    public void count(Class<T> type, final CountListener listener) {
        final int n;
        synchronized (BmobStore.class) {
            n = BmobStore.rows(type, this).size();
        }
        BmobStore.post(() -> listener.done(n, null));
    }
}
