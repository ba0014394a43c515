/*
 * Shows one chat line as a TextView, with larger text on large screens. A line with no name is
 * drawn in its text color, while a named line gets two color spans.
 */
package com.syvavex.base.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.ChatLine;

class ChatLineRow extends TextView
{
	private ChatLine line;

	public ChatLineRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if ( BaseApplication.isLargeScreen() )
		{
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}

		line = null;
	}

	public ChatLine getChatLine()
	{
		return line;
	}

	public void setChatLine(ChatLine chatLine)
	{
		line = chatLine;
		
		// A null line only clears the stored reference; the text shown stays as it was.
		if (line != null)
		{
			if (TextUtils.isEmpty(line.name))
			{
				setText(line.text);
				setTextColor(line.textColor);
			}
			else
			{
				// Example: name "Al: " (4 chars) and text "hi" give a name color over 0–4 and a
				// text color over 4–6.
				String content = new StringBuilder(String.valueOf(line.name)).append(line.text).toString();
				Spannable coloredString = new SpannableString(content);
				coloredString.setSpan(new ForegroundColorSpan(line.nameColor), 0, line.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				coloredString.setSpan(new ForegroundColorSpan(line.textColor), line.name.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				setText(coloredString);
			}
		}
	}

}
