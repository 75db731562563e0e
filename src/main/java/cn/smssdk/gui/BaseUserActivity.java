/*
 * Base for the login, register and password screens: it puts its own LoadingDialog behind
 * showLoading and closeLoading, and offers TextWatch, which shows or hides a clear icon on a
 * CustomEditView as its text changes.
 */
package cn.smssdk.gui;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;

import com.mirilio.fj.BaseActivity;
import com.mirilio.fj.widget.CustomEditView;
import com.mirilio.fj.widget.LoadingDialog;

/**
 * 登录、注册、找回密码页面的基类
 */
public class BaseUserActivity extends BaseActivity {

    /**
     * The one dialog this screen shows; showLoading replaces it on every call and closeLoading
     * dismisses it.
     */
    private LoadingDialog loadingDialog;

    /** 用户页面的加载框；页面实现 DialogCancelListen 时，取消加载框会通知页面 */
    @Override
    public void showLoading(String content, boolean canCancel) {
        // Any dialog still open is dismissed first, so repeated calls never stack two dialogs.
        closeLoading();
        LoadingDialog.DialogCancelListen cancelListen = null;
        if (this instanceof LoadingDialog.DialogCancelListen) {
            cancelListen = (LoadingDialog.DialogCancelListen) this;
        }
        loadingDialog = new LoadingDialog(this, cancelListen);
        loadingDialog.setLoadText(content);
        loadingDialog.setCancelable(canCancel);
        loadingDialog.show();
    }

    @Override
    public void closeLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // The base class's own close logic still runs after the local dialog is dismissed.
        super.closeLoading();
    }

    /**
     * 输入框有内容时在右侧显示清除图标，点击图标清空(CustomEditView 处理点击)
     */
    public class TextWatch implements TextWatcher {
        private CustomEditView editView;
        private Drawable clearDrawable;

        public TextWatch(CustomEditView editView) {
            this.editView = editView;
            clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            // The icon is 20dp square; setBounds is needed because setCompoundDrawables expects
            // drawables that already have bounds.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics());
            clearDrawable.setBounds(0, 0, size, size);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            Drawable[] drawables = editView.getCompoundDrawables();
            // Only the right slot changes: the left, top and bottom drawables are kept, and the
            // icon appears only while the field has text.
            editView.setCompoundDrawables(drawables[0], drawables[1],
                    TextUtils.isEmpty(s) ? null : clearDrawable, drawables[3]);
        }
    }
}
