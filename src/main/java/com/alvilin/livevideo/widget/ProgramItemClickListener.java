/*
 * Opens the detail screen for a clicked VideoInfo, passing its category id, id, poster URL and
 * title; items whose category id is 0 are ignored. The adapter behind the clicked view must return
 * VideoInfo objects.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.alvilin.common.api.impl.types.VideoInfo;
import com.alvilin.common.util.SystemUtil;

public final class ProgramItemClickListener
  implements AdapterView.OnItemClickListener
{
  private Context context;

  public ProgramItemClickListener(Context context)
  {
    this.context = context;
  }

  @Override
  public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
      VideoInfo videoInfo = (VideoInfo)parent.getItemAtPosition(pos);
      if (videoInfo.categoryId != 0)
          SystemUtil.startDetailActivity(this.context, videoInfo.categoryId, videoInfo.id, videoInfo.getPosterUrl(), videoInfo.title);
  }
}
