/*
 * Turns the pager's visibility hint into onVisible or onInvisible and keeps isVisible in step.
 * onVisible calls lazyLoad every time the fragment becomes visible, so the subclass's own checks
 * decide whether loading happens only once.
 */
package com.mirilio.fj.widget;

import android.support.v4.app.Fragment;

/**
 * 懒加载 Fragment：第一次对用户可见时才调用 lazyLoad()。
 * 子类在 onCreateView 末尾置自己的 isPrepared 并调用 lazyLoad()，
 * 在 lazyLoad() 里检查 isVisible / isFirstLoadData。
 */
public abstract class LazyFragment extends Fragment {
    /** 当前是否对用户可见 */
    protected boolean isVisible;
    /** 是否已做过第一次加载，由子类在 lazyLoad 中置 true */
    protected boolean isFirstLoadData;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    protected void onVisible() {
        lazyLoad();
    }

    protected void onInvisible() {
    }

    protected abstract void lazyLoad();
}
