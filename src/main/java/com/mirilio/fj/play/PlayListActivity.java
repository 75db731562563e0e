/*
 * Lists the songs from the local music table, marks the one currently playing, and scrolls to it.
 * Tapping a row returns that song's objectId as "songId" with RESULT_OK and closes the screen. The
 * scan button opens ScanActivity, and the list is reloaded when it returns, so that list always
 * matches the rows the adapter shows.
 */
package com.mirilio.fj.play;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.adapter.PlayListAdapter;
import com.mirilio.fj.downloadmusic.music.DownloadMusicEntry;

import java.util.ArrayList;

/**
 * 播放列表: 本地歌曲, 当前播放的标为蓝色; 选中一首后把 songId 交回播放界面
 */
public class PlayListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final int requestCode_scan = 1;

    private ListView mListView;
    private PlayListAdapter adapter;
    private ArrayList<DownloadMusicEntry> list;
    private String currentPlaySongId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_list);
        init();
        // May be null; then no row matches below, and the list stays at the top.
        currentPlaySongId = getIntent().getStringExtra("currentPlaySongId");
        mListView = (ListView) findViewById(R.id.play_listview);
        // The empty view is shown in place of the list when the table has no songs.
        mListView.setEmptyView(findViewById(R.id.play_list_empty));
        list = dbManager.getAllMusic();
        adapter = new PlayListAdapter(this, list, currentPlaySongId);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        for (int i = 0; i < list.size(); i++) {
            // The null check avoids calling equals on a missing objectId; the first match wins.
            if (list.get(i).objectId != null && list.get(i).objectId.equals(currentPlaySongId)) {
                mListView.setSelection(i);
                break;
            }
        }

        Button scan_music = (Button) findViewById(R.id.scan_music);
        scan_music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PlayListActivity.this, ScanActivity.class);
                startActivityForResult(intent, requestCode_scan);
                enterActivityAnim();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded whatever the result code, so returning from a cancelled scan simply
        // rereads the same rows.
        if (requestCode == requestCode_scan) {
            // Songs imported by ScanActivity are in the music table now.
            list = dbManager.getAllMusic();
            adapter.update(list, currentPlaySongId);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // position indexes list directly, which holds because the adapter is always given this
        // same list, including after a rescan.
        data.putExtra("songId", list.get(position).objectId);
        setResult(RESULT_OK, data);
        finish();
        // The exit animation is set after finish() so that it applies to this screen's close
        // transition.
        exitActivityAnim();
    }
}
