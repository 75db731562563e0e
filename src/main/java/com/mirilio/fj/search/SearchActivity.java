/*
 * Searches the local scripture catalog through dbManager with the typed keyword and lists the
 * hits; tapping a hit saves it as the last read id and opens the reader for a result. The keyword
 * is kept in lastSearch so that showResult can run the same query again when the reader returns,
 * highlighting the entry whose id comes back. searchList is the adapter's backing list and is
 * refilled in place.
 */
package com.mirilio.fj.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.CategoryDetailListItemAdapter;
import com.mirilio.fj.db.entry.FjEntry;
import com.mirilio.fj.itemmanipulationexamples.SuperAwesomeCardFragment;
import com.mirilio.fj.viewpage.ContentWebViewpage;

import java.util.ArrayList;
import java.util.List;

/**
 * 经文搜索: 按名称(或作者)在本地经文目录中查找, 点击进入阅读页
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText search_text;
    private ListView mListView;
    private TextView emptyText;
    private CategoryDetailListItemAdapter adapter;
    private List<FjEntry> searchList = new ArrayList<FjEntry>();
    private String lastSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        init();
        search_text = (EditText) findViewById(R.id.search_text);
        search_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action and the button both lead to search(); other editor
                // actions return false and get their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        Button search = (Button) findViewById(R.id.search);
        search.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.search_listview);
        emptyText = (TextView) findViewById(R.id.search_empty);
        adapter = new CategoryDetailListItemAdapter(this, searchList);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search) {
            search();
        }
    }

    private void search() {
        String text = search_text.getText().toString().trim();
        // A blank or whitespace-only keyword shows a hint and keeps the previous results on
        // screen.
        if (TextUtils.isEmpty(text)) {
            showToast("请输入搜索经文关键字");
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(search_text.getWindowToken(), 0);
        }
        // lastSearch is updated only for a non-empty keyword, so a rerun always queries a real
        // term.
        lastSearch = text;
        showResult(-1);
    }

    /**
     * Runs the last search again and highlights the entry with jingId; -1 highlights no row.
     */
    private void showResult(int jingId) {
        // The list is cleared and refilled rather than replaced, because the adapter holds this
        // same list object.
        searchList.clear();
        searchList.addAll(dbManager.search(lastSearch));
        int selection = -1;
        for (int i = 0; i < searchList.size(); i++) {
            if (searchList.get(i).jingId == jingId) {
                selection = i;
                break;
            }
        }
        adapter.setselectionItem(selection);
        adapter.notifyDataSetChanged();
        // The list scrolls only when a row matched; -1 leaves the position alone.
        if (selection != -1) {
            mListView.setSelection(selection);
        }
        // The empty view is attached only here, so the empty text can appear only after a query
        // has run.
        mListView.setEmptyView(emptyText);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FjEntry entry = searchList.get(position);
        // The id is saved before the reader opens, so it is recorded even if the reader is left
        // without a result.
        preferenceUtil.setLastFjId(String.valueOf(entry.jingId));
        Intent intent = new Intent();
        intent.setClass(this, ContentWebViewpage.class);
        intent.putExtra("id", String.valueOf(entry.jingId));
        // The reader's request code is reused so that onActivityResult below recognizes its
        // return.
        startActivityForResult(intent, SuperAwesomeCardFragment.requestCode_scroll);
        enterActivityAnim();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All four checks must pass; without a previous keyword there is no query to run again.
        if (requestCode == SuperAwesomeCardFragment.requestCode_scroll && resultCode == Activity.RESULT_OK
                && data != null && !TextUtils.isEmpty(lastSearch)) {
            // Reloads so the collection mark follows the reader, and marks the entry just read.
            showResult(data.getIntExtra("id", -1));
        }
    }
}
