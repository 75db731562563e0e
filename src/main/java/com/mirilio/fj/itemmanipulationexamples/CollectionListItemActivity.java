/*
 * Lists the scriptures the user has collected and opens the reader for a tapped one. onResume
 * reloads the list from dbManager every time, replacing both the list and the adapter, and
 * onItemClick reads the tapped entry from that same list.
 */
package com.mirilio.fj.itemmanipulationexamples;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.CategoryDetailListItemAdapter;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.viewpage.ContentWebViewpage;

import java.util.ArrayList;

/**
 * 我的收藏: 收藏过的经文, 点击进入阅读页
 */
public class CollectionListItemActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private TextView emptyText;
    private CategoryDetailListItemAdapter adapter;
    private ArrayList<FjEntry> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_list);
        init();
        mListView = (ListView) findViewById(R.id.collection_listview);
        emptyText = (TextView) findViewById(R.id.collection_empty);
        // ListView shows the empty view on its own whenever the adapter has no rows.
        mListView.setEmptyView(emptyText);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, because the reader may have removed a collection.
        refreshList();
    }

    private void refreshList() {
        // onItemClick indexes this list, so it must always be the list handed to the current
        // adapter.
        list = dbManager.getFjListByCollection();
        adapter = new CategoryDetailListItemAdapter(this, list);
        mListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FjEntry entry = list.get(position);
        // The opened scripture's id is stored as the last one read before the reader starts.
        preferenceUtil.setLastFjId(String.valueOf(entry.jingId));
        Intent intent = new Intent();
        intent.setClass(this, ContentWebViewpage.class);
        intent.putExtra("id", String.valueOf(entry.jingId));
        // Started for a result with the request code that SuperAwesomeCardFragment uses; the enter
        // animation runs after the start.
        startActivityForResult(intent, SuperAwesomeCardFragment.requestCode_scroll);
        enterActivityAnim();
    }
}
