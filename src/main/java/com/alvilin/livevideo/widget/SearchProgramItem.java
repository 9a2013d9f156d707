/*
 * Search result tile that highlights the matched keyword inside the title. setTitle is overridden
 * to do nothing, so the base class's title call is dropped. Each setItemData override then calls
 * highLightKeyword, which either marks a span in a MarqueeTextView or falls back to
 * super.setTitle. Match positions count only letters and digits, skipping punctuation and spaces.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.MarqueeTextView;

/**
 * This is used for search result video item view
 */
public class SearchProgramItem extends ProgramItem {
    // 标题由 highLightKeyword 设置
    @Override
    protected void setTitle(String title) {
    }

    /**
     * 高亮关键字
     */
    protected void highLightKeyword(VideoInfo videoInfo) {
        // Stays false unless a highlight is applied, so the plain title is set as a fallback.
        boolean setTextHighLight = false;
        if (isMatchPositionValid(videoInfo)) {
            // high light
            int startHighLight = videoInfo.startPosition;
            int endHighLight = videoInfo.endPosition;
            char[] textChars = videoInfo.title.toCharArray();
            int start = 0;
            int end = 0;
            // 位置只按字母和数字计数
            for (int index = 0; index < textChars.length; index++) {
                char c = textChars[index];
                // For example, with title "A-B C", start 1 and end 3, the counted chars are A, B
                // and C at indices 0, 2 and 4. B sets start to 2, C sets end to 5, and "B C" is
                // highlighted.
                if (Character.isUnicodeIdentifierStart(c) || Character.isDigit(c)) {
                    if (startHighLight == 0) {
                        start = index;
                    }

                    if (endHighLight == 1) {
                        end = index + 1;
                        break;
                    }

                    startHighLight--;
                    endHighLight--;
                }
            }

            // end stays 0 when the title has fewer counted chars than endPosition, so the plain
            // title is used.
            if (end > 0 && mTitle instanceof MarqueeTextView) {
                ((MarqueeTextView) mTitle).setTextHighLight(videoInfo.title, start, end);
                setTextHighLight = true;

            }
        }

        if (!setTextHighLight) {
            super.setTitle(videoInfo.title);
        }

    }

    /**
     * 验证是有匹配度信息
     */
    private boolean isMatchPositionValid(VideoInfo videoInfo) {
        // The bounds here use the raw title length, even though the loop counts only letters and
        // digits.
        final String videoTitle = videoInfo.title;
        // check high light position
        if (StringUtil.isBlank(videoTitle)
                || videoInfo.startPosition < 0 || videoInfo.endPosition > videoTitle.length()
                || videoInfo.startPosition >= videoInfo.endPosition) {
            return false;
        }

        return true;
    }

    public SearchProgramItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SearchProgramItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchProgramItem(Context context) {
        super(context);
    }

    @Override
    public void setItemData(VideoInfo info, int previewMode) {
        super.setItemData(info, previewMode);
        highLightKeyword(info);
    }

    @Override
    public void setItemData(VideoInfo info) {
        super.setItemData(info);
        highLightKeyword(info);
    }
}
