/*
 * Draws a circle with centred text and swaps to pressed colors while it is touched. Text of four
 * or more characters keeps only its first four, split into two lines of two drawn above and below
 * the vertical centre. Shorter text is drawn on one centred line. onMeasure sizes the text first,
 * then uses the diagonal of the text box plus padding and stroke as the wrap size, and stores the
 * centre and radius that onDraw reads. Setters store a field and invalidate, and touch down, up
 * and cancel toggle the pressed state.
 */
package com.jaltavel.contactcenter.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ClickableViewAccessibility")
public class RoundTextView extends View {

    /**
     * Gap between the two lines, as a fraction of the sum of their ascents.
     */
    private static final double LINE_SPACING_RATIO = 0.3;

    private Context mContext;
    private float mDensity;
    private Paint mPaint;

    private String mText = "\u62e8\u53f7\u952e\u76d8";
    private String mFirstLine, mSecondLine;
    private float mTextSize = 24.0f;
    private int mTextColor = Color.BLACK;
    private int mFocusedTextColor = Color.BLACK;
    private boolean mBold = false;
    private float mStrokeWidth = 2.0f;
    private int mStrokeColor = Color.BLACK;
    private int mBgColor = Color.RED;
    private int mFocusedStrokeColor = Color.BLACK;
    private int mFocusedBgColor = Color.RED;

    /**
     * Geometry is cached by onMeasure and read by the draw methods. It stays zero until the first
     * measure pass.
     */
    private int mWidth = 0, mHeight = 0;
    private float mTextWidth = 0.0f, mTextHeight = 0.0f;
    private float mLineSpacing = 0.0f;
    private float mDiameter = 0.0f, mRadius = 0.0f, mTextDiameter = 0.0f;
    private float mCenterX = 0.0f, mCenterY = 0.0f;

    private boolean mTouching = false;

    public RoundTextView(Context context) {
        super(context);
        init(context);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mDensity = getResources().getDisplayMetrics().density;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Newlines are removed before splitting. Characters past the fourth are dropped, so
        // "abcdef" gives the lines "ab" and "cd".
        mText = mText.replace("\n", "");
        if (mText.length() >= 4) { // 文字长度不少于4个时
            mFirstLine = mText.substring(0, 2);
            mSecondLine = mText.substring(2, 4);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawCircle(canvas);
        drawText(canvas);
    }

    private void drawCircle(Canvas canvas) {
        // 圆形背景
        if (mTouching) {
            mPaint.setColor(mFocusedBgColor);
        } else {
            mPaint.setColor(mBgColor);
        }
        mPaint.setStyle(Paint.Style.FILL);
        // The radius shrinks by the stroke width so the stroke, which is centred on the path,
        // stays inside the view. With a radius of 50 and a stroke of 2, the circle is drawn at 48
        // and the stroke covers 47 to 49. Fill and outline use the same radius.
        canvas.drawCircle(mCenterX, mCenterY, mRadius - mStrokeWidth, mPaint);
        // 圆形描边
        mPaint.setStrokeWidth(mStrokeWidth);
        if (mTouching) {
            mPaint.setColor(mFocusedStrokeColor);
        } else {
            mPaint.setColor(mStrokeColor);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(mCenterX, mCenterY, mRadius - mStrokeWidth, mPaint);
    }

    private void drawText(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        if (mTouching) {
            mPaint.setColor(mFocusedTextColor);
        } else {
            mPaint.setColor(mTextColor);
        }
        mPaint.setFakeBoldText(mBold);
        if (mText.length() >= 4) {
            Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
            // The first line's baseline is raised by the descent so its bottom touches the centre.
            // The second line's baseline uses the negative ascent so its top touches the centre.
            // With a height of 100, a bottom of 6 and an ascent of -22, the baselines are 44 and
            // 72.
            int baseline = mHeight / 2 - fontMetrics.bottom;
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mFirstLine, mCenterX, baseline, mPaint);
            baseline = mHeight / 2 - fontMetrics.ascent;
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mSecondLine, mCenterX, baseline, mPaint);
        } else { // 如果文字长度少于四个字
            Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
            // This centres the font box between top and bottom. With a height of 100, a top of -25
            // and a bottom of 7, the baseline is 34 + 25 = 59, so the glyphs span 34 to 66 around
            // 50.
            int baseline = (mHeight - fontMetrics.bottom + fontMetrics.top) / 2 + 0 -fontMetrics.top;
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mText, mCenterX, baseline, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run before the size methods, because they read mTextDiameter, which depends on the
        // current text and text size.
        measureTextSize();

        mHeight = measureHeight(heightMeasureSpec);
        mWidth = measureWidth(widthMeasureSpec);

        mCenterX = mWidth / 2;
        mCenterY = mHeight / 2;
        // The smaller side is used so the circle fits a non-square view.
        mDiameter = Math.min(mWidth, mHeight);
        mRadius = mDiameter / 2;

        setMeasuredDimension(mWidth, mHeight);
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) { // 填充父容器或精确的值
            result = size;
        } else {
            // UNSPECIFIED takes this wrap size unchanged, and AT_MOST caps it at the parent's
            // size. Both sides of the stroke are counted.
            result = (int) (mTextDiameter + getPaddingLeft() + getPaddingRight() + 2 * mStrokeWidth);
            if (mode == MeasureSpec.AT_MOST) { // wrap_content
                result = Math.min(result, size);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) { // 填充父容器或精确的值
            result = size;
        } else {
            result = (int) (mTextDiameter + getPaddingTop() + getPaddingBottom() + 2 * mStrokeWidth);
            if (mode == MeasureSpec.AT_MOST) { // wrap_content
                result = Math.min(result, size);
            }
        }
        return result;
    }

    private void measureTextSize() {
        // The text size is multiplied by density. For example, 24 at density 2 is 48 px.
        mPaint.setTextSize(mTextSize * mDensity);
        if (mText.length() >= 4) { // 文字长度不少于4个时
            float w1 = mPaint.measureText(mFirstLine);
            float h1 = -mPaint.ascent();
            float w2 = mPaint.measureText(mSecondLine);
            float h2 = -mPaint.ascent();
            // With both ascents at 20, the spacing is 12 and the text height is 52.
            mLineSpacing = (float) ((h1 + h2) * LINE_SPACING_RATIO);
            mTextWidth = Math.max(w1, w2);
            mTextHeight = h1 + h2 + mLineSpacing;
        } else { // 如果文字长度少于四个字
            mTextWidth = mPaint.measureText(mText);
            mTextHeight = -mPaint.ascent();
        }
        // The diagonal is used so the whole text rectangle fits inside the circle. A 60 by 52 box
        // gives about 79.4.
        mTextDiameter = (float) Math.sqrt(Math.pow(mTextWidth, 2)
                + Math.pow(mTextHeight, 2));
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text.replace("\n", "");
        // Text shorter than four characters keeps the old mFirstLine and mSecondLine, but drawText then
        // uses mText.
        if (mText.length() >= 4) { // 文字长度不少于4个时
            mFirstLine = mText.substring(0, 2);
            mSecondLine = mText.substring(2, 4);
        }
        invalidate();
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        invalidate();
    }

    public void setTextSize(float textSize) {
        // Only a redraw is requested here, so size-based geometry changes at the next measure
        // pass.
        mTextSize = textSize;
        invalidate();
    }

    public void setTextBold(boolean textBold) {
        mBold = textBold;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        invalidate();
    }

    public void setBgColor(int bgColor) {
        mBgColor = bgColor;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mTouching = true;
                invalidate();
            }
            break;

            // Cancel also clears the pressed colors, so a gesture taken over by a parent does not
            // leave the view stuck pressed.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mTouching = false;
                invalidate();
            }
            break;

            default:break;
        }

        // The down is taken even without a click listener, so the release comes back and clears
        // the pressed colors.
        return super.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
    }
}
