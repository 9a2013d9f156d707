/*
 * A mutable holder that bundles a numbered, named batch of channels with the
 * ChannelRequestCallback to notify.
 */
package com.alvilin.common.entity.livetv;

import com.alvilin.backend.channel.ChannelDbManager.ChannelRequestCallback;

import java.util.List;

public final class ChannelRequest {
    public int id;
    public String name;
    
    public List<Channel> channels;
    public ChannelRequestCallback callback;

    public ChannelRequest(int id, String name, List<Channel> channels,
            ChannelRequestCallback callback) {
        this.id = id;
        this.name = name;
        // Keeps the caller's list itself, not a copy.
        this.channels = channels;
        this.callback = callback;
    }
}
