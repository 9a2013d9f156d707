/*
 * Popup window that holds a PrevueVideoMenuLayout and is shown centered over the player. The
 * constructor inflates the layout and sizes the window from dimension resources passed through
 * ViewScaler. The public setters only forward listeners and data to the layout.
 */
package com.alvilin.prevue.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.doule.video.R;
import com.alvilin.common.widget.ViewScaler;

import java.util.Map;

/**
 * 放映厅播放器菜单
 */
public final class VideoMenuPopup extends PopupWindow {
	// ui
	private PrevueVideoMenuLayout menuLayout;

	private Context context;

	public VideoMenuPopup(Context c) {
		super(c);
		this.context = c;
		int width = (int) this.context.getResources().getDimension(R.dimen.prevue_video_menu_width);
		int height = (int) this.context.getResources().getDimension(R.dimen.prevue_video_menu_height);
		menuLayout = (PrevueVideoMenuLayout) LayoutInflater.from(this.context).inflate(R.layout.prevue_video_menu_layout, null);
		setContentView(menuLayout);
		// Dimensions are scaled for the current screen before being applied.
		width = ViewScaler.scaleWidthPixels(width);
		height = ViewScaler.scaleHeightPixels(height);
		setWidth(width);
		setHeight(height);

		// A non-null background together with focusable and outside-touchable settings lets a
		// touch outside the window dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
	}

	/**
	 * 在屏幕中央显示
	 * 
	 * @param parent
	 */
	public final void showAtCenter(View parent) {
		showAtLocation(parent, Gravity.CENTER, 0, 0);
		// Focus moves to the layout after showing, so key events reach its dispatchKeyEvent and
		// the stored key listener.
		menuLayout.requestFocus();
	}

	/**
	 * 设置菜单数据变化监听器
	 * 
	 * @param listener
	 */
	public final void setOptionMenuListener(PrevueVideoMenuLayout.OptionMenuListener listener) {
		menuLayout.setOptionMenuDataChangeListener(listener);
	}

	/**
	 * 设置按键事件
	 * 
	 * @param l
	 */
	public final void setOnKeyListener(View.OnKeyListener l) {
		menuLayout.setOnKeyListener(l);
	}

	/**
	 * 设置菜单数据
	 * 
	 * @param data
	 */
	public final void setData(Map<String, Object> data) {
		// The layout's pickers receive their entries only through this call.
		menuLayout.setData(data);
	}
}
