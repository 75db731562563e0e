/*
 * Shows the push messages stored by DBManager as a card list and lets the user open or delete
 * them. onCreate loads every stored entry, removes those whose title starts with a digit from both
 * the list and the database, and hands the rest to GoogleCardsAdapter. A tap opens WebviewActivity
 * or MessagePageActivity depending on messageType. A long press deletes one entry, and the
 * title-bar button deletes all of them, each after a confirmation in the inherited
 * mMaterialDialog. Back returns to CategoryActivity unless the launching intent set
 * isFromChatMessage.
 */
package com.mirilio.fj.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.CategoryActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.db.DBManager;
import com.mirilio.fj.db.entry.MessageEntry;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.Iterator;
import java.util.List;

public class MessageListActivity extends BaseActivity 
										implements AdapterView.OnItemClickListener, 
										AdapterView.OnItemLongClickListener, View.OnClickListener{
	/**
	 * When true, back() only finishes this screen; otherwise back() starts CategoryActivity before
	 * finishing.
	 */
	private boolean isFromChatMessage = false;
	private DBManager dbManager;
	/**
	 * Entries loaded in onCreate. After filterNumber runs, it holds exactly what the adapter
	 * received, and its size decides whether deleteAll is shown.
	 */
	private List<MessageEntry> list;
	private String categoryName;
	private ListView mListView;
	private GoogleCardsAdapter mGoogleCardsAdapter;
	private TextView titleText;
	private ImageButton back;
	private RelativeLayout mainFrame;
	private ImageButton deleteAll;
	
	private final int refresh_message = 1;
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case refresh_message:
				
				break;
				
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		
		isFromChatMessage = getIntent().getBooleanExtra("isFromChatMessage", false);
		// dbManager must exist before filterNumber runs, because that method deletes rows through
		// it.
		dbManager = new DBManager(this);
		mListView = (ListView) findViewById(R.id.activity_mylist_listview);
		list = dbManager.getAllMessageEntries();
		// Filtering runs before addAll so that removed titles never reach the adapter.
		filterNumber();
		mGoogleCardsAdapter = new GoogleCardsAdapter(this);
		mListView.setAdapter(mGoogleCardsAdapter);
		mGoogleCardsAdapter.addAll(list);
		// The title text is replaced only for a non-empty categoryName; otherwise the layout's own
		// text stays.
		categoryName = getIntent().getStringExtra("categoryName");
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mainFrame = (RelativeLayout) findViewById(R.id.mainFrame);
		titleText = (TextView) findViewById(R.id.titleText);
		if(!TextUtils.isEmpty(categoryName)){
			titleText.setText(categoryName);
		}
		
		back = (ImageButton) findViewById(R.id.back);
		// Press feedback sets the highlight colour on ACTION_DOWN and transparent on ACTION_UP.
		// Returning false lets the event continue, so the click listener set below still fires.
		back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(
							R.color.titleBarBtnSelectColor));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(
							R.color.transparent));
				}
				return false;
			}
		});
		back.setOnClickListener(this);
		
		deleteAll = (ImageButton) findViewById(R.id.deleteAll);
		// The button is shown only when at least one entry survived filtering.
		if(list != null && list.size() >0){
			deleteAll.setVisibility(View.VISIBLE);
		} else {
			deleteAll.setVisibility(View.GONE);
		}
		// Same press feedback as the back button; returning false keeps the click reaching
		// onClick.
		deleteAll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(
							R.color.titleBarBtnSelectColor));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(getResources().getColor(
							R.color.transparent));
				}
				return false;
			}
		});
		deleteAll.setOnClickListener(this);
	}
	
	/**
	 * Removes entries whose title begins with one or more digits, both from list and from the
	 * database by messageId. matches() must cover the whole title, so the trailing .* admits any
	 * remainder: "3 new items" is removed and "Item 3" is kept. Removal goes through the iterator
	 * so the traversal stays valid while the list shrinks.
	 */
	private void filterNumber(){
		if(list != null && list.size() >0){
			Iterator<MessageEntry> it = list.iterator();
			while (it.hasNext()) {
				MessageEntry messageEntry = it.next();
				if(messageEntry.messageTitle.matches("[0-9]+.*")){
					it.remove();
					dbManager.deleteMessageById(String.valueOf(messageEntry.messageId));
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume, so the background is white each time the screen returns to
		// the foreground.
		mainFrame.setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * When not opened from a chat message, this starts CategoryActivity, finishes and plays the
	 * enter animation; otherwise it only finishes, with the exit animation.
	 */
	public void back() {
		if (!isFromChatMessage) {
			Intent intent = new Intent();
			intent.setClass(this, CategoryActivity.class);
			startActivity(intent);
			finish();
			enterActivityAnim();
		} else {
			finish();
			exitActivityAnim();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here so the system's default finish never runs and back() alone
		// decides the destination.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			back();
			break;
		case R.id.deleteAll:
			// The shared dialog is reconfigured on each use. Its negative button carries the
			// confirm label and performs the deletion, while the positive one only dismisses.
			// Touching outside is disabled, so only the buttons close it.
			mMaterialDialog.setTitle("删除提示")
			.setMessage(getResources().getString(R.string.delete_all_message_content))
			.setCanceledOnTouchOutside(false)
			.setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMaterialDialog.dismiss();
					// The adapter is cleared only when the database reports success; on failure
					// the list stays as it was, so screen and storage agree.
					boolean delete = dbManager.deleteAllMessage();
					if(delete){
						showToast(R.string.delete_message_success);
						mGoogleCardsAdapter.clear();
						mGoogleCardsAdapter.notifyDataSetChanged();
					} else {	
						showToast(R.string.delete_message_fail);
					}
				}
			})
			.setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMaterialDialog.dismiss();
				}
			}).show();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// Items are read from the adapter rather than from list, so positions match what is shown
		// after deletions.
		MessageEntry messageEntry = mGoogleCardsAdapter.getItem(position);
		// Web messages need a non-empty URL and text messages a non-empty body. Any other type, or
		// a missing field, makes the tap do nothing.
		if(Notifier.content_type_web.equals(messageEntry.messageType)){
			if (!TextUtils.isEmpty(messageEntry.messageUrl)) {
				intent.setClass(this, WebviewActivity.class);
				intent.putExtra("url", messageEntry.messageUrl);
				if (!TextUtils.isEmpty(messageEntry.messageTitle)) {
					intent.putExtra("title", messageEntry.messageTitle);
				}
				// Tells the viewer it was opened from this list, so its back action just finishes
				// and returns here.
				intent.putExtra("isComeFromMessageList" , true);
				intent.putExtra("isReward", messageEntry.messageIsReward);
				startActivity(intent);
				enterActivityAnim();
			}
		} else if(Notifier.content_type_text.equals(messageEntry.messageType)){
			if (!TextUtils.isEmpty(messageEntry.message)) {
				Intent intent1 = new Intent(this, MessagePageActivity.class);
				intent1.putExtra("message" , messageEntry.message);
				if (!TextUtils.isEmpty(messageEntry.messageTitle)) {
					intent1.putExtra("title", messageEntry.messageTitle);
				}
				intent1.putExtra("isComeFromMessageList" , true);
				startActivity(intent1);
				enterActivityAnim();
			}
		}
		
	}
	
	private class GoogleCardsAdapter extends ArrayAdapter<MessageEntry> {

		private LayoutInflater inflater;
		private Context mContext;
		
		public GoogleCardsAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Reads through the outer mGoogleCardsAdapter field, which refers to this same adapter
			// instance.
			MessageEntry messageEntry = mGoogleCardsAdapter.getItem(position);
			// Views are inflated and looked up only for a new row; recycled rows reuse the
			// ViewHolder kept in the view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.message_listview_item,
						parent, false);
				viewHolder.messageTitle = (TextView) convertView
						.findViewById(R.id.item_nick);
				viewHolder.messageTime = (TextView) convertView.findViewById(R.id.item_subTitle);
				viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
				viewHolder.collection_icon = (ImageView) convertView.findViewById(R.id.collection_icon);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.messageTitle.setText(messageEntry.messageTitle);
			viewHolder.messageTime.setText(messageEntry.messageTime);
			// Background and text colours are set on every bind, so a recycled row never carries
			// another row's styling.
			viewHolder.layout.setBackgroundResource(R.drawable.category_item_selector);
			viewHolder.messageTitle.setTextColor(mContext.getResources().getColor(R.color.black));
			viewHolder.messageTime.setTextColor(mContext.getResources().getColor(R.color.black));
			return convertView;
		}
		private class ViewHolder {
			public TextView messageTitle;
			public TextView messageTime;
			public RelativeLayout layout;
			public ImageView collection_icon;
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The position and entry are captured as final for the confirm callback. That callback
		// removes the row at this position only after the database delete succeeds.
		final MessageEntry messageEntry = mGoogleCardsAdapter.getItem(position);
		mMaterialDialog.setTitle("删除提示")
		.setMessage(getResources().getString(R.string.delete_message_content))
		.setCanceledOnTouchOutside(false)
		.setNegativeButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMaterialDialog.dismiss();
				boolean delete = dbManager.deleteMessageById(String.valueOf(messageEntry.messageId));
				if(delete){
					showToast(R.string.delete_message_success);
					mGoogleCardsAdapter.remove(position);
					mGoogleCardsAdapter.notifyDataSetChanged();
				} else {
					showToast(R.string.delete_message_fail);
				}
			}
		})
		.setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMaterialDialog.dismiss();
			}
		}).show();
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

}
