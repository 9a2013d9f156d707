/*
 * Dialog showing one image or text hint with an icon sized from two dimension resources and an
 * optional dimmed background. Key handling depends on a flag: when set, keys are not dispatched to
 * the dialog; when cleared, any key press dismisses it.
 */
package com.alvilin.weixin.weixinphoto.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.util.LogUtil;
import com.alvilin.common.widget.ViewScaler;

/**
 * @Name ReminderDialog
 * @Description 用于提示用户操作的说明
 */
public class ReminderDialog extends Dialog {
	private TextView mTitleView;
	private ImageView mIconView;
	/**
	 * Starts true; PhotoLayout clears it so that a key press can close the dialog.
	 */
	private boolean mShieldKeyEventState = true;


	public ReminderDialog(Context context, int widthDimenId ,int heightDimenId){
		super(context,R.style.TranslucentNoTitle);
		init(widthDimenId, heightDimenId);
	}

  private void init(int widthDimenId, int heightDimenId)  {
  	setContentView(View.inflate(getContext(), R.layout.layout_weixin_reminder_view, null));
		mTitleView = (TextView)findViewById(R.id.reminder_title);
		mIconView = (ImageView)findViewById(R.id.reminder_icon);
		// Both sizes are scaled with the width scaler, so width and height keep the ratio of the
		// two dimension values.
		int mIconWidth = ViewScaler.scaleWidthPixels((int)getContext().getResources().getDimension(widthDimenId));
		int mIconHeight = ViewScaler.scaleWidthPixels((int)getContext().getResources().getDimension(heightDimenId));
		ViewGroup.LayoutParams mParams = mIconView.getLayoutParams();
		mParams.width = mIconWidth;
		mParams.height = mIconHeight;
		mIconView.setLayoutParams(mParams);
	}
	
	
	/**
	 * 设置弹框背景阴影
	 * @param mAlpha  alpha 取值为0--1 
	 */
	public void setDialogAlpha(float mAlpha) {
		// Sets the dim amount of the window behind the dialog; FLAG_DIM_BEHIND must be added for
		// that dim to be drawn.
		if(mAlpha >= 0.0f || mAlpha <= 1.0f) {
			WindowManager.LayoutParams mLayParams = getWindow().getAttributes();
			mLayParams.dimAmount = mAlpha;
			getWindow().setAttributes(mLayParams);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}
	
	public void setContent(int id,int drawId) {
		if(mTitleView != null) {
			mTitleView.setText(id);
		}
		
		if(mIconView != null) {
			mIconView.setImageResource(drawId);
		}
		
	}
	
	
	public void setImage(int drawId) {
		
		// -1 means "keep the current icon".
		if(drawId != -1 && mIconView != null) {
			mIconView.setImageResource(drawId);
		}
	}
	
	public void setShieldingKeyEvent (boolean mState) {
		mShieldKeyEventState = mState;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent mEvent) {
		// When shielding, returns false without dispatching, so onKeyDown and the default back
		// handling never run.
		return mShieldKeyEventState ? false : super.dispatchKeyEvent(mEvent);
	}
	

 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event)
 {
 	LogUtil.debug("Dialog", "onKeyDown...." + keyCode);
 	// Any key dismisses the dialog once shielding is off.
 	if(!mShieldKeyEventState) this.dismiss();
 	return super.onKeyDown(keyCode, event);
 }

}
