package com.alvilin.livevideo.adapter;

/**
 * 可在列表销毁时清空数据的adapter。
 */
public interface ClearableAdapter {
    void clearItems();
}
