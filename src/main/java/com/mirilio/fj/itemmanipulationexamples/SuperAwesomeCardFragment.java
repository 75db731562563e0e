/*
 * Shows the entries of one category, read from the local database, in a list inside a pager tab,
 * and opens an entry's content page when a row is tapped. newInstance stores the tab position and
 * category name as arguments, onCreate reads them, and onActivityCreated loads the first list.
 * When the content page returns an entry id, the list is rebuilt and scrolled to that entry. The
 * hosting activity must implement OnTitleRefreshListener, and refreshTab uses it to report a title
 * that includes the entry count.
 */
package com.mirilio.fj.itemmanipulationexamples;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.CategoryDetailListItemAdapter;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.viewpage.ContentWebViewpage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SuperAwesomeCardFragment extends Fragment implements AdapterView.OnItemClickListener{

	private final static String ARG_POSITION = "position";
	private final static String ARG_CURRENTCATEGORYNAME = "currentCategoryName";
	/**
	 * Request code for the content page; onActivityResult only reacts to results carrying this
	 * code.
	 */
	public static final int requestCode_scroll = 1;
	
	public Context mContext;
    private String currentCategoryName;
  //listView的配置
	private ListView mListView;
    private CategoryDetailListItemAdapter adapter;
    
    /**
     * Maps a category name to its tab title; refreshListData fills it, and only when the loaded
     * list is non-empty.
     */
    private Map<String, String> titleList = new HashMap<String, String>();
    private int position;
    
    private OnTitleRefreshListener onTitleRefreshListener;
    private ArrayList<FjEntry> list;
    public View mMainView;
  //db
 	public DBManager dbManager;
	
    /**
     * Arguments are used instead of constructor parameters so they are still there when the
     * fragment is recreated; onCreate reads both back.
     */
    public static SuperAwesomeCardFragment newInstance(int position,String categoryName) {
		SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        b.putString(ARG_CURRENTCATEGORYNAME, categoryName);
        f.setArguments(b);
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database manager and the application context come from the application object, so
		// they outlive this fragment's activity.
		dbManager = ((FApplication) getActivity().getApplication()).dbManager;
		currentCategoryName = getArguments().getString(ARG_CURRENTCATEGORYNAME);
		position =  getArguments().getInt(ARG_POSITION);
		mContext = getActivity().getApplicationContext();
		 // Fails early with a clear message if the host activity cannot receive title updates.
		 try {
			 onTitleRefreshListener = (OnTitleRefreshListener) getActivity();
		    } catch (ClassCastException e) {
		        throw new ClassCastException(getActivity().toString()
		                + " must implement OnTitleRefreshListener");
		    }
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.pager_tabstrip_listitem, container, false);
		mListView  = (ListView)mMainView.findViewById(R.id.activity_mylist_listview);

    	mListView.setOnItemClickListener(this);
		return mMainView;
		
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mListView exists; -1 means no row is selected.
        refreshListData(-1);
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Records the tapped entry as the last one viewed before the content page opens.
		FApplication.getInstance().preferenceUtil.setLastFjId(String.valueOf(list.get(position).jingId));
		Intent intent = new Intent();
		intent.setClass(mContext, ContentWebViewpage.class);
		intent.putExtra("id", String.valueOf(list.get(position).jingId));
		startToContentView(intent);
	}
	
	/**
	 * Reports the title only for a tab that has an entry in titleList; otherwise it sends an empty
	 * string. For example, category "A" with 12 entries gives "A( 共12 篇)". The count is read again
	 * from the current list, not from the stored title.
	 */
	public void refreshTab(String tabTitle){
		if (!TextUtils.isEmpty(tabTitle)){
			String title = titleList.get(tabTitle);
			if (!TextUtils.isEmpty(title)){
				if (onTitleRefreshListener != null){
					onTitleRefreshListener.onRefresh(currentCategoryName+"( 共"+list.size()+" 篇)");
				}
			}else{  //default title
				if (onTitleRefreshListener != null){
					onTitleRefreshListener.onRefresh("");
				}
			}
		}
	}
	
	protected ArrayList<FjEntry> getFjListBycategoryName(String categoryName){
		return dbManager.getFjByCategoryName(categoryName);
	}
	
	public void startToContentView(Intent intent) {
		// The pending transition must be set right after the activity starts for the animation to
		// apply.
		startActivityForResult(intent,requestCode_scroll);
		enterActivityAnim();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCode_scroll && resultCode == Activity.RESULT_OK) {
			// The returned entry id is read as an int; -1 means it is absent, and then nothing is
			// refreshed.
			int jingId = data.getIntExtra("id", -1);
			if (jingId != -1){
				int position = getPositionByid(jingId);
				if (position != -1){
					refreshListData(position);
				}
			}
		}
	}
	
	/**
	 * Reloads from the database and puts a new adapter in place on every call, so the rows shown
	 * always match the current database. A selection of 3 highlights the fourth row and scrolls to
	 * it; -1 leaves the selection alone.
	 */
	private void refreshListData(int selection){
		list = getFjListBycategoryName(currentCategoryName);
   		adapter = new CategoryDetailListItemAdapter(mContext,list);
   		mListView.setAdapter(adapter);
   		if (list != null && list.size() > 0 &&!TextUtils.isEmpty(currentCategoryName)){
   			titleList.put(currentCategoryName, currentCategoryName+"( 共"+list.size()+" 篇)");
   		}
   		if (selection != -1){
   			adapter.setselectionItem(selection);
   			mListView.setSelection(selection);
   		}
   		adapter.notifyDataSetChanged();
	}
	/**
	 * Linear scan that returns the index of the first entry with that id, or -1 if there is none
	 * or no list is loaded yet.
	 */
	public int getPositionByid(int jingId){
		int position = -1;
		if(list != null){
			for(int i =0;i<list.size();i++){
				if(list.get(i).jingId == jingId){
					position = i;
					break;
				}
			}
		}
		return position;
	}
	
	/**
	 * 进入页面动画 +++
	 */
	public void enterActivityAnim() {
		getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
	}

	/**
	 * 退出页面动画---
	 */
	public void exitActivityAnim() {
		getActivity().overridePendingTransition(R.anim.umeng_fb_slide_in_from_left, R.anim.umeng_fb_slide_out_from_right);
	}
	
	public interface OnTitleRefreshListener{
		void onRefresh(String title);
	}
	
	public void setTitleRefreshListener(OnTitleRefreshListener listener){
		this.onTitleRefreshListener = listener;
	}
}
