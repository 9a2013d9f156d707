/*
 * Binds a list of RecommendProgram items to reusable list cells of one fixed size. setItems swaps
 * the backing list and chooses between invalidating and refreshing the view. getView inflates a
 * cell once and then fills it from the program at that position. indexOf maps a program back to
 * its position. A program of type 100 gets a rotating top background, its own progress and heat
 * info; any other type gets the first background, zero progress and a message built from
 * timeUntilStartText.
 */
package com.alvilin.recommend.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.doule.video.R;
import com.alvilin.common.util.StringUtil;
import com.alvilin.common.widget.ViewScaler;
import com.alvilin.recommend.data.RecommendProgram;

import java.util.ArrayList;

/**
 * Adapter for a list of RecommendProgram cells. Row views are reused, and their child views are cached
 * in a ViewHolder kept as the view tag.
 */
public final class RecommendAdapter extends BaseAdapter {

    /**
     * Backgrounds cycled by position for type-100 cells; the modulus in getView keeps every
     * position inside these four entries.
     */
    private static final int[] topBgResIds = {
        R.drawable.recommend_top_bg1,
        R.drawable.recommend_top_bg2,
        R.drawable.recommend_top_bg3,
        R.drawable.recommend_top_bg4
    };

    private Context context;
    /**
     * Never null: it starts empty and setItems ignores null, so getCount, getItem and indexOf need
     * no null check.
     */
    private ArrayList<RecommendProgram> items;
    /**
     * Both dimensions are scaled with ViewScaler.scaleHeightPixels and applied to each newly
     * inflated cell.
     */
    private int itemWidth;
    private int itemHeight;

    public RecommendAdapter(Context context) {
        this.context = context;
        items = new ArrayList<RecommendProgram>();
        itemWidth = ViewScaler.scaleHeightPixels(this.context.getResources().getDimensionPixelSize(R.dimen.world_item_width_padding));
        itemHeight = ViewScaler.scaleHeightPixels(this.context.getResources().getDimensionPixelSize(R.dimen.world_item_height_padding));
    }

    /**
     * A list not equal to the current one invalidates the view, dropping old positions; an equal
     * list keeps positions and only asks for a redraw. Null input leaves the adapter unchanged.
     * The given list is stored, not copied.
     */
    public final void setItems(ArrayList<RecommendProgram> items) {
        if (items != null) {
            if (this.items == null || (this.items != null && !this.items.equals(items))) {
                this.items = items;
                notifyDataSetInvalidated();
            } else {
                this.items = items;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear scan using RecommendProgram.equals; when nothing matches it returns 0, the same value
     * as a match in the first row.
     */
    public final int indexOf(RecommendProgram program) {
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).equals(program)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they do not follow an item across setItems.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // A null view means no recycled cell is available; the cell is inflated, sized and its
        // children looked up once, then cached in the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.recommend_item_layout, null);
            view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            holder = new ViewHolder();
            holder.topView = view.findViewById(R.id.top_view);
            holder.gameTitle = (TextView) view.findViewById(R.id.game_title);
            holder.gameStartTime = (TextView) view.findViewById(R.id.game_start_time);
            holder.bottomView = view.findViewById(R.id.bottom_view);
            holder.heatView = (MarkView) view.findViewById(R.id.heat_view);
            holder.epgTitle = (TextView) view.findViewById(R.id.epg_title);
            holder.highlightInfo = (TextView) view.findViewById(R.id.highlight_info);
            holder.programProgress = (ProgressView) view.findViewById(R.id.program_progress);
            holder.shadowLayer = view.findViewById(R.id.shadow_layer);
            // Touch-mode styling is applied only at inflation, so a recycled cell keeps the
            // styling of the mode it was created in.
            if (view.isInTouchMode()) {
                view.setBackgroundResource(R.color.transparent);
                if (holder.shadowLayer != null) {
                    holder.shadowLayer.setBackgroundResource(R.drawable.pressed_drawable);
                }
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        RecommendProgram program = items.get(position);
        holder.gameTitle.setText(program.title);
        holder.gameStartTime.setText(context.getResources().getString(R.string.worldCup_game_start_time, program.startTimeText));
        holder.epgTitle.setText(program.epgTitle);
        holder.highlightInfo.setText(program.highlightText);
        // Example: position 5 with type 100 uses 5 % 4 = 1, recommend_top_bg2; the position is
        // also passed to setProgressDrawable.
        if (program.type == 100) {
            int id = position % topBgResIds.length;
            holder.topView.setBackgroundDrawable(context.getResources().getDrawable(topBgResIds[id]));
            holder.programProgress.setProgress(program.progress);
            holder.programProgress.setProgressDrawable(position);
            // A non-blank heatText wins; otherwise the heat view gets title, count and image URL.
            if (!StringUtil.isBlank(program.heatText)) {
                holder.heatView.setInfoText(program.heatText);
            } else {
                holder.heatView.setStarInfo(program.heatTitle, program.heatCount, program.heatImageUrl);
            }
        } else {
            // Background, progress and heat text are overwritten here as well, so a recycled cell
            // does not keep them from its previous program.
            holder.topView.setBackgroundDrawable(context.getResources().getDrawable(topBgResIds[0]));
            holder.programProgress.setProgress(0);
            holder.heatView.setInfoText(context.getResources().getString(R.string.program_begin_offset_info, program.timeUntilStartText));
        }

        return view;
    }

    /*package*/ final class ViewHolder {
        View topView;
        TextView gameTitle;
        TextView gameStartTime;
        View bottomView;
        MarkView heatView;
        TextView epgTitle;
        TextView highlightInfo;
        ProgressView programProgress;
        View shadowLayer;
    }

}
