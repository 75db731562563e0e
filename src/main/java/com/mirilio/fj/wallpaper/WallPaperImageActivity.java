/*
 * Shows one wallpaper passed in the intent as a zoomable image and lets the user set it as the
 * device wallpaper. Glide loads the thumbnail URL as a bitmap and keeps it in currentBitmap, and
 * only that bitmap can be applied. Pressing the button leads to isCanSetWallpaper, after a
 * confirmation dialog when the coin is 0. isCanSetWallpaper compares the item's coin with the
 * inherited gdCoin and either sets the wallpaper for free, asks to spend, or opens the donation
 * picker. setWallpaper applies the bitmap, calls payGdCoin, increments the item's set count and
 * always finishes the activity. initgdCoin runs on every resume.
 */
package com.mirilio.fj.wallpaper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UpdateListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;

import java.io.IOException;

import uk.co.senab.photoview.PhotoView;

public class WallPaperImageActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	private Button setWallPaper;
	private PhotoView photoView;
	private MyWallpaper myWallpaper;
	private String imageUrl;
	private Bitmap currentBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper_image);
		init();
		myWallpaper = (MyWallpaper) getIntent().getSerializableExtra(
				"myWallpaper");
		// A missing thumbnail yields a null URL, which the empty check below treats like an empty
		// one: toast, then close.
		imageUrl = myWallpaper.getImageThumbnai() != null
				? myWallpaper.getImageThumbnai().getFileUrl() : null;
		if (TextUtils.isEmpty(imageUrl)) {
			showToast("\u56fe\u7247\u4e0b\u8f7d\u5931\u8d25!");
			finish();
		} else {
			setWallPaper = (Button) findViewById(R.id.setWallPaper);
			setWallPaper.setOnClickListener(this);
			photoView = (PhotoView) findViewById(R.id.iv_photo);
			photoView.setOnClickListener(this);
			// Loading into a SimpleTarget keeps the decoded bitmap for WallpaperManager.
			// currentBitmap stays null until this callback runs, so tapping the button earlier
			// only shows the download-failed toast.
			Glide.with(this).load(imageUrl).asBitmap()
					.placeholder(R.drawable.umeng_comm_not_found)
					.error(R.drawable.umeng_comm_not_found)
					.into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap resource,
								GlideAnimation<? super Bitmap> glideAnimation) {
							currentBitmap = resource;
							photoView.setImageBitmap(resource);
						}
					});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initgdCoin();
	}

	/**
	 * Shown when gdCoin is below the cost needGd; its confirm button opens the donation picker,
	 * handled by itemsOnClick.
	 */
	private void showGetGongde(final int needGd) {
		mMaterialDialog
				.setTitle("\u60a8\u5f53\u524d\u529f\u5fb7\u503c:" + gdCoin)
				.setMessage(
						getResources().getString(R.string.wallpaper_pay_unless_tip,needGd))
				.setCanceledOnTouchOutside(false)
				.setNegativeButton(
						getResources().getString(R.string.confirm),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
								showDonationSelect(
										findViewById(R.id.baseLayout),
										itemsOnClick);
							}
						})
				.setPositiveButton(
						getResources().getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
							}
						}).show();
	}

	/**
	 * Shown when gdCoin covers the cost; confirming passes dgInt to setWallpaper, which calls
	 * payGdCoin only after the bitmap has been applied.
	 */
	private void showSpendGongde(final int dgInt) {
		mMaterialDialog
				.setTitle("\u60a8\u5f53\u524d\u529f\u5fb7\u503c:" + gdCoin)
				.setMessage(
						getResources().getString(
								R.string.wallpaper_pay_tip, dgInt))
				.setCanceledOnTouchOutside(false)
				.setNegativeButton(
						getResources().getString(R.string.confirm),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
								setWallpaper(dgInt);
							}
						})
				.setPositiveButton(
						getResources().getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
							}
						}).show();
	}

	/**
	 * For a coin of 30, a gdCoin of 50 opens the spend dialog and a gdCoin of 10 opens the
	 * donation offer. A coin of 0 or below sets the wallpaper directly with a cost of 0, so
	 * payGdCoin is not called.
	 */
	private void isCanSetWallpaper() {
		if (currentBitmap == null) {
			showToast("\u56fe\u7247\u4e0b\u8f7d\u5931\u8d25,\u65e0\u6cd5\u8bbe\u7f6e\u624b\u673a\u58c1\u7eb8!");
		} else {
			if (myWallpaper.getCoin() <= 0) {
				setWallpaper(0);
			} else {
				int dgInt = myWallpaper.getCoin();
				if (gdCoin >= dgInt) {
					showSpendGongde(dgInt);
				} else {
					showGetGongde(dgInt);
				}
			}
		}
	}

	private void setWallpaper(int dgInt) {
		@SuppressWarnings("static-access")
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
		// setBitmap can throw IOException. Payment and the count update run only after it returns,
		// so a failed set charges nothing.
		try {
			if (currentBitmap != null) {
				wallpaperManager.setBitmap(currentBitmap);
				showToast("\u8bbe\u7f6e\u58c1\u7eb8\u6210\u529f!");
				if (dgInt > 0) {
					payGdCoin(dgInt, "4");
				}
				updateWallpaperCount(myWallpaper);
			} else {
				showToast("\u8bbe\u7f6e\u58c1\u7eb8\u5931\u8d25!");
			}
		} catch (IOException e) {
			e.printStackTrace();
			showToast("\u8bbe\u7f6e\u58c1\u7eb8\u5931\u8d25!");
		}
		// Runs on success and on both failure paths, so this screen closes after every attempt.
		finish();
	}

	private void updateWallpaperCount(final MyWallpaper myWallpaper) {
		// The count is incremented on the local object and saved by objectId; the callback does
		// nothing with its result.
		myWallpaper.setSetWallpaperCount(myWallpaper.getSetWallpaperCount() + 1);
		myWallpaper.update(myWallpaper.getObjectId(), new UpdateListener() {

			@Override
			public void done(BmobException e) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_photo:
			// Tapping the image calls the inherited backClick.
			backClick();
			break;
		case R.id.setWallPaper:
			// Only a coin of exactly 0 shows the confirmation dialog first; a negative coin goes
			// straight to isCanSetWallpaper, which treats it as free.
			if (myWallpaper.getCoin() == 0) {
				mMaterialDialog
						.setTitle("\u8bbe\u7f6e\u58c1\u7eb8\u63d0\u793a")
						.setMessage(
								getResources().getString(
										R.string.wallpaper_set_tip))
						.setCanceledOnTouchOutside(false)
						.setNegativeButton(
								getResources().getString(R.string.confirm),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
										isCanSetWallpaper();
									}
								})
						.setPositiveButton(
								getResources().getString(R.string.cancel),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										mMaterialDialog.dismiss();
									}
								}).show();
			} else {
				isCanSetWallpaper();
			}
			break;
		}
	}

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_donation:
				// The selected radio value and the "pay_wallpaper" tag are passed to gotoDonation
				// after the picker window is dismissed.
				String seledt = menuWindow.getRadioGroupSelectValue();
				menuWindow.dismiss();
				gotoDonation(seledt,"pay_wallpaper");
				break;
			default:
				break;
			}
		}
	};
}
