/*
 * Song record that Android can pass between components as a Parcel. All nine string fields are
 * flattened in one fixed order.
 */
package com.mirilio.fj.downloadmusic.music;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadMusicEntry implements Parcelable {
	
	public String objectId;	 
	public String firstTitle;
	public String descript;
	public String musicFileName;
	public String zipUrl;
	public String lrcFileName;
	public String lrcUrl;
	public String downloadCount;
	public String musicTime;
	
	/**
	 * Empty constructor for building an entry field by field.
	 */
	public DownloadMusicEntry() {}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field in
	 * one place but not the other shifts every later value.
	 */
	public DownloadMusicEntry(Parcel in) {  
        objectId = in.readString();
        firstTitle = in.readString();
        descript = in.readString();
        musicFileName = in.readString();
        zipUrl = in.readString();
        lrcFileName = in.readString();
        lrcUrl = in.readString();
        downloadCount = in.readString();
        musicTime = in.readString();
    }
	
	/**
	 * Lets the platform rebuild single entries and arrays of entries from a Parcel.
	 */
	public static final Parcelable.Creator<DownloadMusicEntry> CREATOR = new Parcelable.Creator<DownloadMusicEntry>() {
        
		@Override  
        public DownloadMusicEntry createFromParcel(Parcel p) {  
            return new DownloadMusicEntry(p);  
        }  
        
		@Override  
        public DownloadMusicEntry[] newArray(int size) {  
            return new DownloadMusicEntry[size];  
        }
    };


	@Override
	public int describeContents() {
		// Zero because the entry holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(objectId);
		parcel.writeString(firstTitle);
		parcel.writeString(descript);
		parcel.writeString(musicFileName);
		parcel.writeString(zipUrl);
		parcel.writeString(lrcFileName);
		parcel.writeString(lrcUrl);
		parcel.writeString(downloadCount);
		parcel.writeString(musicTime);
		
	}
}
