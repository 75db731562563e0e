// Stand-in for the Hyphenate demo module's DemoDBManager: there is no chat database here.
package com.hyphenate.chatuidemo.db;

public class DemoDBManager {
    private static DemoDBManager instance;

    public static synchronized DemoDBManager getInstance() {
        if (instance == null) {
            instance = new DemoDBManager();
        }
        return instance;
    }

    public void closeDB() {
        // 没有打开的数据库
    }
}
