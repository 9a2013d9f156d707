/*
 * Samples frame rates during playback only while smart decoding is on and the decoder type is not
 * 1, storing one sample per new position in an array sized from settings. Once the array is full,
 * the next accepted call averages the samples. A low average notifies the listener. Otherwise
 * checking either restarts or stops for good. Changing the decoder type discards the samples.
 */
package com.alvilin.mediacenter;

import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.LogUtil;

/**
 * decoder帧率监视器
 * 智能解码开启时记录播放中的帧率，样本记满后若平均帧率过低则通知监听者
 */
public final class FrameRateChecker {

    /**
     * 检查是否已完成
     */
    private boolean checkComplete;

    private FrameRateListener listener;
    /**
     * 上一次记录的播放位置
     */
    private int lastPosition = 0;

    /**
     * 当前记录的次数
     */
    private int frameCount = 0;

    /**
     * 跳过的次数
     */
    private int delayCount = 0;

    /**
     * 记录的帧率样本
     */
    private float frameRates[];

    /**
     * 检查通过后是否重新开始检查
     */
    private boolean canRestart = true;

    /**
     * 当前解码器
     */
    private int decoderType;

    /**
     * 是否智能解码开启
     */
    private boolean smartDecoder;

    /**
     * @param decoder 当前解码器
     */
    public FrameRateChecker(int decoder, boolean smart) {
        decoderType = decoder;
        smartDecoder = smart;
        // With smart decoding off, resetData returns early and frameRates stays null;
        // recordFrameRate returns before reading it in that case.
        resetData();
    }

    public final void recordFrameRate(int position, float frameRate) {
        if (!smartDecoder || decoderType == 1 || frameRate <= 0 || Float.isNaN(frameRate)
            || checkComplete) {
            LogUtil.info("DecoderManager", "mIsSmartDecoder = " + smartDecoder + "; mDecoder = " + decoderType + "; frameRate = " + frameRate
                + "; mIsCheckComplete = " + checkComplete);
            return;
        }
        if (delayCount++ < 0) {
            LogUtil.info("DecoderManager", "delay time : " + delayCount);
            return;
        }
        // lastPosition starts at 0, so a sample reported at position 0 right after a reset is
        // skipped.
        if (lastPosition == position) {
            LogUtil.info("DecoderManager", "mLastPosition = position");
            return;
        }
        // For example, with decodeDetectionTime 5, five calls fill indices 0 to 4, and the sixth
        // call computes the average.
        if (frameCount < frameRates.length) {
            LogUtil.info("DecoderManager", "setCurrentFrameRate frameRate = " + frameRate + "; mTime = " + frameCount);
            lastPosition = position;
            frameRates[frameCount] = frameRate;
            frameCount++;
            return;
        }

        // 样本已记满，计算平均帧率
        float frameAverage = 0;
        for (float frame : frameRates) {
            frameAverage += frame;
        }
        // A zero-length array gives 0/0, which is NaN; the comparison below is then false, so the
        // else branch runs.
        frameAverage = frameAverage / frameRates.length;
        LogUtil.info("DecoderManager", "averageFrame = " + frameAverage + "; AppSettings.decodeMinVideoFrames = " + AppSettings.decodeMinVideoFrames);
        if (frameAverage < AppSettings.decodeMinVideoFrames) {
            // The samples are neither reset nor marked complete here, so every later accepted call
            // repeats the average and notifies again.
            if (listener != null) {
                listener.onVideoFrameRateTooLow();
            }
        } else {
            if (canRestart) {
                resetData();
            } else {
                checkComplete = true;
            }
        }

    }

    public final void setListener(FrameRateListener l) {
        listener = l;
    }

    public final void setDecoderType(int decoderType) {
        this.decoderType = decoderType;
        resetData();
    }

    private void resetData() {
        if (!smartDecoder) {
            return;
        }
        LogUtil.info("DecoderManager", "initData");
        lastPosition = 0;
        frameCount = 0;
        delayCount = 0;
        checkComplete = false;
        frameRates = new float[AppSettings.decodeDetectionTime];
        // Restarting after a passing check happens only when the setting equals exactly 1.
        canRestart = AppSettings.decodeIsContinueCheck == 1;
    }

    public interface FrameRateListener {
        void onVideoFrameRateTooLow();
    }

}
