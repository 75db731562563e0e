// Stand-in for Hyphenate IM's EMGroupManager: there are no chat groups here.
package com.hyphenate.chat;

public class EMGroupManager {

    /**
     * Loads nothing, unlike Hyphenate's, which reads saved groups.
     */
    public void loadAllGroups() {
        // 没有本地群组数据可加载
    }
}
