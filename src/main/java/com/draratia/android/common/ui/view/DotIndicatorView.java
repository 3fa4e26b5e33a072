/*
 * Draws a horizontally centered row of dots, one per item, with the current item drawn from a
 * different bitmap. setSize sets the count and resets the current index, and setCurrentPos moves
 * it. Radius and spacing come from XML attributes, with resource defaults, and the radius is
 * clamped to at least 1. When the width or height is not exact, the view measures itself to fit
 * the dots plus padding. Each dot is one of two drawable bitmaps scaled into a square one diameter
 * wide.
 */
package com.draratia.android.common.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.draratia.android.R;

/**
 * 原点指引器
 */
public class DotIndicatorView extends View {

    private Paint mPaint;
    private Paint mCurrentPaint;
    private int mRadius;
    private int mSpacing;
    private int mColor;
    private int mCurrentColor;
    /**
     * Number of dots; mPos stays within 0 to mSize − 1 whenever mSize > 0.
     */
    private int mSize = 0;
    private int mPos = 0;
    private Bitmap mBitmap, mCurrentBitmap;

    public DotIndicatorView(Context context) {
        this(context, null, 0);
    }

    public DotIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = context.getResources();
        mBitmap = BitmapFactory.decodeResource(res, R.drawable.circle1);
        mCurrentBitmap = BitmapFactory.decodeResource(res, R.drawable.circle2);
        // The styled attributes are read and then recycled once all four values are taken.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotIndicatorView, defStyle,
                0);
        mColor = a.getColor(R.styleable.DotIndicatorView_dotColor, res
                .getColor(R.color.ssl_dot_color));
        mCurrentColor = a.getColor(R.styleable.DotIndicatorView_currentColor, res
                .getColor(R.color.ssl_dot_current_color));
        mRadius = a.getDimensionPixelSize(R.styleable.DotIndicatorView_dotRadius, res
                .getDimensionPixelSize(R.dimen.ssl_dot_radius));
        mSpacing = a.getDimensionPixelSize(R.styleable.DotIndicatorView_spacing, res
                .getDimensionPixelSize(R.dimen.ssl_dot_spacing));
        // Keeps the diameter at least 2 px, so measurement and drawing never use a zero or
        // negative size.
        if (mRadius < 1) {
            mRadius = 1;
        }
        a.recycle();
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(mColor);
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(125);

        mCurrentPaint = new Paint();
        mCurrentPaint.setColor(mCurrentColor);
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(255);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Without EXACTLY, 5 dots of radius 4 with spacing 6 need 5 × 8 + 4 × 6 = 64 px plus padding,
     * capped at specSize for AT_MOST; zero dots leave only the padding.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (mSize > 0) {
                result = mSize * mRadius * 2 + (mSize - 1) * mSpacing;
            }
            result += getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // One diameter plus vertical padding, whatever the number of dots.
            result = mRadius * 2 + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * 设置显示的个数
     * 
     * @param size
     */
    public void setSize(int size) {
        // Negative counts are ignored; a new count resets the position to 0 and requests layout,
        // since the measured width depends on it.
        if (size >= 0) {
            this.mSize = size;
            this.mPos = 0;
            requestLayout();
        }
    }

    /**
     * 设置当前的位置
     * 
     * @param pos
     */
    public void setCurrentPos(int pos) {
        // Out-of-range positions are ignored, including every position while mSize is 0; only a
        // redraw is needed because the size is unchanged.
        if (pos >= 0 && pos < mSize) {
            this.mPos = pos;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSize > 0) {
            int width = getWidth();
            int diameter = mRadius * 2;
            int w = mSize * diameter + (mSize - 1) * mSpacing;
            // Centers the row on the full view width, not padding: a width of 100 and a row of 64
            // give off = 18, so the first center is at 22.
            int off = getWidth() / 2 - w / 2;
            int y = getHeight() / 2;
            for (int i = 0; i < mSize; i++) {
                int x = (diameter + mSpacing) * i + mRadius + off;
                // Skips dots lying wholly outside the view horizontally.
                if (x + mRadius < 0 || x > mRadius + width)
                    continue;
                if (i == mPos) {
                    // A null source rectangle scales the whole bitmap into the destination square.
                    canvas.drawBitmap(mCurrentBitmap, null, new Rect(x - mRadius, y - mRadius, x
                            + mRadius, y + mRadius), null);
                } else {
                    canvas.drawBitmap(mBitmap, null, new Rect(x - mRadius, y - mRadius, x + mRadius,
                            y + mRadius), null);
                }
            }
        }
    }
}
