package com.mirilio.fj.widget;

/**
 * 侧滑菜单,由 SwipeMenuCreator.create 填充(当前没有调用方使用其成员)
 */
public class SwipeMenu {
}
