// Stand-in for the Bmob SDK's UpdateListener (callback of the in-process Bmob replacement).
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class UpdateListener {
    public abstract void done(BmobException e);
}
