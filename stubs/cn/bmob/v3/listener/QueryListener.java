// Stand-in for the Bmob SDK's QueryListener (callback of the in-process Bmob replacement).
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    public abstract void done(T result, BmobException e);
}
