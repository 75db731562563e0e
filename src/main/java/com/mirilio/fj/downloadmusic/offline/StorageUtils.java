/*
 * Static helpers for external storage: two identical mounted-state checks, creation of the music
 * folder and a human-readable size string.
 */
package com.mirilio.fj.downloadmusic.offline;

import android.os.Environment;

import com.mirilio.fj.utils.Constant;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class StorageUtils {

	/**
	 * 判断SD卡是否可以写入
	 */
	public static boolean isSdCardWrittenable() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断SD卡是否可用
	 */
	public static boolean isSDCardPresent() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 如果音乐文件夹不存在就创建一个
	 */
	public static void mkdir() throws IOException {
		File sdcardDir = new File(Constant.MUSIC_PATH);
		// mkdir creates only the last folder of Constant.MUSIC_PATH, and its result is ignored.
		if (!sdcardDir.exists() || !sdcardDir.isDirectory()) {
			sdcardDir.mkdir();
		}
	}

	/**
	 * 根据大小Byte参数返回大小（传入的整型）
	 */
	public static String size(long size) {
		String strSize = null;
		// Example: 1572864 gives 1.5MB; 1536 gives 1KB because the KB branch uses integer
		// division; 500 gives 500B.
		if (size / (1024 * 1024) > 0) {
			float tmpSize = size / (float) (1024 * 1024);
			DecimalFormat df = new DecimalFormat("#.##");
			strSize = df.format(tmpSize) + "MB";
		} else if (size / 1024 > 0) {
			strSize = (size / (1024)) + "KB";
		} else
			strSize = size + "B";
		return strSize;
	}

}
