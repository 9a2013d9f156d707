/*
 * Small overlay that shows a text and icon hint, then hides itself after a fixed delay. The child
 * views are looked up after inflation, and each show call posts its own hide task on the view's
 * handler.
 */
package com.alvilin.weixin.weixinphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;

/**
 * @Name ReminderView
 * @Description 弱提示信息界面
 */
public class ReminderView extends ScaleLayoutParamsRelativeLayout
{

  private TextView mTitleView;
  private ImageView mIconView;
  /**
   * Time in ms that a hint stays visible before the posted task hides it again.
   */
  private int duration = 1000;

  private ReminderView(Context context) {
    super(context);
  }

  public ReminderView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ReminderView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    mTitleView = (TextView)(findViewById(R.id.reminder_title));
    mIconView = (ImageView)(findViewById(R.id.reminder_icon));
  }

  /**
   * 显示
   *
   * @param context
   * @param stringId
   * @param drawableId
   */
  public void show(Context context, int stringId, int drawableId)
  {
    // Brought to front so the hint draws above both photo views in PhotoLayout.
    bringToFront();
    if (mTitleView != null) mTitleView.setText(stringId);
    if (mIconView != null) mIconView.setImageResource(drawableId);
    setVisibility(View.VISIBLE);
    // Every call posts its own hide task; they are not cancelled, so each one hides the view when
    // its delay ends.
    getHandler().postDelayed(new Runnable(){

      @Override
      public void run()
      {
        setVisibility(View.INVISIBLE);
      }

    }, duration);
  }


}
