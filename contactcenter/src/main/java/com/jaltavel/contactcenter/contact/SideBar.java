/*
 * Draws the 27 index symbols evenly down the view's height. A touch maps its y position to one of
 * them, shows it in the optional text view, and, when the list's adapter is a SectionIndexer,
 * scrolls the list to that adapter's position for it. Lifting or cancelling the touch hides the
 * text view. Either setter may be skipped; its step is then left out.
 */
package com.jaltavel.contactcenter.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * The A-Z index beside the contact list ('#' for names that start with anything else). Touching a
 * letter shows it in the text view and scrolls the list to the adapter's position for it.
 */
public class SideBar extends View {
	/**
	 * 27 entries, with '#' at index 0.
	 */
	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private ListView mListView;
	private TextView mTextView;
	private Paint mPaint;

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors.
	 */
	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Every action other than up or cancel, such as down and move, picks a letter below.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (mTextView != null) {
				mTextView.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		int height = getHeight();
		// Example: height 540 and y 100 give 100 × 27 / 540 = 5, which is 'E'. The clamp keeps a
		// drag above or below the view on '#' or 'Z'.
		int index = height > 0 ? (int) (event.getY() * LETTERS.length / height) : 0;
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		char letter = LETTERS[index];
		if (mTextView != null) {
			mTextView.setText(String.valueOf(letter));
			mTextView.setVisibility(View.VISIBLE);
		}
		if (mListView != null) {
			ListAdapter adapter = mListView.getAdapter();
			if (adapter instanceof SectionIndexer) {
				// The letter's char code is the section, for example 69 for 'E'; a negative
				// position leaves the list where it is.
				int position = ((SectionIndexer) adapter).getPositionForSection(letter);
				if (position >= 0) {
					mListView.setSelection(position);
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		if (height <= 0) {
			return;
		}
		// Example: height 540 gives 20 px per item and a text size of at most 16. The baselines
		// sit 0.2 of an item above each slot's bottom, at 16, 36 and so on.
		float itemHeight = (float) height / LETTERS.length;
		mPaint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.8f));
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), x, itemHeight * (i + 1) - itemHeight * 0.2f, mPaint);
		}
	}
}
