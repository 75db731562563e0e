// Stand-in for the Bmob SDK's entry point: the in-process replacement needs only a folder for uploaded files.
package cn.bmob.v3;

import android.content.Context;

import java.io.File;

public class Bmob {
    /**
     * Ignores appKey; the real SDK uses it to connect the app to its cloud data.
     */
    public static void initialize(Context context, String appKey) {
        File dir = context.getFilesDir();
        if (dir != null) {
            BmobStore.filesDir = new File(dir, "bmob-files");
        }
    }
}
