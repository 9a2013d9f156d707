/*
 * Shows the current date and time in two text views, using format strings from resources. Both are
 * refreshed on every ACTION_TIME_TICK broadcast, which the system sends each minute. The receiver
 * is registered while the view is attached to a window and unregistered when it is detached.
 */
package com.alvilin.recommend.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.util.SystemUtil;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;

import java.util.Calendar;

public class DateTimeView extends ScaleLayoutParamsLinearLayout {
    
    private Calendar mCalendar;
    private String mDateFormat;
    private String mTimeFormat;
    private TextView mDateView;
    private TextView mTimeView;

    public DateTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateTimeView(Context context) {
        super(context);
        init();
    }

    /**
     * Registered without a handler, so it runs on the main thread and can update the text views
     * directly.
     */
    private BroadcastReceiver mDateTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDateTimeInfo();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unRegisterReceiver();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerReceiver();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDateView = (TextView) findViewById(R.id.date);
        mTimeView = (TextView) findViewById(R.id.time);
        // The formats are loaded in the constructors through init, so they are ready when the
        // first text is set here.
        setDateTimeInfo();
    }
    
    private void init() {
        mDateFormat = getContext().getString(R.string.format_date_recommend);
        mTimeFormat = getContext().getString(R.string.format_time);
    }

    private void setDateTimeInfo() {
        // The first call takes the device clock through Calendar.getInstance; later ticks reuse
        // the calendar, set to server time.
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        } else {
            mCalendar.setTimeInMillis(SystemUtil.getServerTimeMillis());
        }
        mTimeView.setText(DateFormat.format(mTimeFormat, mCalendar));
        mDateView.setText(DateFormat.format(mDateFormat, mCalendar));
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        getContext().registerReceiver(mDateTimeReceiver, filter);
    }

    private void unRegisterReceiver() {
        getContext().unregisterReceiver(mDateTimeReceiver);
    }

}
