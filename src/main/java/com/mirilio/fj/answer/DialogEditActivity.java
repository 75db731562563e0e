/*
 * Collects one comment in a full-screen window, starting from the text of the "commentContent"
 * extra when that is non-empty. Submit trims the text, shows a toast for empty text or a blacklist
 * match, and otherwise returns the text as RESULT_OK under the same key. Cancel closes without
 * setting a result.
 */
package com.mirilio.fj.answer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.utils.Utils;

public class DialogEditActivity extends BaseActivity {

	private EditText popup_edit;
	private Button popup_button;
	private TextView popup_cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_edit);
		// Stretches the window to the full screen size.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		init();
	}

	@Override
	public void init() {
		popup_edit = (EditText) findViewById(R.id.popup_edit);
		if (!TextUtils.isEmpty(getIntent().getStringExtra("commentContent"))){
			popup_edit.setText(getIntent().getStringExtra("commentContent"));
		}
		popup_button = (Button) findViewById(R.id.popup_button);
		popup_cancel = (TextView) findViewById(R.id.popup_cancel);
		
		popup_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = popup_edit.getText().toString().trim();

				// Text is trimmed first, so input made only of spaces counts as empty.
				if (content.equals("")) {
					showToast(R.string.input_pinglun);
				}else if (Utils.isContainBlackList(DialogEditActivity.this, content)){
					showToast(R.string.pinglun_prompt);
				} else {
					Intent intent = new Intent();
					intent.putExtra("commentContent", content);
					// The caller reads the text back from the "commentContent" extra in its
					// result.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		popup_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set here, so the caller receives RESULT_CANCELED.
				finish();
			}
		});
	}

}
