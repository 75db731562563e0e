/*
 * Collects the delivery details for one item passed in through the "jygEntry" extra and works out
 * the total as cash times count plus freight. A confirmation dialog then either starts a
 * PayConnect payment or, for a zero total in the user-priced mode, skips it. Either path leads to
 * the Bmob upload of an Order. The handler mhandler links these steps: a paid or skipped payment
 * posts order_pay_success, and the upload result posts success or failure. One orderId, made in
 * onCreate, ties the payment, the uploaded Order and the local copy of the order together.
 */
package com.mirilio.fj.order;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.R;
import com.mirilio.fj.db.entry.MyorderEntry;
import com.mirilio.fj.jyg.JygListEntry;
import com.mirilio.fj.user.SpecialUser;
import com.mirilio.fj.utils.Utils;
import com.mirilio.fj.widget.CustomDialog;
import com.wanpu.pay.PayConnect;
import com.wanpu.pay.PayResultListener;

import java.util.Random;

import org.json.JSONObject;

public class OrderActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The form fields. goodName, freight and allpay are always read-only, and cash can be edited
	 * only when the item's isFree is "1".
	 */
	private EditText order_name, order_address, order_phone, order_goodName, order_cash, order_remark, order_allpay,order_freight;

	private TextView order_goodCount,order_cashTextView;

	private Button submitBtn,reduce,plus;

	/**
	 * Its username fills the phone field and becomes the order's orderAccount.
	 */
	private SpecialUser specialUser;

	/**
	 * Made once per activity instance. The same value goes to the payment, to the uploaded Order
	 * and to the key of the local record, so all three match.
	 */
	private String orderId;

	private JygListEntry jygEntry;

	/**
	 * Message codes for mhandler. For order_pay_success, arg1 1 means the upload also writes a
	 * local copy of the order, and arg1 0 means it does not.
	 */
	private final int order_pay_success = 1;
	private final int order_upload_success = 2;
	private final int order_upload_fail = 3;
	/**
	 * Counts failed saves of the current upload run and is reset to 0 once the third failure is
	 * reported.
	 */
	private int retryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		// PayConnect is set up here, before gotoPay and the listener call getInstance(this).
		PayConnect.getInstance("YOUR_WANPU_APP_ID", "QQ", this);
		// Must be set before initView, which reads the entry right away.
		jygEntry = (JygListEntry) getIntent().getSerializableExtra("jygEntry");
		orderId = getOrderId();
		specialUser = getCurrentUser(this);
		init();
		initView();
	}

	private void initView() {
		order_name = (EditText) findViewById(R.id.order_name);
		order_name.setEnabled(true);
		order_address = (EditText) findViewById(R.id.order_address);
		order_address.setEnabled(true);
		// Holds "name&address" saved by the last confirmation. The limit of 2 keeps any later '&'
		// in the address, so "Li&Room 3&4" gives the name "Li" and the address "Room 3&4". If
		// there is no '&', index 1 throws and is caught, and only the name gets filled.
		String userInfo = preferenceUtil.getOrderUserInfo();
		if (!TextUtils.isEmpty(userInfo)) {
			try {
				String[] userInfoSplit = userInfo.split("&", 2);
				order_name.setText(userInfoSplit[0]);
				order_address.setText(userInfoSplit[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		order_phone = (EditText) findViewById(R.id.order_phone);
		order_phone.setEnabled(true);
		order_phone.setText(specialUser.getUsername());
		order_goodName = (EditText) findViewById(R.id.order_goodName);
		order_goodName.setEnabled(false);
		order_goodName.setText(jygEntry.getGoodName());
		order_goodCount = (TextView) findViewById(R.id.order_goodCount);
		order_goodCount.setText("1");
		reduce = (Button) findViewById(R.id.reduce);
		reduce.setOnClickListener(this);
		plus = (Button) findViewById(R.id.plus);
		plus.setOnClickListener(this);
		order_cashTextView = (TextView) findViewById(R.id.order_cashTextView);
		order_cash = (EditText) findViewById(R.id.order_cash);
		// A price of "0" or an empty price shows a blank field. In the fixed-price mode the total
		// is then only the freight.
		if(!TextUtils.isEmpty(jygEntry.getCash())) {
			if("0".equals(jygEntry.getCash())) {
				order_cash.setText("");
			}else {
				order_cash.setText(jygEntry.getCash());
			}
		}else {
			order_cash.setText("");
		}
		order_freight = (EditText) findViewById(R.id.order_freight);
		order_freight.setEnabled(false);
		order_freight.setText(jygEntry.getFreight());
		order_allpay = (EditText) findViewById(R.id.order_allpay);
		// With isFree "1" the user types their own amount. The watcher sets the total to that
		// amount plus freight and never multiplies it by the count.
		if("1".equals(jygEntry.getIsFree())) {
			order_cashTextView.setText(getResources().getText(R.string.suixi_cash));
			order_cash.setEnabled(true);
			order_cash.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String txt = s.toString();
					// A lone "0" is cleared so an amount can't start with zero. clear() fires this
					// method again with empty text, which takes the empty branch below.
					if(s.toString().length()==1&&txt.equals("0")) {
						s.clear();
					}
					// A lone "." can't be parsed by Float.valueOf, so it is treated like empty
					// text and the total falls back to the freight text, or to "0" when there is
					// no freight.
					if(TextUtils.isEmpty(order_cash.getText().toString()) || ".".equals(txt)) {
						if(TextUtils.isEmpty(order_freight.getText().toString())) {
							order_allpay.setText("0");
						}else {
							order_allpay.setText(order_freight.getText().toString());
						}
					}else {
						// For example, typed "5.5" and freight "10" give "15.5".
						order_allpay.setText(String.valueOf(Float.valueOf(order_cash.getText().toString()) + freight()));
					}
				}
			});
		}else {
			order_cashTextView.setText(getResources().getText(R.string.order_cash));
			order_cash.setEnabled(false);
		}
		// The count is still "1" here, so this is price plus freight. For example, cash "20" and
		// freight "8" give "28.0".
		float cashCount = 0;
		if(!TextUtils.isEmpty(order_cash.getText().toString())) {
			cashCount += Float.valueOf(order_cash.getText().toString()) * Integer.valueOf(order_goodCount.getText().toString());
		}
		if(!TextUtils.isEmpty(order_freight.getText().toString())) {
			cashCount += Float.valueOf(order_freight.getText().toString()); 
		}
		order_allpay.setText(String.valueOf(cashCount));
		order_allpay.setEnabled(false);
		order_remark = (EditText) findViewById(R.id.order_remark);
		order_remark.setEnabled(true);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int clickId = v.getId();
		// The checks run in order, and the first one that fails shows its toast and stops the
		// submit. An address must be longer than 8 characters.
		if (clickId == R.id.submitBtn) {
			if (TextUtils.isEmpty(order_name.getText().toString())) {
				showToast("请填写联系人");
			} else if (TextUtils.isEmpty(order_address.getText().toString())) {
				showToast("请填写收件地址");
			} else if(!TextUtils.isEmpty(order_address.getText().toString())&&order_address.getText().toString().length()<=8) {
				showToast("收件地址过于简单,请填写详细收件地址");
			}else if (TextUtils.isEmpty(order_phone.getText().toString())) {
				showToast("请填写联系电话");
			} else if (!Utils.isPhoneNumber(order_phone.getText().toString())) {
				showToast("请填写正确的联系电话");
			}else {
				showConfirmOrder();
			}
		} else if(clickId == R.id.reduce) {
			// A fast double click is ignored here, and the count never goes below 1.
			if(!Utils.isFastDoubleClick()){
				int count = Integer.parseInt(order_goodCount.getText().toString());
				if(count > 1) {
					order_goodCount.setText(String.valueOf(--count));
				}else {
					order_goodCount.setText(String.valueOf(1));
				}
				// The total is updated only in the fixed-price mode. In the user-priced mode it
				// stays as the typed amount plus freight.
				if(!"1".equals(jygEntry.getIsFree())) {
					String cash = order_cash.getText().toString();
					if(TextUtils.isEmpty(cash)) {
						cash = "0";
					}
					// For example, cash "12", count 2 and freight "6" give "30.0".
					order_allpay.setText(String.valueOf(Float.valueOf(cash) * Integer.valueOf(order_goodCount.getText().toString()) + freight()));
				}
			}
		}else if(clickId == R.id.plus) {
			// The count is capped at getGetMax parsed as an int. With a maximum of "3" and a count
			// of 3, the count stays 3 and a toast shows the limit.
			int count = Integer.parseInt(order_goodCount.getText().toString());
			if(count < Integer.parseInt(jygEntry.getGetMax())) {
				order_goodCount.setText(String.valueOf(++count));
			}else {
				count = Integer.parseInt(jygEntry.getGetMax());
				order_goodCount.setText(String.valueOf(count));
				showToast("最多结缘:"+count+"件");
			}
			// The same recompute as for reduce, with an empty cash counted as "0".
			if(!"1".equals(jygEntry.getIsFree())) {
				String cash = order_cash.getText().toString();
				if(TextUtils.isEmpty(cash)) {
					cash = "0";
				}
				order_allpay.setText(String.valueOf(Float.valueOf(cash) * Integer.valueOf(order_goodCount.getText().toString()) + freight()));
			}
		}
	}
	
	/** The freight shown on the form; an empty one counts as 0. */
	private float freight() {
		return TextUtils.isEmpty(order_freight.getText()) ? 0 : Float.valueOf(order_freight.getText().toString());
	}

	private void showConfirmOrder() {
		// The name and address are saved before the dialog opens, so they fill the form next time
		// even if the user goes back to edit.
		preferenceUtil.setOrderUserInfo(order_name.getText().toString() + "&" + order_address.getText().toString());
		// Builds a read-only copy of the form in a separate layout. The local variables hide the
		// fields of the same names, so the source values are read through this.
		View orderView = getLayoutInflater().inflate(R.layout.order_view, null);
		EditText order_name = (EditText) orderView.findViewById(R.id.order_name);
		order_name.setText(this.order_name.getText().toString());
		order_name.setBackgroundDrawable(null);
		EditText order_address = (EditText) orderView.findViewById(R.id.order_address);
		order_address.setText(this.order_address.getText().toString());
		order_address.setBackgroundDrawable(null);
		order_address.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		order_address.setEnabled(false);
		EditText order_phone = (EditText) orderView.findViewById(R.id.order_phone);
		order_phone.setText(this.order_phone.getText().toString());
		order_phone.setBackgroundDrawable(null);
		EditText order_goodName = (EditText) orderView.findViewById(R.id.order_goodName);
		order_goodName.setText(this.order_goodName.getText().toString());
		order_goodName.setBackgroundDrawable(null);
		EditText order_cash = (EditText) orderView.findViewById(R.id.order_cash);
		order_cash.setText(this.order_cash.getText().toString());
		order_cash.setBackgroundDrawable(null);
		order_cash.setEnabled(false);
		TextView order_goodCount = (TextView) orderView.findViewById(R.id.order_goodCount);
		order_goodCount.setText(this.order_goodCount.getText().toString());
		order_goodCount.setBackgroundDrawable(null);
		order_goodCount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		Button reduce = (Button) orderView.findViewById(R.id.reduce);
		reduce.setVisibility(View.GONE);
		Button plus = (Button) orderView.findViewById(R.id.plus);
		plus.setVisibility(View.GONE);
		EditText order_freight = (EditText) orderView.findViewById(R.id.order_freight);
		order_freight.setText(this.order_freight.getText().toString());
		order_freight.setBackgroundDrawable(null);
		order_freight.setEnabled(false);
		EditText order_remark = (EditText) orderView.findViewById(R.id.order_remark);
		order_remark.setText(this.order_remark.getText().toString());
		order_remark.setBackgroundDrawable(null);
		order_remark.setGravity(Gravity.TOP | Gravity.LEFT);
		order_remark.setEnabled(false);
		EditText order_allpay = (EditText) orderView.findViewById(R.id.order_allpay);
		order_allpay.setText(this.order_allpay.getText().toString());
		order_allpay.setBackgroundDrawable(null);
		order_allpay.setEnabled(false);
		// The negative button submits, and the positive button only closes the dialog so the form
		// can be edited.
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setTitle("请确认订单信息正确")
                .setContentView(orderView)
                .setNegativeButton("确定提交", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
    	            	// In the user-priced mode a total of 0 skips payment and posts
    	            	// order_pay_success with arg1 1, the same as a paid order. Any other case
    	            	// goes to gotoPay.
    	            	if("1".equals(jygEntry.getIsFree())) {
    	            		if(Float.valueOf(OrderActivity.this.order_allpay.getText().toString())>0) {
    	            			gotoPay();
    	            		}else {
    	            			Message msg = mhandler.obtainMessage(order_pay_success);
   	                    		msg.arg1 = 1;
                   				mhandler.sendMessage(msg);
    	            		}
    	            	}else {
    	            		gotoPay();
    	            	}
                    }
                }).setPositiveButton("返回修改",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
		// The dialog takes 90% of the screen width and 70% of its height, so a 1080x1920 screen
		// gives 972x1344.
		Dialog dialog = customBuilder.create();  
	    Window dialogWindow = dialog.getWindow();  
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes();  
	    Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用  
	    lp.height = (int) (d.getHeight() * 0.7); // 高度设置为屏幕的0.7  
	    lp.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9  
	    lp.alpha = 0.9f;  
	    dialogWindow.setAttributes(lp);  
	    dialog.show();
	}

	/**
	 * Receives the result of the payment. Code 0 closes the pay view, confirms the order and posts
	 * order_pay_success with arg1 1. Any other code only shows resultString and leaves the form
	 * open, so a new submit pays again under the same orderId.
	 */
	private class MyPayResultListener implements PayResultListener {
		@Override
		public void onPayFinish(Context payViewContext, String orderId, int resultCode,
				String resultString, int payType, float amount, String goodsName) {
			if (resultCode == 0) {
				PayConnect.getInstance(OrderActivity.this).closePayView(payViewContext);
				PayConnect.getInstance(OrderActivity.this).confirm(orderId,payType);//确认订单状态.
				Message msg = mhandler.obtainMessage(order_pay_success);
				msg.arg1 = 1;
				mhandler.sendMessage(msg);
			} else {
				Toast.makeText(getApplicationContext(), resultString,
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void gotoPay() {
		// The device id is passed as the payer id, and the price is the total text parsed as a
		// float.
		String userId = PayConnect.getInstance(this).getDeviceId(this);
        float price = Float.valueOf(order_allpay.getText().toString());
        String name = "结缘法宝";
        String desc = "";
        PayConnect.getInstance(this).pay(this, orderId, userId, price, order_goodName.getText().toString(), name, desc, new MyPayResultListener());
	}
	
	/**
	 * Joins a random number in [0, 50000) with the current time in milliseconds. For example, 123
	 * and 1234567890123 give "1231234567890123".
	 */
	private String getOrderId() {
		Random random = new Random();
		int ran = random.nextInt(50000);
		String orderid = "" + ran + System.currentTimeMillis();//随机数加当前时间作为订单号
		return orderid;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity. That is
	 * the main thread, so the dialogs and views here are touched on it.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case order_pay_success:
				// The loading view stays up until the success or failure case closes it.
				showLoading("正在加载中...", false);
				if (msg.arg1 == 1) {
					uploadOrder(true);
				} else {
					uploadOrder(false);
				}
				break;
			case order_upload_success:
				closeLoading();
				// The upload succeeded, so the local copy stored under this orderId is removed.
				dbManager.deleteMyorderById(orderId);
				mMaterialDialog.setTitle("提交成功").setMessage("提交成功，可以进入设置查看我的结缘订单").setCanceledOnTouchOutside(false)
					.setNegativeButton("查  看", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
							Intent intent = new Intent();
							intent.setClass(OrderActivity.this, MyOrderActivity.class);
							startActivity(intent);
							finish();
							enterActivityAnim();
						}
					}).setPositiveButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
							finish();
							exitActivityAnim();
						}
					}).show();
				break;
			case order_upload_fail:
				closeLoading();
				// Retry posts order_pay_success with arg1 0. The upload runs again but writes no
				// second local copy.
				mMaterialDialog.setTitle("提交失败").setMessage("网络连接失败，请点击重试再次提交").setCanceledOnTouchOutside(false).setNegativeButton("重  试", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMaterialDialog.dismiss();
						Message msg = mhandler.obtainMessage(order_pay_success);
						msg.arg1 = 0;
						mhandler.sendMessage(msg);
					}
				}).show();
				break;
			}
		}
	};

	/**
	 * Builds the Order from whatever the form fields hold now, so they must not change between
	 * confirmation and upload.
	 */
	private void uploadOrder(boolean isFromPay) {
		Order order = new Order();
		order.setAddress(order_address.getText().toString());
		order.setCash(order_cash.getText().toString());
		order.setGoodCount(order_goodCount.getText().toString());
		order.setGoodName(order_goodName.getText().toString());
		order.setName(order_name.getText().toString());
		order.setOrderAccount(specialUser.getUsername());
		order.setOrderState("1");
		order.setPhone(order_phone.getText().toString());
		order.setRemark(order_remark.getText().toString());
		order.setFreight(order_freight.getText().toString());
		order.setOrderId(orderId);
		order.setGoodId(jygEntry.getObjectId());
		// The save result comes back in done. After a failure, retryCount 1 or 2 starts
		// uploadOrder(false) again, and the third failure resets the count and posts
		// order_upload_fail. Passing false keeps retries from adding more local copies.
		order.save(new SaveListener<String>() {
			@Override
			public void done(String s, BmobException e) {
				if (e == null) {
					Message msg = mhandler.obtainMessage(order_upload_success);
					mhandler.sendMessage(msg);
				} else {
					retryCount++;
					if (retryCount < 3) {
						uploadOrder(false);
					} else {
						retryCount = 0;
						Message msg = mhandler.obtainMessage(order_upload_fail);
						mhandler.sendMessage(msg);
					}
				}
			}
		});
		// The local copy is written only on a paid or skipped-payment upload. It is the same
		// fields as JSON, encoded by Utils.Encode and keyed by orderId. A failure here is only
		// printed and does not stop the upload.
		if (isFromPay) {
			try {
				JSONObject orderJson = new JSONObject();
				orderJson.put("orderId", orderId);
				orderJson.put("goodId", jygEntry.getObjectId());
				orderJson.put("address", order_address.getText().toString());
				orderJson.put("cash", order_cash.getText().toString());
				orderJson.put("goodCount", order_goodCount.getText().toString());
				orderJson.put("goodName", order_goodName.getText().toString());
				orderJson.put("name", order_name.getText().toString());
				orderJson.put("orderAccount", specialUser.getUsername());
				orderJson.put("orderState", "1");
				orderJson.put("freight", order_freight.getText().toString());
				orderJson.put("phone", order_phone.getText().toString());
				orderJson.put("remark", order_remark.getText().toString());
				String value = Utils.Encode(orderJson.toString());
				MyorderEntry myorderEntry = new MyorderEntry();
				myorderEntry.key = orderId;
				myorderEntry.value = value;
				dbManager.insertMyorder(myorderEntry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
