/*
 * Forwards statistic session events and flush requests to an agent made by StatisticAgentFactory,
 * running every agent call on one HandlerThread. The agent may be null, so event and flush
 * handling try to create it again each time and drop the request if creation still fails.
 * registerAgentListener subscribes to the "statistic_agent" plugin; an update there queues
 * MSG_UPDATE_STATISTIC_AGENT, which exits the old agent and builds a new one on the handler
 * thread. stop removes that listener.
 */
package com.alvilin.backend.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.alvilin.backend.BackendService;
import com.alvilin.backend.BaseManager;
import com.alvilin.common.util.LogUtil;
import com.alvilin.plugincenter.misc.statistic.AbsStatisticAgent;
import com.alvilin.plugincenter.misc.statistic.StatisticAgentFactory;
import com.alvilin.pluginservice.IPluginUpdateCallback;

import java.util.Map;

/**
 * 数据统计模块后台管理
 */
public final class DataStatisticsManager extends BaseManager {
    
    /**MSG_WHAT**/
    private static final int MSG_ON_SESSION_EVENT = 1;
    
    private static final int MSG_FLUSH_SESSION = 2;
    
    private static final int MSG_UPDATE_STATISTIC_AGENT = 3;
    
    private BackendService service;
    
    private HandlerThread thread;
    
    private Handler handler;
    
    /**
     * May be null after construction; later reads and replacements happen only on the handler
     * thread.
     */
    private AbsStatisticAgent agent;
    
    public DataStatisticsManager(BackendService service) { 
        this.service = service;
        agent = StatisticAgentFactory.create(service);
        if (agent == null) {
            LogUtil.info(getTag(), "statistic agent is null &&&&&&&&&&&&&&&&&&&");
        }
    }
    
    public final void postSessionEvent(Map<String, Object> dataBuffer) {
        // Uses the handler field directly rather than getHandler, so createHandlers must have run
        // first; the map itself is passed on without copying here.
        Message msg = handler.obtainMessage(MSG_ON_SESSION_EVENT, dataBuffer);
        handler.sendMessage(msg);
    }
    
    public final void flushSession() {
        scheduleMessage(MSG_FLUSH_SESSION, 0);
    }
    
    public final void updateStatisticAgent() {
        scheduleMessage(MSG_UPDATE_STATISTIC_AGENT, 0);
    }
    
    final class StatisticsHandler extends Handler {

        public StatisticsHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ON_SESSION_EVENT:
                // A message whose obj is not a Map is ignored.
                if (msg.obj instanceof Map<?, ?>) {
                    if (agent == null) {
                        agent = StatisticAgentFactory.create(service);
                        if (agent == null) {
                            // With no agent available, the event is dropped rather than queued.
                            return;
                        }
                    }
                    agent.onSessionEvent((Map<String, Object>)msg.obj);
                }
                break;
            case MSG_FLUSH_SESSION:
                if (agent == null) {
                    agent = StatisticAgentFactory.create(service);
                    if (agent == null) {
                        return;
                    }
                }
                agent.flush();
                break;
            case MSG_UPDATE_STATISTIC_AGENT:
                if (agent != null) {
                    // The old agent is exited before it is replaced; if the factory returns null,
                    // later events and flushes retry creation.
                    agent.exit();
                }
                agent = StatisticAgentFactory.create(service);
                break;
            default:
                break;
            }
        }
    }

    @Override
    protected final void createHandlers() {
        if (handler == null) {
           thread = new HandlerThread(getTag());
           thread.start();
           handler = new StatisticsHandler(thread.getLooper());
        }
    }

    @Override
    public final void stop() {
        super.stop();
        service.removePluginListener("statistic_agent", agentListener);
    }

    @Override
    protected final void releaseHandlers() {
        // Assumes createHandlers has run; clearing the queue first means pending events are
        // discarded before the thread quits.
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }

    @Override
    protected final Handler getHandler() {
        // Calls createHandlers every time, which does nothing once the handler exists.
        createHandlers();
        return handler;
    }

    @Override
    protected final String getTag() {
        return "DataStatisticsManager";
    }

    @Override
    protected final String getMessageName(final int what) {
        // Unknown codes keep their number in the name for logging.
        String msgName = "UNKNOWN MESSAGE " + what;
        switch (what) {
        case MSG_FLUSH_SESSION:
            msgName = "MSG_FLUSH_SESSION";
            break;
        case MSG_ON_SESSION_EVENT:
            msgName = "MSG_ON_SESSION_EVENT";
            break;
        case MSG_UPDATE_STATISTIC_AGENT:
            msgName = "MSG_UPDATE_STATISTIC_AGENT";
            break;
        default:
            break;
        }
        return msgName;
    }

    private IPluginUpdateCallback.Stub agentListener =  new IPluginUpdateCallback.Stub() {
        
        @Override
        public final void onUpdate() throws RemoteException {
            LogUtil.debug("DataStatisticsManager", "updateStatisticAgent");
            updateStatisticAgent();
        }
    };
    
    public final void registerAgentListener() {
        // Must pair with stop, which removes the same listener object under the same key.
        service.addPluginListener("statistic_agent", agentListener);
    }
    
}
