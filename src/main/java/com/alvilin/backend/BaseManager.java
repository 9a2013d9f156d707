package com.alvilin.backend;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvilin.common.util.LogUtil;

/**
 * Base of the managers that run inside BackendService. Each manager owns its handler thread(s):
 * start creates them, stop releases them, and the helpers below post to getHandler().
 */
public abstract class BaseManager {

    public void start() {
        createHandlers();
    }

    public void stop() {
        releaseHandlers();
    }

    protected abstract void createHandlers();

    protected abstract void releaseHandlers();

    protected abstract Handler getHandler();

    protected abstract String getTag();

    protected String getMessageName(int what) {
        return String.valueOf(what);
    }

    /** Sends an empty message with the given code after the delay. */
    protected final void scheduleMessage(int what, long delay) {
        getHandler().sendEmptyMessageDelayed(what, delay);
    }

    protected final void sendDelayedMessage(Message msg, long delay) {
        getHandler().sendMessageDelayed(msg, delay);
    }

    protected final void cancelMessage(int what) {
        getHandler().removeMessages(what);
    }

    /** A handler of this manager: logs each message by name before the subclass handles it. */
    public class BackendHandler extends Handler {

        public BackendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LogUtil.verbose(BaseManager.this.getTag(), "handle message: " + BaseManager.this.getMessageName(msg.what));
        }
    }
}
