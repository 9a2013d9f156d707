/*
 * Builds an unbind confirmation dialog from a layout, with its size taken from dimension resources
 * scaled by ViewScaler. Callers fill in the title and text and attach button listeners. They then
 * switch the message to the unbinding, success or failure state.
 */
package com.alvilin.weixin.weixinphoto.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ViewScaler;

/**
 * 微信解绑定对话框
 * 
 */
public class UnbindDialog extends Dialog {
    
    private TextView mTitle;
    private TextView mInfo;
    private TextView mOkeyButton;
    private TextView mCancelButton;
    
    public static final int MAX_NICKNAME_LENGHT = 8;
    
    public UnbindDialog(Context context) {
        super(context, R.style.TranslucentNoTitle);
        // The views are looked up here, so the setters can be used as soon as the dialog exists.
        init();
    }
    
    private void init() {
        int width = ViewScaler.scaleWidthPixels((int) getContext().getResources().getDimension(
                R.dimen.weixin_unbind_dialog_with));
        int height = ViewScaler.scaleHeightPixels((int) getContext().getResources().getDimension(
                R.dimen.weixin_unbind_dialog_height));

        View contentView = View.inflate(getContext(), R.layout.layout_weixin_unbind_dialog, null);
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
        // These lookups must follow setContentView, since findViewById searches the content that
        // was just set.
        mTitle = (TextView) findViewById(R.id.title);
        mInfo = (TextView) findViewById(R.id.info);
        mOkeyButton = (Button) findViewById(R.id.okey_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
    }
    
    public void setContent(String title, String info) {
        mTitle.setText(title);
        mInfo.setText(info);
        // Focus goes to the cancel button, making it the default key target.
        mCancelButton.requestFocus();
    }
    
    public void setOKeyListener(View.OnClickListener l) {        
        // A null listener is ignored, which leaves any earlier listener in place.
        if (l != null) {
            mOkeyButton.setOnClickListener(l);
        }
    }
    
    public void setCancelListener(View.OnClickListener l) {        
        if (l != null) {
            mCancelButton.setOnClickListener(l);
        }
    }

    /**
     * 正在解绑定，界面显示
     */
    public void setUnbindingState() {
        mInfo.setText(R.string.weixin_unbinding);
    }

    /**
     * 如果成功，显示文字信息
     */
    public void setUnbindSuccess(boolean isSuccess) {
        // Success changes only the message and keeps the title, while failure replaces both the
        // title and the message.
        if (isSuccess) {
            mInfo.setText(R.string.weixin_unbind_success);
        } else {
            mTitle.setText(R.string.weixin_unbind_fail);
            mInfo.setText(R.string.weixin_unbind_fail_info);
        }
    }

}
