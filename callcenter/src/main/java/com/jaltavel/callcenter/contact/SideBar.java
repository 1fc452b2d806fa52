/*
 * Draws A-Z in equal rows down the view and turns a touch's y position into a letter. While a
 * finger is down, the letter is shown in the optional TextView. The optional ListView jumps to the
 * position its SectionIndexer adapter returns for that letter's char code. Lifting or cancelling
 * the touch hides the TextView again.
 */
package com.jaltavel.callcenter.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * A vertical A-Z index. Touching a letter shows it in the text view given by setTextView and
 * scrolls the list to the first row of that letter, as the list adapter's SectionIndexer finds
 * it from the letter's char code (-1: no such row).
 */
public class SideBar extends View {
	private static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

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
		super.onTouchEvent(event);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (mTextView != null) {
				mTextView.setVisibility(View.INVISIBLE);
			}
			// Returning true for every event keeps the stream of move events coming to this view.
			return true;
		}
		int height = getHeight();
		// Skips the touch before layout, when there is no height to divide by.
		if (height <= 0) {
			return true;
		}
		// The row comes from the y proportion: with a height of 520 and y at 130, 130*26/520 = 6,
		// which is 'G'.
		int index = (int) (event.getY() * LETTERS.length / height);
		// Clamps touches dragged above or below the view to the first or last letter.
		if (index < 0) {
			index = 0;
		} else if (index >= LETTERS.length) {
			index = LETTERS.length - 1;
		}
		char letter = LETTERS[index];
		if (mTextView != null) {
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText(String.valueOf(letter));
		}
		if (mListView != null) {
			ListAdapter adapter = mListView.getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				// ListView wraps the adapter when headers or footers exist, so it is unwrapped to
				// reach the SectionIndexer.
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (adapter instanceof SectionIndexer) {
				// The letter char is passed as the section number, so the adapter must index
				// sections by char code.
				int position = ((SectionIndexer) adapter).getPositionForSection(letter);
				if (position != -1) {
					mListView.setSelection(position);
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets height/26 of the view: a height of 520 gives rows of 20, text size 14,
		// and the first baseline at 16.
		float itemHeight = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(itemHeight * 0.7f);
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), x, itemHeight * (i + 1) - itemHeight * 0.2f, mPaint);
		}
	}
}
