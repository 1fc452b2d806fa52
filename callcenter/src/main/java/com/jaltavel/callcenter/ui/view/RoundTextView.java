/*
 * Draws a filled, outlined circle with centered text and switches to focused colors while a finger
 * is down. Text of four or more characters is drawn as two lines: the first pair of characters,
 * then the second pair. Characters past the fourth are not drawn, and shorter text goes on one
 * line. onMeasure sets the text size and sizes the view to fit the text's diagonal plus padding
 * and stroke, unless the parent fixes the size. It also stores the center and radius that onDraw
 * uses, so drawing depends on a measure pass having run first.
 */
package com.jaltavel.callcenter.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaltavel.callcenter.R;

@SuppressLint("ClickableViewAccessibility")
public class RoundTextView extends View {

	/**
	 * The gap between the two lines, used for sizing, as a fraction of the two lines' combined
	 * ascent heights.
	 */
	private static final double LINE_SPACING_RATIO = 0.3;

	private float mDensity;

	private String mText = "\u62e8\u53f7\u952e\u76d8";
	private String mFirstLine;
	private String mSecondLine;
	/**
	 * In density-independent units; measureTextSize multiplies it by the screen density before
	 * use.
	 */
	private float mTextSize = 24;
	private int mTextColor = Color.BLACK;
	private int mFocusedTextColor = Color.BLACK;
	private boolean mBold = false;

	private float mStrokeWidth = 2;
	private int mStrokeColor = Color.BLACK;
	private int mBgColor = Color.RED;

	private int mFocusedStrokeColor = Color.BLACK;
	private int mFocusedBgColor = Color.RED;

	/**
	 * Set in onMeasure and read by onDraw; all zero until the first measure.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private float mTextWidth = 0;
	private float mTextHeight = 0;
	private float mLineSpacing = 0;
	private float mDiameter = 0;
	private float mRadius = 0;
	/**
	 * The diagonal of the text box, the smallest circle diameter that encloses it.
	 */
	private float mTextDiameter = 0;

	private float mCenterX = 0;
	private float mCenterY = 0;

	private Paint mPaint;

	private Context mContext;

	private boolean mTouching = false;

	public RoundTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RoundTextView);
		String text = a.getString(R.styleable.RoundTextView_text);
		if (text != null) {
			mText = text;
		}
		mBold = a.getBoolean(R.styleable.RoundTextView_textBold, false);
		// Read as a plain float rather than a dimension; 14 when the attribute is absent.
		mTextSize = a.getFloat(R.styleable.RoundTextView_textSize, 14);
		mTextColor = a.getColor(R.styleable.RoundTextView_textColor, Color.BLACK);
		mStrokeColor = a.getColor(R.styleable.RoundTextView_strokeColor, Color.BLACK);
		mStrokeWidth = a.getFloat(R.styleable.RoundTextView_strokeWidth, 2);
		mBgColor = a.getColor(R.styleable.RoundTextView_bgColor, Color.TRANSPARENT);

		mFocusedTextColor = a.getColor(R.styleable.RoundTextView_focusedTextColor, Color.BLACK);
		mFocusedStrokeColor = a.getColor(R.styleable.RoundTextView_focusedStrokeColor, Color.BLACK);
		mFocusedBgColor = a.getColor(R.styleable.RoundTextView_focusedBgColor, Color.TRANSPARENT);
		
		a.recycle();
		init(context);
	}
	
	public RoundTextView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mDensity = getResources().getDisplayMetrics().density;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		// Line breaks are dropped because the two-line layout is set by character position, not by
		// newlines.
		mText = mText.replace("\n", "");

		// With fewer than four characters the line fields stay null and only mText is drawn.
		if (mText.length() >= 4) {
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
		if (mTouching) {
			mPaint.setColor(mFocusedBgColor);
		} else {
			mPaint.setColor(mBgColor);
		}
		mPaint.setStyle(Paint.Style.FILL);
		// The radius is inset by the full stroke width, so the outline, which straddles that
		// radius, stays half a stroke inside the view's edge.
		canvas.drawCircle(mCenterX, mCenterY, mRadius - mStrokeWidth, mPaint);

		// Fill and stroke share one radius; the stroke is centered on it and covers the fill's
		// rim.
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

		float textY = 0;
		if (mText.length() >= 4) {
			Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
			// The two lines meet at the vertical middle: the first baseline sits fm.bottom above
			// it and the second one ascent below it; for example, height 100, bottom 5 and ascent
			// -20 give baselines 45 and 70.
			textY = mHeight / 2 - fm.bottom;
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mFirstLine, mCenterX, textY, mPaint);
			textY = mHeight / 2 - fm.ascent;
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mSecondLine, mCenterX, textY, mPaint);
		} else {
			Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
			// Centers a single line; for example, height 100, top -22 and bottom 6 give (100 - 6 -
			// 22)/2 + 22 = 58.
			textY = (mHeight - fm.bottom + fm.top) / 2
					+ (0 - fm.top);
			mPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(mText, mCenterX, textY, mPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The text size must be set first because both measure helpers read mTextDiameter.
		measureTextSize();

		mHeight = measureHeight(heightMeasureSpec);
		mWidth = measureWidth(widthMeasureSpec);

		mCenterX = mWidth / 2;
		mCenterY = mHeight / 2;

		// The smaller side sets the circle, so it fits a view that is not square.
		mDiameter = Math.min(mWidth, mHeight);
		mRadius = mDiameter / 2;

		setMeasuredDimension(mWidth, mHeight);
	}

	private int measureWidth(int widthMeasureSpec) {
		int result = 0;

		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The wanted width is the text diagonal plus horizontal padding and one stroke on each
			// side; AT_MOST caps it at the parent's limit, and UNSPECIFIED uses it as is. For
			// example, diagonal 80.6, no padding and stroke 2 give (int) 84.6 = 84.
			result = (int) (mTextDiameter + getPaddingLeft() + getPaddingRight() + (2 * mStrokeWidth));
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int heightMeasureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		int specSize = MeasureSpec.getSize(heightMeasureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Uses the same rule with vertical padding, so with equal padding on all sides and no
			// cap, both sides come out equal.
			result = (int) (mTextDiameter + getPaddingTop() + getPaddingBottom() + (2 * mStrokeWidth));
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private void measureTextSize() {
		// 此处注意：TextSize必须在 onMeasure计算一次,这样onDraw时,就可以不用重复计算.
		mPaint.setTextSize(mTextSize * mDensity);

		if (mText.length() >= 4) {
			float w1 = mPaint.measureText(mFirstLine);
			// Both lines use the same ascent, since it depends on the paint and not on the string.
			float h1 = -mPaint.ascent();
			float w2 = mPaint.measureText(mSecondLine);
			float h2 = -mPaint.ascent();

			// For example, an ascent of 20 for each line gives spacing (20 + 20) * 0.3 = 12 and a
			// text height of 52.
			mLineSpacing = (float) ((h1 + h2) * LINE_SPACING_RATIO);

			mTextWidth = Math.max(w1, w2);
			mTextHeight = h1 + h2 + mLineSpacing;
		} else {
			mTextWidth = mPaint.measureText(mText);
			mTextHeight = -mPaint.ascent();
		}

		// For example, width 60 and height 52 give sqrt(3600 + 2704) ≈ 79.4.
		mTextDiameter = (float) Math.sqrt(Math.pow(mTextWidth, 2)
				+ Math.pow(mTextHeight, 2));
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		// Uses the same split as init; text shorter than four characters keeps any earlier line
		// pair, which onDraw then does not use.
		mText = text.replace("\n", "");

		if (mText.length() >= 4) {
			mFirstLine = mText.substring(0, 2);
			mSecondLine = mText.substring(2, 4);
		}
		// invalidate only redraws without requesting a layout, so the measured size stays as it
		// was until another measure pass.
		invalidate();
	}

	public void setTextColor(int textColor) {
		this.mTextColor = textColor;
		invalidate();
	}

	public void setTextSize(float textSize) {
		this.mTextSize = textSize;
		invalidate();
	}

	public void setTextBold(boolean textBold) {
		this.mBold = textBold;
		invalidate();
	}

	public void setStrokeWidth(float strokeWidth) {
		this.mStrokeWidth = strokeWidth;
		invalidate();
	}

	public void setStrokeColor(int strokeColor) {
		this.mStrokeColor = strokeColor;
		invalidate();
	}

	public void setBgColor(int bgColor) {
		this.mBgColor = bgColor;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only down, up and cancel change the pressed look; super still handles the click. The down
		// is taken even without a click listener, so the release comes back and clears the look.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mTouching = true;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			invalidate();
			break;
		}
		return super.onTouchEvent(event) || action == MotionEvent.ACTION_DOWN;
	}
}
