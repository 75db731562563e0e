/*
 * Shared result codes and storage paths. The paths are fixed once, when the interface is first
 * used, from the external storage root plus "/dayfj"; for example, IMG_PATH is that root +
 * "/dayfj/img/".
 */
package com.mirilio.fj.utils;

import android.os.Environment;

public interface Constant {

    int getData_fail = 1;
    int getData_success = 2;

    String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    String BASE_DIR = "/dayfj";
    String DATA_PATH = BASE_PATH + BASE_DIR;
    String IMG_PATH = DATA_PATH + "/img/";                //image cache dir
    String CACHE_PATH = DATA_PATH + "/cache/";
    String MUSIC_PATH = DATA_PATH + "/music/";
    
    String PHOTO_PATH = DATA_PATH +"/photo/";
}
