/*
 * Stand-in for the software decoding engine, which can't be had: AbsMediaPlayer finds this class by
 * name (isSupportSoftDecode) and plays decoder type 0 with it. It decodes nothing itself: the
 * media goes through the system's MediaPlayer, as with DefMediaPlayer, but under a player of its
 * own, so the players take it for the software decoder.
 */
package com.alvilin.mediacenter.player;

public class SoftMediaPlayer extends SystemMediaPlayer {
}
