/*
 * Shows photos from a list of WeixinMediaData by swapping two stacked RotateViews, either one at a
 * time via showImageAtPosition or as a timed slideshow. Playback runs as a loop:
 * setStartPlayImagePosition picks a start index, startPlayImage animates the image in and queues
 * MSG_PLAY_IMAGE, and mUiHandler advances the index and calls startPlayImage again until stopped
 * or, in NORMAL mode, the end of the list. Rotation keeps per-photo state (rotateDegrees,
 * rotatePosition, tempRotateView). saveRotateBitmap2SD writes the rotated bitmap on a worker
 * thread and reports back through the same handler, which clears that state and notifies the
 * listeners.
 */
package com.alvilin.weixin.weixinphoto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.doule.video.R;
import com.alvilin.common.animation.AnimationHelper;
import com.alvilin.common.animation.effect.FirstInAnimation;
import com.alvilin.common.animation.effect.FirstOutAnimation;
import com.alvilin.common.animation.effect.LastInAnimation;
import com.alvilin.common.animation.effect.LastOutAnimation;
import com.alvilin.common.animation.effect.SecondInAnimation;
import com.alvilin.common.animation.effect.SecondOutAnimation;
import com.alvilin.common.animation.effect.SlideInAnimation;
import com.alvilin.common.animation.effect.SlideOutAnimation;
import com.alvilin.common.cache.validate.BitmapUtils;
import com.alvilin.common.config.AppSettings;
import com.alvilin.common.util.LogUtil;
import com.alvilin.weixin.weixinphoto.cache2.ShareController;
import com.alvilin.weixin.weixinphoto.data.WeixinMediaData;

import java.io.File;
import java.util.List;

/**
 * @name PhotoLayout
 * @Description 图片展示及相应动画效果的布局
 */
public class PhotoLayout extends FrameLayout
{
  public static final String TAG = "Photo";

  //当前银幕上显示的图片
  private RotateView mCurrentPhotoView;
  //下一张展示的图片
  private RotateView mNextPhotoView;
  /**
   * Whichever of the two photo views was visible at the last rotateImage call; saveRotateBitmap2SD
   * reads its drawable and angle, and the save result handler resets it.
   */
  private RotateView tempRotateView;
  //播放时提示信息
  private ReminderView mReminderView;
  private ProgressBar mLoadingView;

  /**
   * Loads a media item into a given view; showImageAtPosition skips loading the image when this is
   * unset.
   */
  private ShareController mControler;

  /**
   * Kept by reference as passed in; every position held by this class indexes into it, and showing
   * or playing does nothing until it is set and non-empty.
   */
  private List<WeixinMediaData> data;

  /**
   * Message codes handled by mUiHandler; their values only need to differ from each other.
   */
  private final int MSG_PLAY_IMAGE = 9;

  /**
   * Posted from the save worker thread with arg1 set to the saved photo's position and obj set to
   * the Boolean outcome.
   */
  private final int MSG_RETURN_ROTATE_IMAGE_RESULT = 16;
  /**
   * Posted on the calling thread just before the save thread starts, so onRotateSaveStart is
   * delivered through the handler like the finish event.
   */
  private final int MSG_RETURN_ROTATE_IMAGE_BEFORE = 17;

  //是否在播放图片
  private boolean isPlaying = false;
  //当前播放图片的位置
  private int mCurrentPlayImagePosition = -1;

  //图片播放方式
  private PlayMode playMode = PlayMode.REPEAT;
  //图片播放中进入动画
  private static Class[] inAnimations = new Class[]{
      FirstInAnimation.class,
      SecondInAnimation.class, SlideInAnimation.class, LastInAnimation.class, LastInAnimation.class};
  //图片播放中退出动画
  private static Class[] outAnimations = new Class[]{
      FirstOutAnimation.class,
      SecondOutAnimation.class, SlideOutAnimation.class, LastOutAnimation.class, LastOutAnimation.class};

  //图片进入动画持续时间
  private static int ANIM_IN_DURATION = 1000;
  //图片退出动画持续时间
  private static int ANIM_OUT_DURATION = 1000;
  //图片播放循环间隔
  private static int PLAY_CYCLE_DURATION = AppSettings.weixinPhotoSlideDuration;

  /**
   * Receives selection, end-of-playback and rotation-save events; any of them may be null, and
   * each call site checks.
   */
  private PhotoLayoutListener listener;
  private PhotoSaveToSDListener mPhotoSaveToSDListener;

  private int rotateDegrees = 0;// 旋转度数 顺时针为正，逆时针为负
  private int rotatePosition = -1;// 旋转的图片在相册中处于的位置
  private int mCurrentShowImagePosition = -1; //当前显示的相片位置
  /**
   * Rotated copy of the displayed bitmap that the worker thread writes to disk; the result handler
   * recycles it and sets it back to null.
   */
  private Bitmap tempCurrentRotate;

  public PhotoLayout(Context context)
  {
    super(context);
  }

  public PhotoLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public PhotoLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  public void setWeixinMediaData(List<WeixinMediaData> data)
  {
    this.data = data;
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    // The inflated layout must contain these ids; later methods use the four views, and several of
    // them do so without null checks.
    mCurrentPhotoView = (RotateView)findViewById(R.id.current_photo_view);
    mNextPhotoView = (RotateView)findViewById(R.id.next_photo_view);
    mReminderView = (ReminderView)findViewById(R.id.reminder_view);
    mLoadingView = (ProgressBar)findViewById(R.id.loading_view);
    LogUtil.debug(TAG, "current photo slide duration:" + PLAY_CYCLE_DURATION);
  }

  /**
   * 相册展示特定位置图片
   *
   * @param position
   */
  public void showImageAtPosition(int position)
  {
    // Out-of-range or missing data makes the call a no-op, so no state or selection event changes.
    if(position < 0||data==null||data.size()==0||
        position>=data.size())	return;
    if(mNextPhotoView!=null)
    {
      // Hiding the other view makes mCurrentPhotoView the visible one, which dealSlideAnimations
      // and rotateImage then detect by its visibility.
      mNextPhotoView.setVisibility(View.INVISIBLE);
      mNextPhotoView.destroyDrawingCache();
    }
    if(mCurrentPhotoView!=null)
    {
      mCurrentPhotoView.destroyDrawingCache();
      mCurrentPhotoView.setVisibility(View.VISIBLE);
      mCurrentPhotoView.bringToFront();
      if(mControler!=null)
      {
        WeixinMediaData mWeixinMediaData = data.get(position);
        // For a list of this element type, instanceof is false only for a null entry, so null
        // items are skipped without updating the position.
        if(mWeixinMediaData instanceof WeixinMediaData)
        {
          mCurrentShowImagePosition = position;
          mControler.showImage(mWeixinMediaData, mCurrentPhotoView);
          if(listener!=null)
            listener.onPhotoItemSelected(mCurrentShowImagePosition);
          // The operation reminder dialog appears only the first time a photo is shown; the flag
          // stored under weixin_photo_pref stops it from appearing again.
          if(!(getContext().getSharedPreferences("weixin_photo_pref", Context.MODE_PRIVATE)
	            		 .getBoolean("weixin_photo_operation_reminder", false)))
          {
          	ReminderDialog mDialogView = new ReminderDialog(getContext(), R.dimen.weixin_reminder_operation_dialog_width,
																												R.dimen.weixin_reminder_operation_dialog_height);
            mDialogView.setShieldingKeyEvent(false);
          	mDialogView.setImage(R.drawable.icon_weixin_operation_reminder);
          	mDialogView.setDialogAlpha(0.75f);
          	mDialogView.show();
            // commit writes the flag synchronously, so a second call right after this one already
            // sees true.
            getContext().getSharedPreferences("weixin_photo_pref", Context.MODE_PRIVATE).edit()
            		.putBoolean("weixin_photo_operation_reminder", true).commit();
          }
        }
      }
    }
  }

  @Override
  public void setVisibility(int visibility)
  {
    super.setVisibility(visibility);
    // The loading spinner stays visible whenever the layout is shown while no slideshow is
    // playing.
    if (isPlaying())
      mLoadingView.setVisibility(View.INVISIBLE);
    else
      mLoadingView.setVisibility(View.VISIBLE);

  }

  /**
   * 设置图片展示，控制器
   *
   * @param mController 图片展示控制器
   */
  public void setImageController(ShareController mController)
  {
    this.mControler = mController;
  }

  /**
   * 设置开始播放位置
   *
   * @param selectIndex
   * @return 如果设置成功，则返回相应的位置，否则返回 -1
   */
  public int setStartPlayImagePosition(int selectIndex)
  {

    // With 5 items: index 3 gives 3; index 7 gives 0 in REPEAT mode and -1 in NORMAL mode; a
    // negative index or an empty list gives -1.
    if(data == null || data.size() == 0||selectIndex<0) return -1;
    if( selectIndex >= data.size()&&playMode==PlayMode.NORMAL)
      return -1;
    else if(selectIndex>=data.size()&&playMode==PlayMode.REPEAT)
      mCurrentPlayImagePosition = 0;
    else mCurrentPlayImagePosition = selectIndex;
    return mCurrentPlayImagePosition;
  }

  /**
   * 开启相册播放
   */
  public void startPlayImage()
  {
    // mCurrentPlayImagePosition is -1 until setStartPlayImagePosition succeeds and again after
    // stopPlayImage, so this returns early unless a start position was set.
    if(data==null||data.size()==0||mCurrentPlayImagePosition>= data.size()||
        mCurrentPlayImagePosition==-1) return;
    isPlaying = true;
    WeixinMediaData mWeixinMediaData = data.get(mCurrentPlayImagePosition);
    // Keeps the shown position in line with playback, so getNext/PreviousShowPhotoPosition work
    // from the photo that is playing.
    mCurrentShowImagePosition = mCurrentPlayImagePosition;
    mLoadingView.setVisibility(View.INVISIBLE);
    // Index 2 of both arrays is the slide pair, so each step of the slideshow slides out and
    // slides in.
    dealSlideAnimations(mWeixinMediaData,
        outAnimations[2], inAnimations[2]);
    // Removing first leaves at most one pending tick, even when playback is restarted before the
    // previous delay has passed.
    mUiHandler.removeMessages(MSG_PLAY_IMAGE);
    mUiHandler.sendEmptyMessageDelayed(MSG_PLAY_IMAGE, PLAY_CYCLE_DURATION);
  }
  /**
   * 展示开始播放提示信息
   */
  public void showStartPlayReminder()
  {
  	
    if(mReminderView!=null)
      mReminderView.show(getContext(), R.string.weixin_photo_toast6, R.drawable.icon_weixin_photo_image_play);
  }

  private void dealSlideAnimations(final WeixinMediaData mWeiXinMediaData,
                                   final Class mOutAnim, final Class mInAnim)
  {
    // Picks the views to work on by checking whether mCurrentPhotoView is currently visible rather
    // than by keeping a separate index.
    int currentPhotoViewVisibility = mCurrentPhotoView.getVisibility();
    //当前显示状态下的view
    final ImageView current_photo_view = (currentPhotoViewVisibility == View.VISIBLE) ?
        mCurrentPhotoView : mNextPhotoView;
    //下一次显示的view
    final ImageView next_photo_view = (currentPhotoViewVisibility == View.INVISIBLE) ?
        mNextPhotoView : mCurrentPhotoView;

    //将之前显示的view隐藏置于底层

    current_photo_view.setVisibility(View.GONE);
    next_photo_view.setVisibility(View.VISIBLE);
    next_photo_view.bringToFront();
    // The out animation lasts ANIM_OUT_DURATION ms; the in animation that follows adds
    // ANIM_IN_DURATION ms, all within PLAY_CYCLE_DURATION.
    AnimationHelper.Builder mOutAnimBuilder = AnimationHelper.with(mOutAnim).duration(ANIM_OUT_DURATION);
    // The new image is loaded and the in animation started only inside onAnimationEnd(). The swap
    // therefore waits on this listener instead of happening when playback is scheduled.
    mOutAnimBuilder.withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter()
    {
      @Override
      public void onAnimationStart(com.nineoldandroids.animation.Animator animator)
      {
        //DO nothing
      }

      @Override
      public void onAnimationEnd(com.nineoldandroids.animation.Animator animator)
      {
        // Visibility is read again here because other calls can change it during the out
        // animation.
        int currentPhotoViewVisibility = mCurrentPhotoView.getVisibility();
        //当前显示状态下的view
        final ImageView current_photo_view = (currentPhotoViewVisibility == View.VISIBLE) ?
            mCurrentPhotoView : mNextPhotoView;
        //下一次显示的view
        final ImageView next_photo_view = (currentPhotoViewVisibility == View.INVISIBLE) ?
            mNextPhotoView : mCurrentPhotoView;
        current_photo_view.setVisibility(View.GONE);
        next_photo_view.bringToFront();
        next_photo_view.setVisibility(View.VISIBLE);
        // The new image is loaded before the in animation starts, so the view animates in with the
        // new photo rather than the old one.
        mControler.showImage(mWeiXinMediaData, next_photo_view);
        if(listener!=null)
          listener.onPhotoItemSelected(mCurrentPlayImagePosition);
        AnimationHelper.with(mInAnim).duration(ANIM_IN_DURATION).playOn(next_photo_view);
      }
    });
    mOutAnimBuilder.playOn(next_photo_view);

  }

  /**
   * 停止相册中图片播放
   */
  public void stopPlayImage(boolean isShowReminder)
  {
    // Resetting the position to -1 means a later startPlayImage needs a new
    // setStartPlayImagePosition; a pending MSG_PLAY_IMAGE is left in the queue but does nothing
    // because isPlaying is false.
    isPlaying = false;
    mCurrentPlayImagePosition = -1;
    if(isShowReminder)
      mReminderView.show(getContext(), R.string.weixin_photo_toast7, R.drawable.icon_weixin_photo_image_pause);
    if(listener!=null)
      listener.onPhotoPlayFinished();

  }

  public void stopPlayImage()
  {
    stopPlayImage(true);
  }

  /**
   * 是否在播放状态中
   *
   * @return
   */
  public boolean isPlaying()
  {
    return isPlaying;
  }

  /**
   * Bound to the main looper, so both the playback ticks and the results posted by the save thread
   * touch views on the UI thread.
   */
  private Handler mUiHandler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch(msg.what)
      {
        case MSG_PLAY_IMAGE:
          if(isPlaying)
          {
            // With 4 items and position 3, the index becomes 4, which is past the end; REPEAT
            // wraps it to 0 and NORMAL stops playback with a reminder.
            mCurrentPlayImagePosition += 1;
            if(data != null&&mCurrentPlayImagePosition>= data.size())
            {
              if(playMode!=PlayMode.REPEAT)
              {
                stopPlayImage();
                return;
              }
              mCurrentPlayImagePosition = 0;
            }
            startPlayImage();
          }
          break;
        case MSG_RETURN_ROTATE_IMAGE_RESULT:
          // Set by the save thread to the Boolean result of BitmapUtils.saveBitmap.
          Boolean result = (Boolean)msg.obj;
          // The rotation state is cleared and the bitmap recycled only when a listener is set.
          if(listener != null)
          {
            //旋转图片保存到sd卡成功，重置图片旋转角度
            if(rotatePosition == msg.arg1)
            {
              // rotateImage may already have moved on to another photo; the position check keeps
              // that newer rotation from being cleared.
              rotateDegrees = 0;
              rotatePosition = -1;
            }
            //将之前的bitmap设置为空
            if(tempCurrentRotate != null)
            {
              tempCurrentRotate.recycle();
              tempCurrentRotate = null;
              // The view's rotation is reset only when no other rotation is pending, so a newer
              // rotation on the same view stays visible.
              if(rotatePosition == -1)
                tempRotateView.reset();
            }
            listener.onRotateImageResult(msg.arg1, result);
          }
          if(mPhotoSaveToSDListener != null)
          {
            mPhotoSaveToSDListener.onRotateSaveFinish();
          }
          break;
        case MSG_RETURN_ROTATE_IMAGE_BEFORE:
          if(mPhotoSaveToSDListener != null)
          {
            mPhotoSaveToSDListener.onRotateSaveStart();
          }
          break;

        default:
          break;
      }
      // The switch handles all three codes; the super call still runs for every message.
      super.handleMessage(msg);
    }

  };

  /**
   * 设置图片展示事件监听器
   *
   * @param l
   */
  public void setOnPhotoItemListener(PhotoLayoutListener l)
  {
    this.listener = l;
  }

  public interface PhotoLayoutListener
  {
    /**
     * 图片展示事件
     *
     * @param index
     */
    void onPhotoItemSelected(int index);

    /**
     * 当前播放已结束
     */
    void onPhotoPlayFinished();

    // 旋转图片结果
    void onRotateImageResult(int position, boolean result);
  }

  /**
   * 设置保存旋转图片结果回调监听
   *
   * @param l
   */
  public void setOnPhotoSaveToSDListner(PhotoSaveToSDListener l)
  {
    this.mPhotoSaveToSDListener = l;
  }

  public interface PhotoSaveToSDListener
  {
    // 保存图片开启事件
    void onRotateSaveStart();

    // 保存图片结束事件
    void onRotateSaveFinish();
  }

  /**
   * 设置图片播放模式
   *
   * @param mode 图片播放模式
   */
  public void setPlayMode(PlayMode mode)
  {
    this.playMode = mode;
  }

  public int getRotateDegress()
  {
    return rotateDegrees;
  }

  public int getRotateImagePosition()
  {
    return rotatePosition;
  }

  public boolean isRotateState()
  {
    return rotatePosition != -1;

  }

  /**
   * The degrees value is added to the running total (90 + 90 = 180), and rotatePosition marks
   * which photo the total belongs to.
   */
  public void rotateImage(int position, int degrees)
  {
    LogUtil.verbose(TAG, "Do rotate image at photo album " + position + " position width " + degrees + "degrees");
    //如果待旋转的相片和上次旋转的相片不一致，则保存上次的旋转信息
    if( (rotatePosition != -1 && position != rotatePosition) && isExistRotateImage() )
    {
      // The save thread has already copied rotatePosition, so resetting it here lets the new photo
      // start its own total at 0.
      saveRotateBitmap2SD();
      rotatePosition = -1;
      rotateDegrees = 0;
    }
    //获取当前旋转的相片
    if(mCurrentPhotoView.getVisibility() == View.VISIBLE)
    {
      // Both checks run, so if both views are visible the second one wins and the first is hidden;
      // if neither is visible, the previous tempRotateView is used.
      tempRotateView = mCurrentPhotoView;
      mNextPhotoView.setVisibility(View.INVISIBLE);
    }
    if(mNextPhotoView.getVisibility() == View.VISIBLE)
    {
      tempRotateView = mNextPhotoView;
      mCurrentPhotoView.setVisibility(View.INVISIBLE);
    }

    if(tempRotateView != null)
    {
      // Only 90 and -90 turn the view and show a reminder, but any value reaches the sum below.
      if(degrees == 90)
      {
        tempRotateView.rotateRight();
        //右旋转动画提示
        mReminderView.show(getContext(), R.string.weixin_photo_toast4, R.drawable.icon_weixin_photo_image_rotate_right);
      }
      else if(degrees == -90)
      {
        tempRotateView.rotateLeft();
        //左旋转动画提示
        mReminderView.show(getContext(), R.string.weixin_photo_toast5, R.drawable.icon_weixin_photo_image_rotate_left);
      }
      // Four right turns give 360 and two opposite turns give 0; isExistRotateImage treats both as
      // no rotation to save.
      rotateDegrees += degrees;
      rotatePosition = position;
    }

  }

  /**
   * 获取下一次要显示相片的位置
   *
   * @return
   */
  public int getNextShowPhotoPosition()
  {
    // There is no wrap-around: with 4 items and position 3 this returns -1, as it does when
    // nothing has been shown yet.
    if(data == null || data.size() == 0 || mCurrentShowImagePosition == -1)
      return -1;
    int nextPostion = mCurrentShowImagePosition + 1;
    if(nextPostion >= 0 && nextPostion <= data.size() - 1 )
      return nextPostion;
    return -1;
  }

  /**
   * 获取上一次要显示相片的位置
   *
   * @return
   */
  public int getPreviousShowPhotoPosition()
  {
    if(data == null || data.size() == 0 || mCurrentShowImagePosition == -1)
      return -1;
    // At position 0 the result would be -1, which is returned as "no previous photo".
    int previousPosition = mCurrentShowImagePosition - 1;
    if(previousPosition >= 0 && previousPosition <= data.size() - 1)
      return previousPosition;
    return -1;
  }

  public boolean isExistRotateImage()
  {
    // The check is on the absolute value, so -270 counts as a rotation (270 % 360 = 270) and -360
    // does not.
    return rotateDegrees != 0 && Math.abs(rotateDegrees) % 360 != 0;
  }

  /**
   * @see 图片旋转完成后，保存到sd卡
   */
  public void saveRotateBitmap2SD()
  {
    // Works on a rotated copy of the view's current bitmap; nothing happens unless a view was
    // chosen by rotateImage and the copy is usable.
    if(tempRotateView != null)
    {
      //获取当前旋转后的相片bitmap
      tempCurrentRotate = BitmapUtils.rotateBitmap(((BitmapDrawable)tempRotateView.getDrawable()).getBitmap(), tempRotateView.getAngle(), false);
      if(tempCurrentRotate != null && !tempCurrentRotate.isRecycled() )
      {
        //获取旋转相片在数据源中的索引
        int mRotateImagePosition = rotatePosition;
        //从数据源中获取旋转相片对应的数据
        WeixinMediaData mWeixinMediaData = data.get(mRotateImagePosition);
        //找到相片在sd卡中的物理位置
        File mFile = new File(mWeixinMediaData.path);
        Message msg_return = new Message();
        msg_return.arg1 = rotatePosition;
        msg_return.what = MSG_RETURN_ROTATE_IMAGE_BEFORE;
        // Only the latest start event stays queued, so several quick saves send one start
        // notification.
        mUiHandler.removeMessages(MSG_RETURN_ROTATE_IMAGE_BEFORE);
        mUiHandler.sendMessage(msg_return);
        // The file write runs off the UI thread; mRotateImagePosition and mFile are fixed before
        // it starts, so later changes to rotatePosition do not affect which photo it reports.
        Thread thread = new Thread()
        {

          @Override
          public void run()
          {
            boolean result = BitmapUtils.saveBitmap(mFile, tempCurrentRotate);

            LogUtil.verbose(TAG, "start a thread to save rotate bitmap to sdcard, result is:" + result);

            Message msg_return = new Message();
            msg_return.obj = result;
            msg_return.arg1 = mRotateImagePosition;
            msg_return.what = MSG_RETURN_ROTATE_IMAGE_RESULT;
            // Only the latest result stays queued; an earlier result that has not been delivered
            // yet is dropped.
            mUiHandler.removeMessages(MSG_RETURN_ROTATE_IMAGE_RESULT);
            mUiHandler.sendMessage(msg_return);
          }
        };
        thread.start();
      }
    }
  }

  /**
   * 获取当前显示相片位置
   *
   * @return
   */
  public int getCurrentShowPhotoPosition()
  {
    return mCurrentShowImagePosition;
  }

  /**
   * Used by setStartPlayImagePosition and mUiHandler to decide between wrapping to index 0 and
   * stopping at the end.
   */
  public enum PlayMode
  {
    //顺序播放，播放到最后一张后停止
    NORMAL,
     //重复播放
    REPEAT
  }

  /**
   * 更新旋转图片，当数据源有变化时候
   *
   * @param mOffset 偏移数量
   */
  public void updateRotateImagePosition(int mOffset)
  {
    // Shifts the pending rotation's index when items are added or removed before it; with no
    // pending rotation, the index is left alone.
    if( isExistRotateImage() )
      rotatePosition += mOffset;

  }

  /**
   * 更新当前显示图片显示
   *
   * @param mOffset
   */
  public void updateCurrentShowImagePosition(int mOffset)
  {
    // Applied only while the layout and its ancestors are visible.
    if(this.isShown())
      mCurrentShowImagePosition += mOffset;
  }

  /**
   * 显示相应提示
   *
   * @param mDrawableId 提示图片ID
   * @param mResId 提示文字Id
   */
  public void showReminder(int mDrawableId, int mResId)
  {
    // The argument order differs from ReminderView.show, which takes the text id before the
    // drawable id.
    if(mReminderView != null)
      mReminderView.show(getContext(), mResId, mDrawableId);
  }

}
