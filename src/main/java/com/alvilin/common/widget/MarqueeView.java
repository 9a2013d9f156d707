/*
 * Scrolls one avatar image and one line of white text from right to left across a dark translucent
 * strip. setData replaces the single item, measures its text and starts a linear 10-second
 * Scroller. onDraw reads the scroller's current x on each frame, draws the image and text at that
 * x, and calls invalidate until the scroll finishes. The view size is cached on the first draw
 * that sees a non-zero size, and onMeasure caps the height at 120 px.
 */
package com.alvilin.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.doule.video.R;
import com.alvilin.common.Launcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页滑动跑马灯效果
 */

public class MarqueeView extends View {
    // 跑马灯滑动控制类
    private Scroller mMarqueeScroller;

    // 保存的消息列表
    private List<MarqueeItem> contents;

    // 当前屏幕显示的左边的x的位置
    private float mCurrentX;

    // 文字画笔
    private Paint mTextPaint;

    // 每一条跑马灯内容的宽
    private float mTextWidth;

    // 每一条跑马灯内容的高
    private float mTextHeight;

    // 控件本身的宽数据，这里获取一次以后不会再动态
    private int mWidth;
    // 控件本身的高数据，这里获取一次以后不会再动态
    private int mHeight;

    /**
     * One drawn entry. The bitmap must be non-null, because the constructor reads its width; the
     * matrix is reused on every frame to place the bitmap.
     */
    public final class MarqueeItem{
        // 保存游戏的头像图片
        Bitmap bitmap;

        // 保存游戏文字
        String text;

        // 保存图片绘制的矩阵
        Matrix matrix;

        // 文字相对图片的偏移（图片的宽加间距）
        int width;

        public MarqueeItem(Bitmap bitmap, String text){
            this.bitmap = bitmap;
            this.text = text;
            this.matrix = new Matrix();
            // The text starts 10 px right of the image, so a 60 px image puts the text at x + 70.
            width = bitmap.getWidth() + 10;
        }
    }

    public MarqueeView(Context context) {
        super(context);
        init(context);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){
        mMarqueeScroller = new Scroller(context, new LinearInterpolator());
        // 设置绘制的起始位置
        mCurrentX = Launcher.longSide;
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(30);
        mTextPaint.setColor(Color.WHITE);
    }

    public void setData(String url, String gameName){
        // 读取头像图片资源
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_weixin_head_img);

        // 游戏文字信息
        String strInfo = gameName;

        // 创建单个媒体信息
        MarqueeItem item = new MarqueeItem(bitmap, strInfo);

        // The list is cleared on each call, so only the latest item is ever shown, and each call
        // restarts the scroll from the right edge.
        if(contents != null){
            contents.clear();
        }else{
            contents = new ArrayList<MarqueeItem>();
        }
        contents.add(item);

        // 测量文字宽高
        mTextWidth = mTextPaint.measureText(strInfo);
        Paint.FontMetrics fmentrice = mTextPaint.getFontMetrics();
        mTextHeight = (fmentrice.bottom - fmentrice.top);


        // 启动跑马灯，设置滑动坐标
        int startX = getWidth() > 0 ? getWidth() : (int) Launcher.longSide;
        mMarqueeScroller.startScroll(startX, 10,
                (int)(-startX - mTextWidth - bitmap.getWidth() - 10), 0, 10000);
        // The scroll set up above moves x from the right edge down to minus the item width over 10 s. With
        // text 200 px and image 60 px it ends at -270, fully past the left edge. This invalidate
        // starts the frame loop in onDraw.
        invalidate();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mMeasuredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);  
        int mMeasuredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // A height whose default size exceeds 120 px, such as an exact 300 px spec, is clamped to
        // 120; smaller sizes go through the normal measure.
        if(mMeasuredHeight > 120){
        	setMeasuredDimension(mMeasuredWidth, 120);
        	Log.d("test", "mMeasuredWidth = " + mMeasuredWidth + "mMeasuredHeight = " + 120);
        }else{
        	super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mWidth == 0 || mHeight == 0){
            mWidth = getWidth();
            mHeight = getHeight();
            Log.d("test", "mWidth = " + mWidth + "mHeight = " + mHeight);
        }

        // With no size yet this returns without invalidating, so the frame loop stops until
        // something else, such as another setData, invalidates the view.
        if(mWidth == 0 || mHeight == 0){
            return;
        }

        // 当前屏幕显示的左边的x的位置
        if(mMarqueeScroller.computeScrollOffset()){
            mCurrentX = mMarqueeScroller.getCurrX();
        }
        
        if(contents != null){
            // 添加背景色
            canvas.drawColor(0x88000000);

            // 针对每一条消息绘制显示
            for(MarqueeItem item : contents){
                int dx = (int) mCurrentX;
                // The line box is centred vertically and the baseline sits below its top by -top.
                Paint.FontMetrics fm = mTextPaint.getFontMetrics();
                // Example: a view 120 px high with top -30 and bottom 8 has a 38 px line, so dy =
                // 41 + 30 = 71. The image is drawn at y 0, not centred.
                int dy = (int) ((mHeight - mTextHeight) / 2f - fm.top);
             
                Log.d("test", "Holder   draw  dx = " + dx + "dy = " + dy);
                // 保证资源有效
                if(canvas != null && item.bitmap != null && !item.bitmap.isRecycled()){
                    item.matrix.setTranslate(dx, 0);
                    // 绘制图片
                    canvas.drawBitmap(item.bitmap, item.matrix, null);
                    // 绘制文字
                    canvas.drawText(item.text, dx + item.width, dy, mTextPaint);
                }
            }
        }

        // 如果滑动没有完成，就继续滑动
        if(!mMarqueeScroller.isFinished()){
            invalidate();
        }
    }

}
