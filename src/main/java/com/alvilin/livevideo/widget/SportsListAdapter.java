/*
 * Program list adapter that differs from its parent only in inflating each row from the
 * sports_item layout.
 */
package com.alvilin.livevideo.widget;

import android.content.Context;

import com.alvilin.common.image.ImageFetcher;
import com.alvilin.livevideo.R;

public final class SportsListAdapter
  extends ProgramListAdapter
{
  public SportsListAdapter(Context context, ImageFetcher imageFetcher)
  {
    super(context, imageFetcher);
  }

  @Override
  protected final int getLayoutResId()
  {
    return R.layout.sports_item;
  }
}
