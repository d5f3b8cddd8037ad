/*
 * Draws a busy indicator made of four rings centred in the view. Two are thin, translucent, full
 * circles; the other two are thick white 270-degree arcs turned by a frame counter. Each onDraw
 * call draws the current frame, advances animFlag and schedules the next redraw 10 ms later, so
 * the view keeps animating itself once it is drawn. The counter wraps at 180. At that point the
 * outer arc has turned 360 degrees and the inner one 720, so the wrap causes no visible jump.
 */
package com.cyvizo.xcs.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 图片识别提示UI
 */
public class RecognizeView extends View {
    private Paint mPaint;
    private float mRadius = 0;
    // 动画标志位
    private int animFlag = 0;


    /**
     * The shorter constructors all delegate to the four-argument one, so the paint setup runs
     * whichever constructor is used.
     */
    public RecognizeView(Context context) {
        this(context, null);
    }

    public RecognizeView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RecognizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, -1);
    }

    public RecognizeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mPaint = new Paint();
        // 抗锯齿
        mPaint.setAntiAlias(true);
        // 路径笔画颜色
        mPaint.setColor(Color.WHITE);
        // 图形填充样式
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mRadius = getWidth() / 8F;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制四个圆圈：第一、三个为静态细圈，第二、四个为旋转的270度弧
        float r;
        float left_;
        float top;
        float right;
        float bottom;

        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.parseColor("#66FFFFFF"));
        // Every ring's radius comes from the width only, and it is centred on both axes. For width
        // 400 this gives r = 199, so the 1-px stroke stays inside the view.
        r = this.getWidth() * 0.5F - 1;
        left_ = this.getWidth() / 2F - r;
        top = this.getHeight() / 2F - r;
        right = this.getWidth() / 2F + r;
        bottom = this.getHeight() / 2F + r;
        canvas.drawArc(left_, top, right, bottom, 0, 360, false, mPaint);

        // 第二个圈
        mPaint.setStrokeWidth(10);
        mPaint.setColor(Color.parseColor("#FFFFFF"));
        // Subtracting 5, half of the 10-px stroke, keeps the thick arc's outer edge just inside
        // 0.42 of the width. For width 400, r = 168 - 1 - 5 = 162.
        r = this.getWidth() * 0.42F - 1 - 5;
        left_ = this.getWidth() / 2F - r;
        top = this.getHeight() / 2F- r;
        right = this.getWidth() / 2F + r;
        bottom = this.getHeight() / 2F + r;
        // save/restore limits the rotation to this arc, so the following rings are drawn
        // unrotated.
        canvas.save();
        canvas.rotate(animFlag*2, this.getWidth() / 2F, this.getHeight() / 2F);
        canvas.drawArc(left_, top, right, bottom, 0, 270, false, mPaint);
        canvas.restore();

        // 第三个圈
        mPaint.setStrokeWidth(1);
        mPaint.setColor(Color.parseColor("#66FFFFFF"));
        r = this.getWidth() * 0.32F - 2;
        left_ = this.getWidth() / 2F - r;
        top = this.getHeight() / 2F - r;
        right = this.getWidth() / 2F + r;
        bottom = this.getHeight() / 2F + r;
        canvas.drawArc(left_, top, right, bottom, 0, 360, false, mPaint);

        // 第四个圈
        mPaint.setStrokeWidth(10);
        mPaint.setColor(Color.parseColor("#FFFFFF"));
        // The full stroke width of 10 is subtracted here. For width 400, r = 96 - 2 - 10 = 84.
        r = this.getWidth() * 0.24F - 2 - 10;
        left_ = this.getWidth() / 2F - r;
        top = this.getHeight() / 2F - r;
        right = this.getWidth() / 2F + r;
        bottom = this.getHeight() / 2F + r;
        canvas.save();
        // This arc turns at twice the speed of the second ring, one full turn every 90 frames.
        canvas.rotate(animFlag*4, this.getWidth() / 2F, this.getHeight() / 2F);
        canvas.drawArc(left_, top, right, bottom, 0, 270, false, mPaint);
        canvas.restore();

        animFlag++;

        // Scheduling the next frame from inside onDraw drives the animation at roughly 10 ms per
        // frame.
        this.postInvalidateDelayed(10);
        // Resetting at 180 keeps the angles bounded. 180*2 and 180*4 are whole turns, so frame 0
        // looks identical to frame 180.
        if (animFlag >= 180) animFlag = 0;

    }

}
