package com.alvilin.mediacenter.player;

/**
 * 系统播放器（硬解）：android.media.MediaPlayer 的包装。
 */
public class DefMediaPlayer extends SystemMediaPlayer {
}
