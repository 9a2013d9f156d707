/*
 * Panel showing the channel number and name, the current and next program text, a mode label and a
 * progress bar. onFinishInflate finds each child by id, so the setters may only be called after
 * inflation. The panel consumes all touches that reach it.
 */
package com.alvilin.livetv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.widget.ScaleLayoutParamsRelativeLayout;

/**
 *  用来显示当前频道的节目信息
 */
public class ProgramPanel extends ScaleLayoutParamsRelativeLayout{

    private TextView mNumView;
    private TextView mNameView;
    private TextView mViewEit1;
    private TextView mViewEit2;
    private TextView mFlagView;
    private ProgressBar mBar;

    /**
     * Public copies of the last number and name passed to the setters; they are not read back from
     * the text views.
     */
    public int mNum; // channel number
    public String mName; // channel name
    
    public ProgramPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgramPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramPanel(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mNumView = (TextView)findViewById(R.id.event_channel_num);
        mNameView = (TextView)findViewById(R.id.event_channel_name);
        mViewEit1 = (TextView)findViewById(R.id.event_eit_1);
        mViewEit2 = (TextView)findViewById(R.id.event_eit_2);
        mFlagView = (TextView)findViewById(R.id.event_channel_flag);
        mBar = (ProgressBar)findViewById(R.id.event_eit_1_bar);
    } 
    
    public void setProgramNum(int num) {
        mNum = num;
        mNumView.setText(String.valueOf(num));
    }
    
    public void setProgramName(String name) {
        mName = name;
        // String.valueOf turns a null name into the text "null" instead of clearing the view.
        mNameView.setText(String.valueOf(name));
    }
    
    public void setCurrentProgram(String current) {
        mViewEit1.setText(current);
    }
    
    public void setNextProgram(String next) {
        mViewEit2.setText(next);
    }
    
    public void setMode(String mode) {
        mFlagView.setText(mode);
    }
    
    public void setProgressBar(int percent) {
        // ProgressBar clamps the value to its range, 0 to the bar's max.
        mBar.setProgress(percent);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Claims every touch that reaches the panel itself, so touches on its empty areas never
        // pass through to the views behind it.
        return true;
    }
}
