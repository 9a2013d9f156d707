/*
 * A program list item for sports entries that adds a duration text, uses its own loading drawable
 * and normalizes titles before showing them. Title text goes through optimizationText, which swaps
 * bracket and exclamation characters, removes 『』 and maps full-width characters to half-width
 * ones.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.livevideo.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SportsItem extends ProgramItem {

    private TextView mDuration; // 时长

    public SportsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SportsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SportsItem(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDuration = (TextView) findViewById(R.id.program_duration);
    }

    @Override
    protected void setSelected(ProgramItem item, boolean selected) {
    }

    @Override
    public void setItemData(VideoInfo info, int previewMode) {
        super.setItemData(info, previewMode);
        // Runs after the parent fills the common fields; mDuration must have been found in
        // onFinishInflate.
        mDuration.setText(info.durations);
    }

    @Override
    protected int getLoadingBgId() {
        return R.drawable.download_icon;
    }

    @Override
    protected void setTitle(String title) {
        super.setTitle(optimizationText(title));
    }

    // Replaces full-width punctuation and characters with their half-width forms.
    private String optimizationText(String text){
        try {
            String replaced = text.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!");
            // 『 and 』 are removed entirely, not replaced.
            Pattern p = Pattern.compile("[『』]");
            Matcher m = p.matcher(replaced);
            // trim runs before the ideographic-space mapping, so such spaces at the ends survive
            // as plain spaces.
            String trimmed = m.replaceAll("").trim();
            char [] src = trimmed.toCharArray();
            for (int i = 0; i < src.length; i++) {
                // 12288 maps to an ordinary space.
                if (src[i]== 12288) {
                    src[i] = ' ';
                    continue;
                }
                // The bounds are exclusive, so 65280 and 65375 are left as is. Anything between
                // shifts down by 65248; for example, 65281 becomes 33.
                if (src[i] > 65280 && src[i] < 65375) {
                    src[i] = (char) (src[i] - 65248);
                }
            }
            return new String(src);
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
        return text;
    }
}
