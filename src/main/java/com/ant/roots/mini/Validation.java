package com.ant.roots.mini;

import android.widget.EditText;

public class Validation {
	private static final String REQUIRED_MSG = "Required";

	// false when the field is empty; the field then shows "Required"
	public static boolean hasText(EditText editText) {
		editText.setError(null);
		if (editText.getText().toString().trim().length() == 0) {
			editText.setError(REQUIRED_MSG);
			return false;
		}
		return true;
	}
}
