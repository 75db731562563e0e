// Stand-in for the Bmob SDK's BmobFile: "uploading" copies the file into a local folder; its URL is the copy's
// plain absolute path, which the app's file checks and Glide both load.
package cn.bmob.v3.datatype;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobStore;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UploadBatchListener;
import cn.bmob.v3.listener.UploadFileListener;

public class BmobFile implements Serializable {
    private String filename;
    private String group;
    private String url;
    private File localFile;

    public BmobFile(File file) {
        localFile = file;
        filename = file == null ? null : file.getName();
    }

    public BmobFile(String filename, String group, String url) {
        this.filename = filename;
        this.group = group;
        this.url = url;
    }

    public String getFileUrl() {
        return url;
    }

    public String getFilename() {
        return filename;
    }

    public void uploadblock(final UploadFileListener listener) {
        final BmobException e = store();
        BmobStore.post(() -> {
            if (e == null) {
                // Progress jumps straight to 100, since nothing is sent in steps.
                listener.onProgress(100);
            }
            listener.done(e);
        });
    }

    public static void uploadBatch(String[] paths, final UploadBatchListener listener) {
        List<BmobFile> files = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        final int total = paths.length;
        for (int i = 0; i < total; i++) {
            BmobFile file = new BmobFile(new File(paths[i]));
            final BmobException e = file.store();
            if (e != null) {
                BmobStore.post(() -> listener.onError(e.getErrorCode(), e.getMessage()));
                return;
            }
            files.add(file);
            urls.add(file.url);
            final int index = i + 1;
            final List<BmobFile> doneFiles = new ArrayList<>(files);
            final List<String> doneUrls = new ArrayList<>(urls);
            BmobStore.post(() -> {
                listener.onProgress(index, 100, total, index * 100 / total);
                listener.onSuccess(doneFiles, doneUrls);
            });
        }
    }

    // 复制到本地"服务器"目录
    private BmobException store() {
        if (localFile == null || !localFile.isFile()) {
            return new BmobException(9008, "BmobFile File does not exist.");
        }
        try {
            // Uploading is only a copy into the store's local files folder, unlike the Bmob SDK,
            // which sends the file to its cloud and gets a web URL back.
            File copy = File.createTempFile("bmob", "_" + filename, BmobStore.filesDir());
            InputStream in = new FileInputStream(localFile);
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            url = copy.getAbsolutePath();
            return null;
        } catch (IOException e) {
            return new BmobException(9003, "upload file error");
        }
    }
}
