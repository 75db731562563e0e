/*
 * Shows image URLs or paths in a grid of item_image_gridview cells loaded by Glide, and reports
 * taps by position to an optional GridOnItemClickListener. The adapter keeps its own copy of the
 * paths, which freshList replaces before redrawing. The selection mark in every cell stays hidden.
 */
package com.mirilio.fj.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mirilio.fj.R;

import java.util.ArrayList;
import java.util.List;

public class GridImageViewAdapter extends BaseAdapter {
    private static final int COL_NUMBER_DEFAULT = 3;
    private Context context;
    private List<String> imagePaths;
    private int imageSize;
    /**
     * Fixed at 3 here; setColumnNumber divides the screen width by it.
     */
    private int columnNumber = COL_NUMBER_DEFAULT;
    private GridOnItemClickListener onItemClickListener;

    public GridImageViewAdapter(Context context, List<String> paths,
                                GridOnItemClickListener onItemClickListener) {
        this.context = context;
        this.onItemClickListener = onItemClickListener;
        // Elements are copied into a new list, so later changes to the caller's list are not seen
        // until freshList runs.
        imagePaths = new ArrayList<String>();
        imagePaths.addAll(paths);

        setColumnNumber(context);
    }

    /**
     * Divides the screen width in pixels by columnNumber; a 1080-pixel-wide display with 3 columns
     * gives an imageSize of 360.
     */
    private void setColumnNumber(Context context) {

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        imageSize = widthPixels / columnNumber;
    }

    /**
     * Clears and refills the same internal list instead of adopting paths, then notifies so that
     * the grid rebinds.
     */
    public void freshList(List<String> paths) {
        imagePaths.clear();
        imagePaths.addAll(paths);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_image_gridview, parent, false);
            holder = new Holder();
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.v_selected = (ImageView) convertView.findViewById(R.id.v_selected);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Set on every bind so that a recycled cell reports its current position; with a null
        // listener, taps do nothing.
        holder.iv_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(position);

            }
        });
        String url = imagePaths.get(position);
        // centerCrop fills the view and crops the overflow, and thumbnail(0.5f) first shows a
        // half-resolution load. dontAnimate skips the fade, and the default drawable covers both
        // loading and failure.
        Glide.with(context).load(url).centerCrop().dontAnimate().thumbnail(0.5f).placeholder(R.drawable.default_loadimg).error(R.drawable.default_loadimg).into(holder.iv_image);
        // Hidden on every bind, so this grid never shows the mark.
        holder.v_selected.setVisibility(View.GONE);

        return convertView;
    }

    private class Holder {
        private ImageView iv_image;
        private ImageView v_selected;
    }

    public interface GridOnItemClickListener {
        public void onItemClick(int position);
    }

}
