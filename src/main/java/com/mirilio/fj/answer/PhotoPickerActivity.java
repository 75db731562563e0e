/*
 * Lets the user pick up to three images from the media store, optionally taking a new one with the
 * camera, and returns their paths. onCreate pre-selects the paths passed in ORIGINAL_PHOTOS, loads
 * every existing image path into photos and binds PhotoGridAdapter, which keeps the selection as
 * an ordered list of path strings. A tap either toggles a photo or, on the leading camera tile,
 * starts the camera; a picture that was taken is added at the top and selected. The 完成 title
 * button hands the selected paths back with RESULT_OK.
 */
package com.mirilio.fj.answer;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mirilio.fj.R;
import com.mirilio.fj.base.BaseActivityForTitle;
import com.mirilio.fj.base.Selectable;
import com.mirilio.fj.db.entry.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 从系统相册(可选拍照)选图片, 完成后把选中的路径交回 (SELECTED_PHOTOS)
 */
public class PhotoPickerActivity extends BaseActivityForTitle implements AdapterView.OnItemClickListener {

    /**
     * Intent extra keys: SHOW_CAMERA is a boolean that adds the camera tile, ORIGINAL_PHOTOS holds
     * the caller's already chosen paths, and SELECTED_PHOTOS carries the result back.
     */
    public final static String SHOW_CAMERA = "SHOW_CAMERA";
    public final static String ORIGINAL_PHOTOS = "ORIGINAL_PHOTOS";
    public final static String SELECTED_PHOTOS = "SELECTED_PHOTOS";

    /**
     * UploadAnswerActivity's grid takes at most 3 images (GridImageViewShouldEditAdapter).
     */
    private final static int maxCount = 3;
    /**
     * Request code that lets onActivityResult recognise the camera's reply.
     */
    private final static int requestCode_camera = 1;

    private boolean showCamera;
    private PhotoGridAdapter adapter;
    private List<Photo> photos = new ArrayList<Photo>();
    /**
     * Media store row created for the pending camera shot; it is non-null only between openCamera
     * and its result, and onActivityResult ignores replies while it is null.
     */
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        initViews();
        showCamera = getIntent().getBooleanExtra(SHOW_CAMERA, false);
        adapter = new PhotoGridAdapter(this);
        // Preselected paths are toggled before any photo is loaded, because the selection holds
        // only path strings; a path listed twice is toggled back off.
        ArrayList<String> original = getIntent().getStringArrayListExtra(ORIGINAL_PHOTOS);
        if (original != null) {
            for (String path : original) {
                adapter.toggleSelection(new Photo(path));
            }
        }
        queryPhotos();
        GridView gridView = (GridView) findViewById(R.id.photo_gridview);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        refreshTitle();
    }

    /**
     * Every image of the media store, newest first.
     */
    private void queryPhotos() {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Rows whose file is gone from disk are skipped, so the grid is not given paths it
                // cannot load.
                if (path != null && new File(path).exists()) {
                    photos.add(new Photo(path));
                }
            }
            cursor.close();
        }
    }

    private void refreshTitle() {
        // Shows the count against the limit; for example, two selections give 完成(2/3) on the right
        // title button.
        setTitle("选择图片", "完成(" + adapter.getSelectedItemCount() + "/" + maxCount + ")");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the camera tile only when the tile is shown; otherwise position 0 is the
        // first photo.
        if (showCamera && position == 0) {
            openCamera();
            return;
        }
        Photo photo = (Photo) adapter.getItem(position);
        // The limit blocks only new selections: an already selected photo can still be tapped to
        // deselect it, even at 3 of 3.
        if (!adapter.isSelected(photo) && adapter.getSelectedItemCount() >= maxCount) {
            Toast.makeText(this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        adapter.toggleSelection(photo);
        // The redraw refreshes the check marks, which getView reads from the selection.
        adapter.notifyDataSetChanged();
        refreshTitle();
    }

    private void openCamera() {
        // A picture taken now would be selected as a fourth image, so the camera is refused once
        // three are chosen.
        if (adapter.getSelectedItemCount() >= maxCount) {
            Toast.makeText(this, "最多只能选择" + maxCount + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The picture is written to a new media store row, so no file:// uri leaves the app.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "camera_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insert returns null when the row cannot be created; this is reported and ends the
        // attempt.
        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (cameraUri == null) {
            Toast.makeText(this, "无法创建图片文件", Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        try {
            startActivityForResult(intent, requestCode_camera);
        } catch (ActivityNotFoundException e) {
            // With no camera app, the empty row just created is deleted and the pending uri
            // cleared, so nothing is left behind.
            getContentResolver().delete(cameraUri, null, null);
            cameraUri = null;
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera request is handled here; a null cameraUri means no shot is pending.
        if (requestCode != requestCode_camera || cameraUri == null) {
            return;
        }
        String path = null;
        if (resultCode == RESULT_OK) {
            // The file path of the written image is read back from the media store row that the
            // camera filled.
            Cursor cursor = getContentResolver().query(cameraUri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        if (path != null && new File(path).exists()) {
            // The new picture is shown first and selected.
            Photo photo = new Photo(path);
            // Index 0 of photos is grid position 1, right after the camera tile, which is always
            // shown when this branch runs.
            photos.add(0, photo);
            adapter.toggleSelection(photo);
            adapter.notifyDataSetChanged();
            refreshTitle();
        } else {
            // Cancelled or nothing written: the empty row is removed again.
            getContentResolver().delete(cameraUri, null, null);
        }
        // Cleared in both branches so a later reply cannot act on this row again.
        cameraUri = null;
    }

    /**
     * 完成: the chosen paths, in the order they were chosen.
     */
    @Override
    public void rightClick() {
        Intent data = new Intent();
        // getSelectedPaths returns a copy, so the Intent does not share the adapter's list.
        data.putStringArrayListExtra(SELECTED_PHOTOS, adapter.getSelectedPaths());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Grid adapter over the activity's photos with an optional camera tile at position 0. It keeps
     * the selection as an ordered list of paths, which is why Photo needs no equals method.
     */
    private class PhotoGridAdapter extends BaseAdapter implements Selectable {

        private Context mContext;
        private LayoutInflater inflater;
        /**
         * Paths in the order they were chosen; contains and remove compare strings, so a new Photo
         * with the same path counts as the same image.
         */
        private ArrayList<String> selectedPaths = new ArrayList<String>();

        public PhotoGridAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
        }

        public ArrayList<String> getSelectedPaths() {
            return new ArrayList<String>(selectedPaths);
        }

        @Override
        public boolean isSelected(Photo item) {
            return selectedPaths.contains(item.getPath());
        }

        @Override
        public void clearSelection() {
            selectedPaths.clear();
        }

        @Override
        public int getSelectedItemCount() {
            return selectedPaths.size();
        }

        @Override
        public void toggleSelection(Photo item) {
            // Toggling flips membership: a path already present is removed, otherwise it is
            // appended at the end, which keeps the result in choice order.
            if (selectedPaths.contains(item.getPath())) {
                selectedPaths.remove(item.getPath());
            } else {
                selectedPaths.add(item.getPath());
            }
        }

        @Override
        public int getCount() {
            // One extra slot for the camera tile; for example, 10 photos with the camera shown
            // give 11 grid cells.
            return photos.size() + (showCamera ? 1 : 0);
        }

        /**
         * With the camera tile shown, position 0 is the camera and has no Photo.
         */
        @Override
        public Object getItem(int position) {
            if (showCamera) {
                // Photo positions shift by one behind the tile: grid position 1 is photos.get(0).
                return position == 0 ? null : photos.get(position - 1);
            }
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_photo_picker, parent, false);
                holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
                holder.iv_photo_check = (ImageView) convertView.findViewById(R.id.iv_photo_check);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Photo photo = (Photo) getItem(position);
            if (photo == null) {
                // A recycled cell may still have a Glide load pending; clearing it stops that
                // image from replacing the camera icon.
                Glide.clear(holder.iv_photo);
                holder.iv_photo.setScaleType(ImageView.ScaleType.CENTER);
                holder.iv_photo.setImageResource(android.R.drawable.ic_menu_camera);
                holder.iv_photo_check.setVisibility(View.GONE);
            } else {
                holder.iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(mContext)
                        .load(new File(photo.getPath()))
                        .centerCrop()
                        .placeholder(R.drawable.default_loadimg)
                        .error(R.drawable.default_loadimg)
                        .into(holder.iv_photo);
                holder.iv_photo_check.setVisibility(View.VISIBLE);
                // The check box is set each time the cell is bound, because a recycled cell still
                // shows its previous state.
                holder.iv_photo_check.setImageResource(isSelected(photo)
                        ? android.R.drawable.checkbox_on_background
                        : android.R.drawable.checkbox_off_background);
            }
            return convertView;
        }

        private class ViewHolder {
            public ImageView iv_photo;
            public ImageView iv_photo_check;
        }
    }
}
