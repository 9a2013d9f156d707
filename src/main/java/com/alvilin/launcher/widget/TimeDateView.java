/*
 * Shows the time, date and weekday in three text views, each formatted from a string resource. It
 * refreshes them whenever the system minute-tick broadcast arrives. onResume redraws at once and
 * registers the receiver, and onPause unregisters it. The two calls must be paired, because
 * unregistering a receiver that is not registered throws.
 */
package com.alvilin.launcher.widget;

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

public class TimeDateView extends ScaleLayoutParamsLinearLayout {
    /**
     * Format patterns are read once in init and passed to DateFormat.format on each refresh.
     */
    private String mTimeFormat;
    private String mDateFormat;
    private String mWeekFormat;
    private Calendar mCalendar;

    private TextView mTimeInfo;
    private TextView mDateInfo;
    private TextView mWeekInfo;

    /**
     * used to receive date & time changed
     */
    private BroadcastReceiver mDateTimeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            setDateTimeInfo();
        }
    };

    public TimeDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeDateView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    public void onResume() {
        setDateTimeInfo();
        registerReceiver();
    }

    public void onPause() {
        unRegisterReceiver();
    }

    private void init() {
        mDateFormat = getContext().getString(R.string.format_only_data);
        mTimeFormat = getContext().getString(R.string.format_time);
        mWeekFormat = getContext().getString(R.string.format_date_recommend);
        
        mTimeInfo = (TextView) findViewById(R.id.time);
        mDateInfo = (TextView) findViewById(R.id.date);
        mWeekInfo = (TextView) findViewById(R.id.week);
    }

    private void setDateTimeInfo() {
        Calendar c = mCalendar;
        // The first call fills the shared Calendar from the device clock. Later calls set it from
        // SystemUtil.getServerTimeMillis, so only refreshes after the first use that source.
        if (c == null) {
            c = mCalendar = Calendar.getInstance();
        } else {
            c.setTimeInMillis(SystemUtil.getServerTimeMillis());
        }
        mTimeInfo.setText(DateFormat.format(mTimeFormat, c));
        mDateInfo.setText(DateFormat.format(mDateFormat, c));
        mWeekInfo.setText(DateFormat.format(mWeekFormat, c));
    }

    private void registerReceiver() {
        // ACTION_TIME_TICK is sent once a minute and can only be received by a receiver registered
        // in code, as here.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        getContext().registerReceiver(mDateTimeReceiver, filter);
    }

    private void unRegisterReceiver() {
        getContext().unregisterReceiver(mDateTimeReceiver);
    }

}
