/*
 * A loading dialog with a spinning image, a message line and an optional close button. Only the
 * constructor that takes a theme and a DialodCancel inflates the layout; the other two leave
 * tv_msg null, so setMsg does nothing on them. Given a DialodCancel, the close button calls its
 * canceled method; given null, the button and its divider are hidden. set resizes the window
 * afterwards.
 */
package com.mirilio.fj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirilio.fj.R;

public class LoadingProgressDialog extends Dialog {

	private Context context = null;
	private TextView tv_msg;
	private DialodCancel dialogCancel;

	public LoadingProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public LoadingProgressDialog(Context context, int theme, DialodCancel dialodCancel) {
		super(context, theme);
		this.context = context;
		this.dialogCancel = dialodCancel;
		View view = LayoutInflater.from(context).inflate(R.layout.loading, null);
		ImageView img_loading = (ImageView) view.findViewById(R.id.img_loading);
		View dividerView = view.findViewById(R.id.dividerView);
		ImageView img_close = (ImageView)view.findViewById(R.id.img_close);
		// Hiding the close button when there is no callback means the click handler below is never
		// reached with a null callback.
		if(dialodCancel == null){
			img_close.setVisibility(View.GONE);
			dividerView.setVisibility(View.GONE);
		}
		tv_msg = (TextView) view.findViewById(R.id.tv_msg);
		RotateAnimation rotateAnimation = (RotateAnimation) AnimationUtils
				.loadAnimation(context, R.anim.rotate_refresh_drawable_default);
		// The spinner's rotation comes from the rotate_refresh_drawable_default animation
		// resource.
		img_loading.setAnimation(rotateAnimation);
		setContentView(view);
		
		img_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only notifies the callback; dismissing the dialog is left to whoever receives
				// canceled.
				dialogCancel.canceled();
			}
		});
	}
	public LoadingProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	/**
	 * width and height go straight into the window's layout params, so they are pixels or
	 * constants such as MATCH_PARENT.
	 */
	public void set(int width, int height) {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = width;// 设置宽度
		lp.height = height;// 设置高度
		window.setAttributes(lp);
	}

	public void setMsg(String msg) {
		if (null != tv_msg) {
			tv_msg.setText(msg);
		}
	}

	/**
	 * Takes a string resource id and resolves it through the stored context.
	 */
	public void setMsg(int msg) {
		if (null != tv_msg) {
			tv_msg.setText(context.getString(msg));
		}
	}
	
	public interface DialodCancel{
		public void canceled();
	}
	
}
