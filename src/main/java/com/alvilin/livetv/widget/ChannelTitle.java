/*
 * Channel banner that shows a channel number and name and lets the user type a channel number with
 * the digit keys. Digits collect in sb, and each digit restarts a 3-second timer. workRunner
 * parses the buffer, asks the hosting TvUiActivity to switch to that number and clears the buffer;
 * it runs when the timer expires, when the fourth digit arrives, or on CENTER/ENTER. mHandler
 * drives the UI: SET_CONTENT previews the number and matching name, SHOW_TITLE shows the banner,
 * and every change to VISIBLE schedules HIDE_TITLE 3 seconds later. onFinishInflate must run first
 * because it binds both text views.
 */
package com.alvilin.livetv.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.entity.livetv.Channel;
import com.alvilin.common.widget.ScaleLayoutParamsLinearLayout;
import com.alvilin.livetv.TvUiActivity;

import java.util.Collections;
import java.util.List;

/**
 *
 * 频道趴底
 *
 */
public class ChannelTitle extends ScaleLayoutParamsLinearLayout {
    private static final String TAG = "ChannelTitle";

    /**
     * Digit count at which the switch runs immediately; shorter input waits for the timeout.
     */
    private static final int MAX_CHANNEL_NUM = 4;
    
    private TextView mChNum = null;
    private TextView mChName = null;
    private Channel  mChannel;
    private List<Channel> mCurrentChannelList;

    public ChannelTitle(Context context) {
        super(context);
    }

    public ChannelTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs onFinishInflate to have run, unlike setChannel, which checks for unbound views.
     */
    public void setTitle(String chNum, String name) {
        mChName.setText(name);
        mChNum.setText(chNum);
    }

    public void setChannel(Channel channel) {
        mChannel = channel;
        if (null != mChannel && mChName != null && mChNum != null) {
            // A null name is shown as "null" through String.valueOf.
            mChName.setText(String.valueOf(mChannel.name));
            mChNum.setText(String.valueOf(mChannel.num));
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mChNum = (TextView) findViewById(R.id.channel_num);
        mChName = (TextView) findViewById(R.id.channel_name);
        if (mChNum == null || mChName == null) {
          // Inflation fails at once when either text view is missing, since every setter
          // dereferences them.
          throw new InflateException("do you miss some widgets in a ChannelTitle?");
        }
        // Starts empty, so until setChannelList is called the preview finds no match instead of
        // touching null.
        mCurrentChannelList = Collections.emptyList();
    }
    
    /**
     * The list is kept by reference; a null list makes the preview leave the name unchanged.
     */
    public void setChannelList(List<Channel> channelList) {
        mCurrentChannelList = channelList;
    }
    
    @Override
    public void setTag(Object tag) {
        // A Channel tag also updates the text, a null tag blanks both fields, and any other tag
        // leaves the text as it is.
        super.setTag(tag);
        if (tag == null) {
            mChNum.setText("");
            mChName.setText("");
        } else {
            if (tag instanceof Channel) {
                Channel channel = (Channel) tag;
                mChNum.setText("" + channel.num);
                mChName.setText(channel.name);
            }
        }
    }
    
    private char convertkeyCode(int keyCode) {
        // Non-digit keys return char 0, which acceptInput treats as no digit.
        char resultChar = 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                resultChar = '0';
                break;
            case KeyEvent.KEYCODE_1:
                resultChar = '1';
                break;
            case KeyEvent.KEYCODE_2:
                resultChar = '2';
                break;
            case KeyEvent.KEYCODE_3:
                resultChar = '3';
                break;
            case KeyEvent.KEYCODE_4:
                resultChar = '4';
                break;
            case KeyEvent.KEYCODE_5:
                resultChar = '5';
                break;
            case KeyEvent.KEYCODE_6:
                resultChar = '6';
                break;
            case KeyEvent.KEYCODE_7:
                resultChar = '7';
                break;
            case KeyEvent.KEYCODE_8:
                resultChar = '8';
                break;
            case KeyEvent.KEYCODE_9:
                resultChar = '9';
                break;
        }
        return resultChar;
    }
    
    /**
     * Digits typed so far; emptied after each switch attempt.
     */
    StringBuilder sb = new StringBuilder();
    private Runnable   workRunner = new Runnable() {
        @Override
        public void run() {
            int num = 0;
            try {
              // An empty buffer, such as ENTER with nothing typed, fails to parse and leaves num
              // at 0.
              num = Integer.valueOf(sb.toString());
            } catch (Exception e) {
              e.printStackTrace();
            }
            // Channel 0, typed as "0" or "00", is never switched to.
            if (num > 0) {
                Log.d(TAG, "swich channel " + sb.toString());
                // The switch only happens when the view's context is TvUiActivity itself;
                // otherwise the digits are discarded.
                if (getContext() instanceof TvUiActivity) {
                  ((TvUiActivity) getContext()).swicthChannelByNum(num);
                }
            }
            // Cleared in every case so the next digit starts a new number.
            sb.setLength(0);
        }
    };
    
    private void acceptInput(int keyCode) {
        // CENTER or ENTER submits at once without showing the banner.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            getHandler().post(workRunner);
        } else {
            // Every other key, digit or not, shows the banner and so restarts its hide timer.
            mHandler.sendEmptyMessage(SHOW_TITLE);
            //转化为对应的数字
            char inputChar = convertkeyCode(keyCode);
            if (inputChar != 0) {
                // Removing the pending run restarts the wait with each digit: typing 1 then 2
                // switches to 12 three seconds after the 2.
                getHandler().removeCallbacks(workRunner);
                sb.append(inputChar);
                mHandler.sendEmptyMessage(SET_CONTENT);
                // "12" waits for the timer, while a fourth digit, as in "1234", switches at once.
                if (sb.length() < MAX_CHANNEL_NUM) {
                    getHandler().postDelayed(workRunner, 3000);
                } else {
                    getHandler().post(workRunner);
                }
            }
        }
    }
    
    protected static final int SET_CONTENT   = 10;
    /**
     * SHOW_TITLE and HIDE_TITLE have the same values as View.VISIBLE (0) and View.GONE (8).
     */
    private static final int SHOW_TITLE      = 0;
    private static final int HIDE_TITLE      = 8;
    /**
     * Created without a Looper argument, so it handles messages on the thread that constructed the
     * view.
     */
    Handler                  mHandler        = new Handler() {
                                                 @Override
                                                 public void handleMessage(
                                                         Message msg) {
                                                     switch (msg.what) {
                                                         case SET_CONTENT:
                                                             int num = 0;
                                                             try {
                                                                 // "0123" parses to 123, so leading zeros still match
                                                                 // channel 123.
                                                                 num = Integer.valueOf(sb.toString());
                                                             } catch (Exception e) {
                                                                 e.printStackTrace();
                                                             }
                                                             // Preview: shows the typed digits and the name of
                                                             // the first channel whose num matches. With no
                                                             // match the name shows "unknown channel". With a
                                                             // null list the name is left unchanged. A value of 0
                                                             // changes only the name.
                                                             if (num > 0) {
                                                                 mChNum.setText(sb.toString());
                                                                 if (mCurrentChannelList != null) {
                                                                     for (Channel ch : mCurrentChannelList) {
                                                                         if (ch.num == num) {
                                                                             mChName.setText(ch.name);
                                                                             return;
                                                                         }
                                                                     }
                                                                     mChName.setText(R.string.unknow_channel);
                                                                 }
                                                             } else {
                                                                 mChName.setText(R.string.unknow_channel);
                                                             }
                                                             break;
                                                         case SHOW_TITLE:
                                                             // Goes through the overridden setVisibility, so
                                                             // showing the banner also schedules its hide.
                                                             setVisibility(View.VISIBLE);
                                                             break;
                                                         case HIDE_TITLE:
                                                             setVisibility(View.GONE);
                                                             break;
                                                         default:
                                                             break;
                                                     }
                                                 }
                                             };
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        
        // Each VISIBLE call, from here or from outside, restarts the 3-second auto-hide; other
        // values leave a pending hide in place.
        switch (visibility) {
            case View.VISIBLE:
                mHandler.removeMessages(HIDE_TITLE);
                mHandler.sendEmptyMessageDelayed(HIDE_TITLE, 3000);
                break;
            
            default:
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //实现了换台功能，从此拦截掉所有按键事件
        final int action = event.getAction();
        // Only ACTION_DOWN events feed the digit input; the method returns true for every key
        // either way.
        if (action == KeyEvent.ACTION_DOWN) {
          acceptInput(keyCode);
        }
        return true;
    }

}
