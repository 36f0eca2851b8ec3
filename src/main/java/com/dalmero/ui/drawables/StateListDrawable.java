package com.dalmero.ui.drawables;

/**
 * The state list the library installs on buttons and edit texts, built from their original one.
 */
public class StateListDrawable extends android.graphics.drawable.StateListDrawable {
}
