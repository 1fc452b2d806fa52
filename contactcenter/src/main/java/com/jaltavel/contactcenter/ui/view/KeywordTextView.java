/*
 * TextView that colors the first occurrence of a keyword red.
 */
package com.jaltavel.contactcenter.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class KeywordTextView extends TextView
{
	public static final ForegroundColorSpan RED_SPAN = new ForegroundColorSpan(Color.RED);
	SpannableStringBuilder mBuilder;

	public KeywordTextView(Context context)
	{
		super(context);
	}

	public KeywordTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setText(String text, String keyword)
	{
		// Only the first match is colored, and with no match the plain text is set; for "call me"
		// and "me" the span covers indices 5 to 7. An empty keyword matches at 0 and gives a
		// zero-length span, and a null text or keyword throws.
		int keywordStart = text.indexOf(keyword);
		if (keywordStart < 0)
		{
			setText(text);
		} else
		{
			mBuilder = new SpannableStringBuilder(text);
			mBuilder.setSpan(RED_SPAN, keywordStart, keywordStart + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			setText(mBuilder);
		}
	}
}
