/*
 * Stand-in for the software decoding engine, which can't be had: AbsMediaPlayer finds this class by
 * name (isSupportSoftDecode) and plays decoder type 0 with it. It decodes nothing itself: the
 * media goes through the system's MediaPlayer, as with DefMediaPlayer, but under a player of its
 * own, so the players take it for the software decoder. Like the engine, it starts playback at the
 * offset that setDataSource gives it (VideoView seeks itself only for decoder type 1).
 */
package com.alvilin.mediacenter.player;

import java.io.IOException;

public class SoftMediaPlayer extends SystemMediaPlayer {

    private int mStartOffset;

    @Override
    public void setDataSource(String path, int offset) throws IOException {
        mStartOffset = offset;
        super.setDataSource(path, offset);
    }

    @Override
    public void setDataSource(String path, int offset, int delay) throws IOException {
        mStartOffset = offset;
        super.setDataSource(path, offset, delay);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(listener == null ? null : new OnPreparedListener() {
            @Override
            public void onPrepared(AbsMediaPlayer mp) {
                if (mStartOffset > 0) {
                    seekTo(mStartOffset);
                }
                listener.onPrepared(mp);
            }
        });
    }
}
