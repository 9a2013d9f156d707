/*
 * Single-method listener that receives state as a map from string keys to object values.
 */
package com.alvilin.datacenter.statistic;

import java.util.Map;

public interface OnStateChangeCallback {
    
    /**
     * 状态发生改变时的回调接口
     */
    public void onStateChange(Map<String, Object> stateMap);
}
