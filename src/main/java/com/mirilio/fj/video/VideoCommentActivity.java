/*
 * Shows the comments posted under one video, lets the user post a new comment, like a comment or
 * delete their own, and works against a Bmob backend. Every network call runs in a background
 * thread or a Bmob callback and reports back through mHandler, so list and dialog changes happen
 * on the main thread. Loading is paged by 20: checkData queries with a skip equal to the rows the
 * adapter already holds, parse stores the page in the list field, and the handler appends it. A
 * successful post starts a full refresh, and backClick hands the number of posts made here back to
 * the caller.
 */
package com.mirilio.fj.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.bumptech.glide.Glide;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.FApplication;
import com.mirilio.fj.R;
import com.mirilio.fj.bowen.BoWenCommentActivity;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CircleImageView;
import com.mirilio.fj.widget.pullrefresh.XListView;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.hyphenate.easeui.utils.EaseUserUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoCommentActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {
	private XListView mListView;
	private VideoListEntry videoListEntry;
	private VideoCommentAdapter commentAdapter;
	private List<VideoComment> list;
	/**
	 * Codes for the handler's what field. The list-result message uses the literal 1 and carries 4
	 * for success, 3 for an empty page and 2 for failure in arg1, so none of these codes may be 1.
	 */
	private final int uploadComment = 20;
	private final int uploadComment_success = 21;
	private final int uploadComment_fail = 22;
	private final int startCheckCommentData = 23;
	private final int deleteCommentSuc = 24;
	private final int deleteCommentFail = 25;
	private EditText commentEdit;
	private RelativeLayout mainFrame;
	private Animation animation;
	private SpecialUser specialUser;
	private TextView sendComment;
	/**
	 * Counts comments saved successfully while this screen is open; backClick returns it only when
	 * it is above zero.
	 */
	private int sendCommentCount = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_comment);

		initBack();
		// The entry's object id is later used as a query pointer and its title is copied into new
		// comments, so checkData and sendComment both rely on this extra being present.
		videoListEntry = (VideoListEntry) getIntent().getSerializableExtra("listVideoEntry");
		mListView = (XListView) findViewById(R.id.activity_mylist_listview);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		commentAdapter = new VideoCommentAdapter();
		mListView.setAdapter(commentAdapter);
		list = new ArrayList<VideoComment>();
		commentAdapter.addAll(list);
		mainFrame = (RelativeLayout) findViewById(R.id.mainFrame);
		commentEdit = (EditText) findViewById(R.id.commentEdit);
		// Read once here, so the isShow choice in sendComment and the delete-button check in
		// getView both use the user who was logged in when the screen opened.
		specialUser = getCurrentUser(this);
		if (specialUser == null) {
			commentEdit.setHint(R.string.login_liuyan);
		}
		sendComment = (TextView) findViewById(R.id.sendComment);
		sendComment.setOnClickListener(this);
		animation = AnimationUtils.loadAnimation(this, R.anim.confession_click);
		// The first load is not started directly: after 300 ms the handler asks the list view to
		// refresh.
		Message message = mHandler.obtainMessage(startCheckCommentData);
		mHandler.sendMessageDelayed(message, 300);
	}

	private void initBack() {
		back = (ImageButton) findViewById(R.id.back);
		if (back != null) {
			// Returning false leaves the event unconsumed, so the click listener below still fires
			// after the pressed colour is drawn.
			back.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.setBackgroundColor(getResources().getColor(R.color.titleBarBtnSelectColor));
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.setBackgroundColor(getResources().getColor(R.color.transparent));
					}
					return false;
				}
			});
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					backClick();
				}
			});
		}
	}

	/**
	 * Builds the comment from the edit text and posts it without touching the list; the reload
	 * comes from the uploadComment_success case in the handler.
	 */
	private void sendComment() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				VideoComment videoComment = new VideoComment();
				videoComment.setCommentContent(commentEdit.getText().toString());
				videoComment.setSpecialUser(getCurrentUser(VideoCommentActivity.this));
				videoComment.setVideoListEntry(videoListEntry);
				videoComment.setArticleTitle(videoListEntry.getTitle());
				videoComment.setLikeCount(0);
				// Logged-in users without a blacklisted word get isShow "1" when the stored upload
				// authority is empty or "1". Blacklisted text gets "0" and posts by logged-out
				// users get "2". checkData only fetches "1", so the other rows are saved but never
				// listed here.
				if (specialUser != null) {
					if (!Utils.isContainBlackList(VideoCommentActivity.this, commentEdit.getText().toString())) {
						if (TextUtils.isEmpty(preferenceUtil.getUploadAuthority()) ||
								preferenceUtil.getUploadAuthority().equals("1")) {
							videoComment.setIsShow("1");// 显示
						}
					} else {
						videoComment.setIsShow("0");// 内容中存在敏感词
					}
				} else {
					videoComment.setIsShow("2");// 未登录就发布不显示
				}
				// The result is sent as a message and is not handled here, because the handler has
				// to close the loading dialog and clear the edit text on the main thread.
				videoComment.save(new SaveListener<String>() {
					@Override
					public void done(String s, BmobException e) {
						if (e == null) {
							Message message = mHandler.obtainMessage(uploadComment_success);
							mHandler.sendMessage(message);
						} else {
							Message message = mHandler.obtainMessage(uploadComment_fail);
							mHandler.sendMessage(message);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * direction is -1 for a refresh and -2 for loading more; it is only passed through to parse.
	 * Without a network connection the failure result is reported at once and no thread is
	 * started.
	 */
	private void checkData(final int direction) {
		if (!Utils.isNetConnected(this)) {
			Toast.makeText(this, "请检查网络!", Toast.LENGTH_LONG).show();
			sendCheckDataMessage(2); // 请求失败
		} else {
			new Thread(new Runnable() {
				public void run() {
					BmobQuery<VideoComment> bmobQuery = new BmobQuery<VideoComment>();
					bmobQuery.setLimit(20);
					bmobQuery.order("-createdAt");
					VideoListEntry entry = new VideoListEntry();
					entry.setObjectId(videoListEntry.getObjectId());
					BmobQuery<VideoComment> isShowQuery = new BmobQuery<>();
					// Two sub-queries joined with and: only visible rows, and only rows whose
					// videoListEntry pointer matches this video. A bare entry carrying just the
					// object id is enough to build the pointer.
					isShowQuery.addWhereEqualTo("isShow", "1");
					BmobQuery<VideoComment> videoListEntryQuery = new BmobQuery<>();
					videoListEntryQuery.addWhereEqualTo("videoListEntry", new BmobPointer(entry));
					List<BmobQuery<VideoComment>> queries = new ArrayList<>();
					queries.add(isShowQuery);
					queries.add(videoListEntryQuery);
					bmobQuery.and(queries);
					// Fetches the author object with each comment so getView can read its nick,
					// username and head icon without another request.
					bmobQuery.include("specialUser");
					// Paging by adapter size: after one full page of 20 a load-more skips 20 and
					// asks for rows 21 to 40, newest first. A refresh clears the adapter in
					// onRefresh beforehand, so its skip is 0.
					bmobQuery.setSkip(commentAdapter.getCount());
					bmobQuery.findObjects(new FindListener<VideoComment>() {
						@Override
						public void done(List<VideoComment> list, BmobException e) {
							if (e == null) {
								parse(list, direction);
							} else {
								sendCheckDataMessage(2);
							}
						}
					});
				}
			}).start();
		}
	}

	private void parse(List<VideoComment> comments, int direction) {
		if (comments == null) {
			sendCheckDataMessage(2); // 请求失败
		} else {
			// An empty page is reported as "no more", even on a refresh, and load-more is switched
			// off.
			if (comments.size() == 0) {
				sendCheckDataMessage(3); // 没有更多
			} else {
				// The adapter is cleared again on a refresh in case rows were added between
				// onRefresh and this callback.
				if (direction == -1) { // 刷新
					commentAdapter.clear();
				}
				// The field is replaced, not appended to. The handler adds this page to the
				// adapter, so the adapter, not list, holds the whole history.
				list = new ArrayList<>();
				for (VideoComment comment : comments) {
					list.add(comment);
				}
				sendCheckDataMessage(4); // 请求成功
			}
		}
	}

	// 发送消息通知结果
	private void sendCheckDataMessage(int arg) {
		Message message = mHandler.obtainMessage(1);
		message.arg1 = arg;
		mHandler.sendMessage(message);
	}

	/**
	 * All UI updates go through here: the results of loading, posting and deleting, and the
	 * delayed start of a refresh.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case startCheckCommentData:
					mListView.refresh();
					break;
				case 1: // 列表数据请求结果
					if (msg.arg1 == 4) { // 请求成功
						// A full page of 20 suggests more rows may exist, so load-more is enabled;
						// a shorter page, such as 7 rows, turns it off.
						if (list.size() >= 20) {
							mListView.setPullLoadEnable(true);
						} else {
							mListView.setPullLoadEnable(false);
						}
						mListView.requestLayout();
						commentAdapter.addAll(list);
					} else if (msg.arg1 == 3) {// 请求没有更多
						showToast(R.string.request_no_more);
						mListView.setPullLoadEnable(false);
					} else if (msg.arg1 == 2) {// 请求失败
						showToast(R.string.request_fail);
					}
					// Runs for every result code so the refresh or load-more indicator always
					// stops.
					onLoad();
					break;
				case uploadComment: // 发送评论，重复点击
					// Taps that come too quickly after the previous one are dropped without
					// feedback, so the same comment is not posted twice.
					if (!Utils.isFastDoubleClick()) {
						if (Utils.isNetConnected(VideoCommentActivity.this)) {
							showLoading(getResources().getString(R.string.comment_sending));
							sendComment();
						} else {
							showToast(R.string.disNetwork);
						}
					}
					break;
				case uploadComment_success:
					closeLoading();
					showToast(R.string.comment_success);
					// An app-wide counter that onClick compares with
					// BoWenCommentActivity.liuyanMaxCount, so posts made here count toward the
					// same limit.
					FApplication.liuyanCount++;
					sendCommentCount++;
					commentEdit.setText("");
					// Reloads from the first page after 300 ms so the new comment can appear at
					// the top of the list.
					Message message = mHandler.obtainMessage(startCheckCommentData);
					mHandler.sendMessageDelayed(message, 300);
					break;
				case uploadComment_fail:
					closeLoading();
					showToast(R.string.comment_fail);
					break;
				case deleteCommentSuc:
					closeLoading();
					showToast(getResources().getString(R.string.deleteLiuyanSuc));
					// arg1 holds the adapter position captured when the row was bound.
					commentAdapter.remove(msg.arg1);
					break;
				case deleteCommentFail:
					closeLoading();
					showToast(getResources().getString(R.string.deleteLiuyanFail));
					break;
			}
		}
	};

	public class VideoCommentAdapter extends ArrayAdapter<VideoComment> {
		private LayoutInflater inflater;

		public VideoCommentAdapter() {
			inflater = LayoutInflater.from(VideoCommentActivity.this);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reads from commentAdapter, which is the same instance, because the activity creates
			// only one adapter.
			final VideoComment videoComment = commentAdapter.getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.post_content_item, parent, false);
				holder.userName = (TextView) convertView.findViewById(R.id.userName);
				holder.createdDate = (TextView) convertView.findViewById(R.id.createdDate);
				holder.likeCount = (TextView) convertView.findViewById(R.id.likeCount);
				holder.tv_content = (TextView) convertView.findViewById(R.id.pc_tv_content);
				holder.delete = (TextView) convertView.findViewById(R.id.delete);
				holder.confessionLayout = (LinearLayout) convertView.findViewById(R.id.confessionLayout);
				holder.userHeader = (CircleImageView) convertView.findViewById(R.id.userHeader);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Comments without an author show the anonymous name and the default avatar, and never
			// a delete button.
			SpecialUser specialUser = videoComment.getSpecialUser();
			if (specialUser != null) {
				String nick = specialUser.getNick();
				if (TextUtils.isEmpty(nick)) {
					holder.userName.setText(EaseUserUtils.getUserShotName(specialUser.getUsername()));
				} else {
					holder.userName.setText(nick);
				}

				// Glide.clear is needed on recycled rows so an earlier row's pending head-icon
				// load cannot overwrite the default image.
				if (!TextUtils.isEmpty(specialUser.getHeadIconUrl())) {
					Glide.with(VideoCommentActivity.this)
							.load(specialUser.getHeadIconUrl())
							.placeholder(R.drawable.user_default_header)
							.error(R.drawable.user_default_header)
							.into(holder.userHeader);
				} else {
					Glide.clear(holder.userHeader);
					holder.userHeader.setImageResource(R.drawable.user_default_header);
				}
				// 显示删除按钮
				if (VideoCommentActivity.this.specialUser != null
						&& VideoCommentActivity.this.specialUser.getUsername().equals(specialUser.getUsername())) {
					holder.delete.setVisibility(View.VISIBLE);
				} else {
					holder.delete.setVisibility(View.GONE);
				}
			} else {
				holder.delete.setVisibility(View.GONE);
				holder.userName.setText(getResources().getString(R.string.niming));
				Glide.clear(holder.userHeader);
				holder.userHeader.setImageResource(R.drawable.user_default_header);
			}

			// Rows without a createdAt show Utils.formatTime() instead.
			if (TextUtils.isEmpty(videoComment.getCreatedAt())) {
				holder.createdDate.setText(Utils.formatTime());
			} else {
				holder.createdDate.setText(videoComment.getCreatedAt());
			}
			if (videoComment.getLikeCount() == null) {
				holder.likeCount.setText(String.valueOf(0));
			} else {
				holder.likeCount.setText(String.valueOf(videoComment.getLikeCount()));
			}
			holder.tv_content.setText(videoComment.getCommentContent());
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					delete(position, videoComment);
				}
			});

			final ViewHolder finalHolder = holder;
			holder.confessionLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// FApplication.confessionLike holds the ids of liked comments for the whole
					// app, so a second tap only shows a toast.
					if (FApplication.confessionLike.contains(videoComment.getObjectId())) {
						showToast(getResources().getString(R.string.no_repeat_operation));
					} else {
						finalHolder.confessionLayout.startAnimation(animation);
						// The count is raised on screen first, from the text getView wrote (always
						// a number), before the server confirms. For example, "4" becomes "5".
						int likeCount = Integer.valueOf(finalHolder.likeCount.getText().toString()) + 1;
						finalHolder.likeCount.setText(String.valueOf(likeCount));
						FApplication.confessionLike.add(videoComment.getObjectId());
						uploadLikeCount(videoComment.getObjectId());
					}
				}
			});

			return convertView;
		}

		/**
		 * Nothing happens for a null comment. The deletion itself runs only from the dialog button
		 * set through setNegativeButton.
		 */
		public void delete(final int position, final VideoComment videoComment) {
			if (videoComment != null) {
				mMaterialDialog.setTitle("删除提示")
						.setMessage("确定删除当前留言？")
						.setCanceledOnTouchOutside(false)
						.setNegativeButton(getResources().getString(R.string.confirm),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
										showLoading(getResources().getString(R.string.deleteLiuyanIng));
										// A new object that carries only the object id is enough
										// to target the stored row for deletion.
										VideoComment toDelete = new VideoComment();
										toDelete.setObjectId(videoComment.getObjectId());
										toDelete.delete(new UpdateListener() {
											@Override
											public void done(BmobException e) {
												if (e == null) {
													Message message = mHandler.obtainMessage(deleteCommentSuc);
													message.arg1 = position;
													mHandler.sendMessage(message);
												} else {
													Message message = mHandler.obtainMessage(deleteCommentFail);
													mHandler.sendMessage(message);
												}
											}
										});
									}
								})
						.setPositiveButton(getResources().getString(R.string.cancel),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								}).show();
			}
		}

		// 点赞数量加1
		public void uploadLikeCount(final String commentId) {
			// Sends a server-side increment of likeCount for the given id rather than writing the
			// locally shown number.
			VideoComment comment = new VideoComment();
			comment.increment("likeCount", 1);
			comment.update(commentId, new UpdateListener() {
				@Override
				public void done(BmobException e) {
					if (e != null) {
						// Not stored: the like is undone, so the row shows the stored count again.
						FApplication.confessionLike.remove(commentId);
						notifyDataSetChanged();
					}
				}
			});
		}

		private final class ViewHolder {
			public CircleImageView userHeader;
			public TextView userName;
			public TextView createdDate;
			public TextView likeCount;
			public TextView tv_content;
			public TextView delete;
			public LinearLayout confessionLayout;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets the main frame's background to white each time the screen resumes.
		mainFrame.setBackgroundColor(getResources().getColor(R.color.white));
	}

	/**
	 * Empties the visible list and disables load-more before querying, which makes the next
	 * query's skip 0.
	 */
	public void onRefresh() {
		if (Utils.isNetConnected(this)) {
			commentAdapter.clear();
			commentAdapter.notifyDataSetChanged();
			mListView.setPullLoadEnable(false);
			checkData(-1); // -1刷新
		} else {
			onLoad();
			showToast(R.string.Network_error);
		}
	}

	/**
	 * Adds the next page; its skip comes from the current adapter size.
	 */
	public void onLoadMore() {
		if (Utils.isNetConnected(this)) {
			checkData(-2); // -2加载
		} else {
			onLoad();
			showToast(R.string.Network_error);
		}
	}

	// 任务完毕，回到初始状态
	private void onLoad() {
		// Stops both indicators, whichever of the two was running.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.sendComment:
				// The shared per-app post limit is checked before the empty-text check, so once it
				// is reached nothing can be sent.
				if (FApplication.liuyanCount >= BoWenCommentActivity.liuyanMaxCount){
					showToast(getResources().getString(R.string.liuyanMaxtCount));
					return;
				}
				if (TextUtils.isEmpty(commentEdit.getText().toString())) {
					showToast("请填写评论!");
				} else {
					Message message = mHandler.obtainMessage(uploadComment);
					mHandler.sendMessage(message);
				}
				break;
		}
	}

	@Override
	public void backClick() {
		// Finishes without setting a result when nothing was posted; otherwise RESULT_OK carries
		// the count under "sendCommentCount".
		if (sendCommentCount > 0) {
			Intent intent = new Intent();
			intent.putExtra("sendCommentCount", sendCommentCount);
			setResult(RESULT_OK, intent);
		}
		finish();
		exitActivityAnim();
	}
}
