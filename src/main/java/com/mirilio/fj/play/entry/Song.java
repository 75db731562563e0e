/*
 * A plain holder for one locally found track: the ids, the duration, the title, the artist, the
 * file path and the folder, each with a getter and a setter and no validation or derived values.
 * The numeric fields start at 0 and the strings at null until they are set.
 */
package com.mirilio.fj.play.entry;

/**
 * 本机扫描到的歌曲(来自 MediaStore)
 */
public class Song {
    private int songId;
    private int albumId;
    private int duration;//毫秒
    private String musicName;
    private String artist;
    private String data;//文件路径
    /**
     * The folder is stored on its own and is not derived from data here, so both must be set to
     * stay consistent.
     */
    private String folder;//所在目录

    public int getSongId() {
        return songId;
    }

    public void setSongId(int songId) {
        this.songId = songId;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }
}
