// Stand-in for the Bmob SDK's CountListener (callback of the in-process Bmob replacement).
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class CountListener {
    public abstract void done(Integer count, BmobException e);
}
