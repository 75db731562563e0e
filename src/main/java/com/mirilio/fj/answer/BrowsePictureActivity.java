package com.mirilio.fj.answer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mirilio.fj.R;
import com.mirilio.fj.base.BaseActivityForTitle;
import com.mirilio.fj.widget.HackyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Pages through images given as http(s) URLs or local file paths, with a 1-based counter such as
 * "3/5".
 */
public class BrowsePictureActivity extends BaseActivityForTitle implements View.OnClickListener {

	private HackyViewPager viewPager;
	private TextView tv_count;
	private RelativeLayout relativeLayout_share;
	private RelativeLayout relativeLayout_downloadImage;
	private ArrayList<String> imageUrls;
	private int position;

	private final static String IMAGEURLS = "imageurls";
	private final static String IMAGE_POSITION = "image_position";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browse_pictrue_activity);
		
		 initViews();
		
		setTitle(getResources().getString(R.string.tu_pian));

		// Views must exist before getDataFromIntent, which may hide tv_count.
		initView();

		// Must run before loadData, because the adapter and the counter both read imageUrls.
		getDataFromIntent();

		loadData();
	}

	/**
	 * The position is 0-based; loadData shows it as position + 1.
	 */
	public static void startActivity(Context context, ArrayList<String> imageUrls, int position) {
		Intent intent = new Intent(context, BrowsePictureActivity.class);
		intent.putStringArrayListExtra(IMAGEURLS, imageUrls);
		intent.putExtra(IMAGE_POSITION, position);
		context.startActivity(intent);
	}

	/**
	 * Copies any List into an ArrayList, because putStringArrayListExtra needs an ArrayList.
	 */
	public static void startActivity(Context context, List<String> imageUrls, int position) {
		ArrayList<String> temp = new ArrayList<String>();
		temp.addAll(imageUrls);
		startActivity(context, temp, position);
	}

	/**
	 * A single image opens at index 0, and its counter is hidden.
	 */
	public static void startActivity(Context context, String imageUrl) {
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(imageUrl);
		startActivity(context, imageUrls, 0);
	}

	private void getDataFromIntent() {
		Intent intent = getIntent();
		imageUrls = intent.getStringArrayListExtra(IMAGEURLS);
		// Defaults to the first image when no index was passed.
		position = intent.getIntExtra(IMAGE_POSITION, 0);
		// The counter is hidden for one image only; a null list falls through and fails in
		// loadData.
		if (imageUrls != null && imageUrls.size() == 1) {
			tv_count.setVisibility(View.GONE);
		}
	}

	private void initView() {
 
		viewPager = (HackyViewPager) findViewById(R.id.vp_content);
		tv_count = (TextView) findViewById(R.id.tv_count);
		relativeLayout_share = (RelativeLayout) findViewById(R.id.share_btu);
		relativeLayout_downloadImage = (RelativeLayout) findViewById(R.id.download_image);

		relativeLayout_share.setOnClickListener(this);
		relativeLayout_downloadImage.setOnClickListener(this);

	}

	private void loadData() {
		viewPager.setAdapter(new ContentPagerAdapter());
		viewPager.addOnPageChangeListener(pageListener);
		// Set after the adapter so the index has pages to land on; for index 2 of 5 images the
		// counter reads "3/5".
		viewPager.setCurrentItem(position);
		tv_count.setText((position + 1) + "/" + imageUrls.size());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			return;
		}
	}

	/**********************************************************
	 * 适配器
	 **************************************************************/
	public class ContentPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			String path = imageUrls.get(position);
			// Uses contains, not startsWith, so any path with one of these schemes anywhere in it
			// is loaded as a URL.
			if (path.contains("http://") || path.contains("https://")) {
				Glide.with(container.getContext()).load(path).placeholder(R.drawable.ease_default_image).error(R.drawable.default_loadimg).into(photoView);
			} else {
				File file = new File(path);
				// A missing local file leaves a blank PhotoView, with neither placeholder nor
				// error image.
				if (file.exists()) {
					Glide.with(container.getContext()).load(file).placeholder(R.drawable.ease_default_image).error(R.drawable.default_loadimg).into(photoView);
				}
			}

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own PhotoView, as returned by instantiateItem.
			return view == object;
		}

	}

	ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			tv_count.setText((position + 1) + "/" + imageUrls.size());
			// Keeps the field on the current page; the counter above shows it 1-based.
			BrowsePictureActivity.this.position = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

}
