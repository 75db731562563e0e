// Stand-in for Hyphenate IM's EMChatManager: there are no conversations here.
package com.hyphenate.chat;

public class EMChatManager {

    /**
     * Loads nothing, unlike Hyphenate's, which reads saved conversations.
     */
    public void loadAllConversations() {
        // 没有本地会话数据可加载
    }
}
