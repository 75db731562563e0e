// Stand-in for the Bmob SDK's BmobObject: a row of an in-memory table (kept by BmobStore).
package cn.bmob.v3;

import java.io.Serializable;
import java.util.HashMap;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobObject implements Serializable {
    String objectId;
    String createdAt;
    transient HashMap<String, Number> increments;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    // 原子计数器, 在下一次 save/update 时生效
    public void increment(String key, Number amount) {
        if (increments == null) {
            increments = new HashMap<>();
        }
        Number old = increments.get(key);
        increments.put(key, old == null ? amount : BmobStore.add(old, amount));
    }

    /**
     * Writes to BmobStore before returning and only posts the callback. The SDK saves over the
     * network, so there the row may not exist until the callback.
     */
    public void save(final SaveListener<String> listener) {
        final BmobException e = BmobStore.write(this, null);
        final String id = e == null ? objectId : null;
        BmobStore.post(() -> listener.done(id, e));
    }

    public void update(UpdateListener listener) {
        update(objectId, listener);
    }

    public void update(String objectId, final UpdateListener listener) {
        final BmobException e = objectId == null || objectId.isEmpty()
                ? new BmobException(9006, "objectId is null") : BmobStore.write(this, objectId);
        BmobStore.post(() -> listener.done(e));
    }

    public void delete(final UpdateListener listener) {
        final BmobException e = BmobStore.delete(getClass(), objectId);
        BmobStore.post(() -> listener.done(e));
    }
}
