// Stand-in for the Bmob SDK's BmobPointer: a reference to a row by objectId.
package cn.bmob.v3.datatype;

import java.io.Serializable;

import cn.bmob.v3.BmobObject;

public class BmobPointer implements Serializable {
    private final String objectId;

    public BmobPointer(BmobObject object) {
        objectId = object.getObjectId();
    }

    public String getObjectId() {
        return objectId;
    }
}
