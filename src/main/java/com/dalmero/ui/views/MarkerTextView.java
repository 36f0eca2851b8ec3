package com.dalmero.ui.views;

import android.content.Context;
import android.widget.TextView;

/**
 * A style-guide label or outline that the library adds over the content; Styler never styles it.
 */
public class MarkerTextView extends TextView {
	public MarkerTextView(Context context) {
		super(context);
	}
}
