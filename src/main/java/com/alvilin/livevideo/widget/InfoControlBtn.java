/*
 * Text view that sets its text once more whenever it changes to more than two characters, using
 * isChanged to stop the second call from looping.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alvilin.common.widget.ScaleTextView;

public class InfoControlBtn extends ScaleTextView{
	boolean isChanged = false;
	public InfoControlBtn(Context context) {
		super(context);
	}

	public InfoControlBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InfoControlBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
	        int lengthBefore, int lengthAfter) {
	    changedText(text);
	}
	
	// 文本长度超过2时重新设置一次文本, isChanged 防止重复进入
	private void changedText(CharSequence text) {
	    // Trace for "abc": the first call finds isChanged false and length 3, so it sets the flag
	    // and calls setText. That call re-enters here, sees the flag, resets it and returns.
	    if(isChanged || text.length() <= 2){
	        isChanged = false;
	        return;
	    }
	    isChanged = true;
	    setText(text);
    }
}
