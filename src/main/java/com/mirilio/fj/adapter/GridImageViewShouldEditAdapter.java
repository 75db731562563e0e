/*
 * Shows local image files in a grid and adds one extra add tile, marked by the showAdd sentinel
 * string, while fewer than three files are given. Taps go to the GridOnItemClickListener with the
 * position and a type: type_add for the add tile, type_item for an image, and type_edit for the
 * corner mark on an image. getList returns the entries without the sentinel, and freshList
 * rebuilds the list under the same three-file rule before redrawing.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridImageViewShouldEditAdapter extends BaseAdapter {
    private static final int COL_NUMBER_DEFAULT = 3;
    /**
     * Sentinel stored in imagePaths in place of a path. getView, the tap handler and getList all
     * recognise it with equals.
     */
    public static final String showAdd = "$%+";
    /**
     * Type codes passed as the second argument of onItemClick.
     */
    public static final int type_edit = 2;
    public static final int type_item = 1;
    public static final int type_add = 3;
    private Context context;
    private List<String> imagePaths;
    private int imageSize;
    private int columnNumber = COL_NUMBER_DEFAULT;
    private GridOnItemClickListener onItemClickListener;

    public GridImageViewShouldEditAdapter(Context context, List<String> paths,
                                          GridOnItemClickListener onItemClickListener) {
        this.context = context;
        this.onItemClickListener = onItemClickListener;
        // The paths are copied, so changes to the caller's list are not seen until freshList runs.
        imagePaths = new ArrayList<String>();
        imagePaths.addAll(paths);
        // As in freshList, the add tile appears only below 3 images.
        if (paths.size() < 3) {
            imagePaths.add(showAdd);
        }

        setColumnNumber(context);
    }

    private void setColumnNumber(Context context) {

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        imageSize = widthPixels / columnNumber;
    }

    public void freshList(List<String> paths) {
        imagePaths.clear();
        imagePaths.addAll(paths);
        // For example, 2 paths give 3 entries with the add tile at position 2, while 3 paths give
        // 3 entries and no add tile.
        if (paths.size()<3) {
			imagePaths.add(showAdd);
		}
        notifyDataSetChanged();
    }
    /**
     * Builds a fresh list of the real paths in order and drops every sentinel entry, so the result
     * never contains the add tile.
     */
    public List<String> getList() {
        List<String> listData=new ArrayList<String>();
        for (int i = 0; i < imagePaths.size(); i++) {
            if (!imagePaths.get(i).equals(showAdd)) {
            	listData.add(imagePaths.get(i));
			}
        }
		return listData;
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

        holder.iv_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads imagePaths at tap time, using the position captured at bind.
                if (showAdd.equals(imagePaths.get(position))) {
                    onItemClickListener.onItemClick(position, type_add);
                } else {
                    onItemClickListener.onItemClick(position, type_item);
                }

            }
        });
        String url = imagePaths.get(position);
        // The add tile loads a drawable resource and hides the mark. Real entries load as File
        // objects, so they must be local file paths, and they show the mark.
        if (url.equals(showAdd)) {
            Glide.with(context).load(R.drawable.em_smiley_add_btn_pressed).centerCrop().dontAnimate().thumbnail(0.5f).placeholder(R.drawable.em_smiley_add_btn_pressed).error(R.drawable.default_loadimg).into(holder.iv_image);
            holder.v_selected.setVisibility(View.GONE);
        } else {
            Glide.with(context).load(new File(url)).centerCrop().dontAnimate().thumbnail(0.5f).placeholder(R.drawable.default_loadimg).error(R.drawable.default_loadimg).into(holder.iv_image);
            holder.v_selected.setVisibility(View.VISIBLE);
            // Set only for image cells; add tiles hide the mark with GONE, so it takes no taps
            // there.
            holder.v_selected.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(position, type_edit);
                }
            });
        }

        return convertView;
    }

    private class Holder {
        private ImageView iv_image;
        private ImageView v_selected;
    }

    public interface GridOnItemClickListener {
        public void onItemClick(int position, int type);
    }

}
