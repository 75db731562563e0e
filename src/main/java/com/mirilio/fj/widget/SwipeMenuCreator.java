package com.mirilio.fj.widget;

/**
 * 菜单创建者
 */
public interface SwipeMenuCreator {
    /**
     * 创建菜单
     * @param menu 要填充的菜单
     */
	public void create(SwipeMenu menu);
}
