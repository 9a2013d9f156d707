/*
 * Reads and sets the music stream volume as a level from 0 to the stream maximum, remembering the
 * last audible level so a mute can be undone. Every change goes through applyVolume, which picks
 * the target, clamps it, writes it, re-reads the real volume and calls the listener. Because of
 * that last step, setListener must be called before any change.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

public final class VolumeHelper {

    // Listener that defines how UI updates when volume changes
    public static interface VolumeChangeListener {
        public void onUpdateUI();
    }

    // Handle to system audio manager for changing volume
    private AudioManager audioManager;
    // Current system volume level
    private int currentLevel;
    // Max system volume level
    private int maxLevel;
    /**
     * The maximum divided by itself gives 1.0 for any positive maximum, so a level equals one
     * stream volume unit.
     */
    private float volumeStep;
    // Listener that defines how UI updates when volume changes
    private VolumeChangeListener listener;

    // Last system volume level that is bigger than zero
    private int lastAudibleLevel;

    public VolumeHelper(Context context) {
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeStep = (float) maxLevel / maxLevel;
        refreshCurrentLevel();
        if (isMuted()) {
            // Starting muted sets the restore level to 1, so the first unmute is audible.
            lastAudibleLevel = 1;
        }
    }

    public final void setListener(VolumeChangeListener listener) {
        this.listener = listener;
    }

    // Apply setting volume level
    private void applyVolume(int volumeLevel, boolean onlyOpenVolume) {
        // While muted, every request except a positive setLevel restores lastAudibleLevel, so mute
        // and volumeUp unmute to the earlier level.
        if (isMuted()) {
            if (!onlyOpenVolume || volumeLevel <= 0) {
                volumeLevel = lastAudibleLevel;
            }
        }

        if (volumeLevel < 0) {
            volumeLevel = 0;
        } else if (volumeLevel > maxLevel) {
            volumeLevel = maxLevel;
        }

        int volume = (int) (volumeLevel * volumeStep);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Only update lastAudibleLevel when system volume is not mute
        if (!isMuted()) {
            lastAudibleLevel = currentLevel;
        }
        refreshCurrentLevel();
        listener.onUpdateUI();
    }

    public final void refreshCurrentLevel() {
        int level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentLevel = (int) (level / volumeStep);
        // Any remainder rounds the level up; with a step of 1.0 there is none.
        if (level % volumeStep > 0) {
            currentLevel += 1;
        }
    }

    public final int getCurrentLevel() {
        return currentLevel;
    }

    public final int getMaxLevel() {
        return maxLevel;
    }

    public final boolean isMuted() {
        return currentLevel == 0;
    }

    public final void volumeUp() {
        applyVolume(currentLevel + 1, false);
    }

    public final void volumeDown() {
        // When muted with a remembered level of 1 or less, volume down does nothing. Otherwise the
        // muted branch in applyVolume restores the remembered level.
        if (isMuted() && lastAudibleLevel <= 1) {
            return;
        }
        applyVolume(currentLevel - 1, false);
    }

    public final void mute() {
        applyVolume(0, false);
    }

    public final void setLevel(int volumeLevel) {
        applyVolume(volumeLevel, true);
    }

    public final boolean handleKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeUp();
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeDown();
                return true;

            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                mute();
                return true;

            default:
                return false;
        }
    }

    public static boolean isVolumeKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return true;

            default:
                return false;
        }
    }

}
