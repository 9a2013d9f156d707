/*
 * Shows or hides an empty-state hint in an Activity. The hint is a container view, a text view
 * filled with an ActionItem's HTML description, and four tag images inside the container. The
 * constructor looks up every view once, so it must run after the Activity's layout is set.
 * showHint and hideHint then only change text and visibility on those cached views.
 */
package com.alvilin.livevideo.widget;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilin.common.api.impl.types.ActionItem;
import com.alvilin.livevideo.R;

public final class EmptyHintHelper {
    private View emptyHintView;
    private TextView emptyTextView;
    private ImageView tvTagView;
    private ImageView videoTagView;
    private ImageView varietyTagView;
    private ImageView animationTagView;

    public EmptyHintHelper(Context context) {
        // The context must be an Activity. The text view is searched in the whole Activity, while
        // the tag images are searched only inside the hint container.
        this.emptyHintView = ((Activity) context).findViewById(R.id.empty_hint);
        this.emptyTextView = ((TextView) ((Activity) context).findViewById(R.id.empty_text));
        this.tvTagView = ((ImageView) this.emptyHintView.findViewById(R.id.tag_view_tv));
        this.videoTagView = ((ImageView) this.emptyHintView.findViewById(R.id.tag_view_video));
        this.varietyTagView = ((ImageView) this.emptyHintView.findViewById(R.id.tag_view_variety));
        this.animationTagView = ((ImageView) this.emptyHintView.findViewById(R.id.tag_view_animation));
    }

    public final void hideHint() {
        this.emptyHintView.setVisibility(View.GONE);
        this.emptyTextView.setVisibility(View.GONE);
    }

    public final void showHint(ActionItem actionItem, boolean showTags) {
        // A null item changes nothing, so a hint already on screen stays as it was.
        if (actionItem != null) {
            this.emptyHintView.setVisibility(View.VISIBLE);
            this.emptyTextView.setText(Html.fromHtml(actionItem.description));
            this.emptyTextView.setVisibility(View.VISIBLE);
            int visibility = showTags ? View.VISIBLE : View.GONE;
            this.tvTagView.setVisibility(visibility);
            this.videoTagView.setVisibility(visibility);
            this.varietyTagView.setVisibility(visibility);
            this.animationTagView.setVisibility(visibility);
        }
    }
}
