/*
 * A loading dialog with one line of text, centered on screen with nothing dimmed behind it. Both
 * constructors build the view through init, and the second also wires a cancel callback.
 * setLoadText relies on the text view that init looks up.
 */
package com.mirilio.fj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.mirilio.fj.R;

public class LoadingDialog extends Dialog {
	private Context mContext;
	private LayoutInflater inflater;
	private WindowManager.LayoutParams lp;
	private TextView loadtext;

	public LoadingDialog(Context context) {
		super(context, R.style.Dialog);
		mContext = context;
		init();
	}

	public LoadingDialog(Context context, DialogCancelListen dialogCancelListen) {
		super(context, R.style.Dialog);
		mContext = context;
		init();
		setOnCancelListen(dialogCancelListen);
	}

	/**
	 * Inflates the layout and keeps its text view for setLoadText. It then centers the window,
	 * sets dimAmount 0 so the screen behind is not darkened, and sets alpha 1 for a fully opaque
	 * window.
	 */
	private void init() {
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.loadingdialog, null);
		loadtext = (TextView) v.findViewById(R.id.loading_text);
		setContentView(v);
		lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = 0;
		lp.alpha = 1.0f;
		getWindow().setAttributes(lp);
	}

	public void setLoadText(String content) {
		loadtext.setText(content);
	}
	
	/**
	 * Receives a call when the dialog is cancelled, through the listener installed by
	 * setOnCancelListen.
	 */
	public interface DialogCancelListen{
		public void cancelDialog();
	};
	
	/**
	 * 监听Dialog事件
	 */
	public void setOnCancelListen(final DialogCancelListen dialogCancelListen){
		// Replaces any earlier OnCancelListener. A null argument installs a listener that does
		// nothing.
		this.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (dialogCancelListen != null) {
					dialogCancelListen.cancelDialog();
				}
			}
		});
	}
	
}
