package com.dalmero.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dalmero.util.DalmeRoColors;
import com.dalmero.util.DalmeRoPrivateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextStyler {
	/**
	 * Sets text align for a view
	 * @param view The view to apply the label styles to
	 * @param value The CSS styles to apply
	 */
	static void textAlign(View view, String value) {
		// Other values, such as "justify", leave the gravity unchanged. CENTER centres both
		// horizontally and vertically.
		if(value.equalsIgnoreCase("left")) {
			((TextView)view).setGravity(Gravity.LEFT);
		} else if(value.equalsIgnoreCase("right")) {
			((TextView)view).setGravity(Gravity.RIGHT);
		} else if(value.equalsIgnoreCase("center")) {
			((TextView)view).setGravity(Gravity.CENTER);
		}
	}
	
	/**
	 * Sets text over flow
	 * @param view The view to apply the label styles to
	 * @param simpleValue The CSS styles to apply
	 */
	static void textOverflow(View view, String simpleValue) {
		// Any value other than "clip", including unknown ones, ellipsizes at the end.
		if(simpleValue.trim().equalsIgnoreCase("clip")) {
			((TextView)view).setEllipsize(null);
		} else if(simpleValue.trim().equalsIgnoreCase("ellipsis")) {
			((TextView)view).setEllipsize(TextUtils.TruncateAt.END);
		} else {
			((TextView)view).setEllipsize(TextUtils.TruncateAt.END);
		}
	}
	
	/**
	 * Creates a text shadow based upon a space separated value string
	 * @param view The view to apply the label styles to
	 * @param value The CSS styles to apply
	 */
	static void textShadow(View view, String value) {
		// For "1px 2px 3px #000", the offsets are 1 and 2, #000 is the colour and 3 is the blur.
		// With only "1px 2px red", blur stays at its default.
		List<String> values = new ArrayList<String>(Arrays.asList((value.split(" "))));
		int color = Color.BLACK;
		float xOffset = 0;
		float yOffset = 0;
		// The default is 1 because setShadowLayer with radius 0 removes the shadow entirely; a
		// single token, such as "none", gives 0 and so no shadow.
		float blur = values.size() > 1 ? 1 : 0;
		
		if(values.size() > 1) {
			// The "px" suffix is stripped, but the number is treated as dips and scaled by screen
			// density.
			xOffset = DalmeRoPrivateUtils.dipsToPixels(view.getContext(), Float.parseFloat(values.get(0).trim().replaceFirst("px$", "")));
			yOffset = DalmeRoPrivateUtils.dipsToPixels(view.getContext(), Float.parseFloat(values.get(1).trim().replaceFirst("px$", "")));
		}
		
		if(values.size() > 2) {
			color = DalmeRoColors.parseColor(values.get(values.size() - 1));
			values.remove(values.size() - 1);
		}
		
		if(values.size() > 2) {
			blur = DalmeRoPrivateUtils.dipsToPixels(view.getContext(), Float.parseFloat((values.get(values.size() - 1)).trim().replaceFirst("px$", "")));
			values.remove(values.size() - 1);
		}
		
		((TextView)view).setShadowLayer(blur, xOffset, yOffset, color);
	}
	
	/**
	 * Implements support for the CSS text-transform rule. 
	 * @param view The view to apply the label styles to
	 * @param simpleValue The CSS styles to apply
	 */
	static void textTransform(View view, String simpleValue) {
		if(simpleValue.trim().equalsIgnoreCase("none")) {
			// No op
		} else if(simpleValue.trim().equalsIgnoreCase("capitalize")) {
			// "  hello\tWORLD" becomes "Hello World". Runs of whitespace collapse to single
			// spaces, the rest of each word is lowercased, and styled spans are lost through
			// toString.
			final StringBuilder result = new StringBuilder(((TextView)view).getText().length());
		    String[] words = ((TextView)view).getText().toString().split("\\s");
		    for(int i=0,l=words.length; i<l; ++i) {
		      // consecutive or leading whitespace yields empty words
		      if(words[i].isEmpty()) {
		        continue;
		      }
		      if(result.length() > 0) {
		        result.append(" ");
		      }        
		      result.append(Character.toUpperCase(words[i].charAt(0)))
		            .append(words[i].substring(1).toLowerCase());
		      
		    }
		    ((TextView)view).setText(result);
		} else if(simpleValue.trim().equalsIgnoreCase("uppercase")) {
			((TextView)view).setText(((TextView)view).getText().toString().toUpperCase());
		} else if(simpleValue.trim().equalsIgnoreCase("lowercase")) {
			((TextView)view).setText(((TextView)view).getText().toString().toLowerCase());
		} else if(simpleValue.trim().equalsIgnoreCase("inherit")) {
			// No Op
		}
	}
}
