/*
 * Extracts a zip archive into a directory on a background thread and reports success to an
 * optional ZipState callback on the main thread. doInBackground walks every entry: it creates
 * directories, skips or overwrites existing files according to replaceAll, and copies file data
 * through one 8 KB buffer. Any IOException, or an entry that resolves outside the output
 * directory, ends the run with false.
 */
package com.mirilio.fj.download;

import android.content.Context;
import android.os.AsyncTask;

import com.mirilio.fj.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 后台解压 zip 文件到目标目录, 结束后在主线程通过 ZipState 回报是否成功.
 */
public class ZipExtractorTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "ZipExtractorTask";

    private final File mInput;
    private final File mOutput;
    private final ZipState mZipState;
    private final boolean mReplaceAll;

    public interface ZipState {
        void zipState(boolean result);
    }

    /**
     * @param replaceAll true 时覆盖已存在的文件, 否则跳过
     */
    public ZipExtractorTask(Context context, String in, String out, ZipState zipState, boolean replaceAll) {
        mInput = new File(in);
        mOutput = new File(out);
        mZipState = zipState;
        mReplaceAll = replaceAll;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ZipFile zip = null;
        try {
            // The output directory must exist or be creatable; otherwise nothing is read and the
            // result is false.
            if (!mOutput.exists() && !mOutput.mkdirs()) {
                return false;
            }
            // The trailing separator makes the prefix check exact: with root /data/out/, the path
            // /data/outside/a fails the check even though it starts with /data/out.
            String root = mOutput.getCanonicalPath() + File.separator;
            zip = new ZipFile(mInput);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buffer = new byte[8 * 1024];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(mOutput, entry.getName());
                // 不允许解压到目标目录之外
                if (!file.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Without replaceAll, an existing file is left untouched and its entry skipped.
                if (file.exists() && !mReplaceAll) {
                    continue;
                }
                File parent = file.getParentFile();
                // Parent directories are created here because an archive may list a file without a
                // separate directory entry.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "unzip failed", e);
            return false;
        } finally {
            // The archive is closed on every path, including the early false returns inside the
            // loop.
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With no callback the result is dropped.
        if (mZipState != null) {
            mZipState.zipState(result);
        }
    }
}
