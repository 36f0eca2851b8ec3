package com.dalmero.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmero.AbstractDalmeRoImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers shared by the parser and the stylers. CSS "px" values are treated as dips throughout.
 * Parents are read through AbstractDalmeRoImpl.getParent, so a recycled list row that is styled
 * while detached still finds its list (parentStore) and its position (positionStore).
 */
public final class DalmeRoPrivateUtils {
  private DalmeRoPrivateUtils() {
  }

  /**
   * The number at the start of a CSS length: "12px" gives 12, "50%" gives 50, "-1.5em" gives -1.5.
   * Text without a leading number gives 0.
   */
  public static float parseFloat(CharSequence s) {
    return parseFloat(s, s.length());
  }

  /** Same, reading only the characters in [0, end). */
  public static float parseFloat(CharSequence s, int end) {
    int start = 0;
    while (start < end && Character.isWhitespace(s.charAt(start))) {
      ++start;
    }
    int i = start;
    if (i < end && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
      ++i;
    }
    while (i < end && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
      ++i;
    }
    try {
      return Float.parseFloat(s.subSequence(start, i).toString());
    } catch (NumberFormatException e) {
      return 0f;
    }
  }

  public static float dipsToPixels(Context context, float dips) {
    return dips * context.getResources().getDisplayMetrics().density;
  }

  /**
   * "url('img/a.png')" (or a font src such as "url(a.ttf) format('truetype')") gives the path
   * resolved against base. Without a base, or for an absolute URL, the path comes back as written;
   * callers read a result without "://" as a local drawable or asset name.
   */
  public static String extractURL(String cssValue, URL base) {
    String path = cssValue.trim();
    int open = path.indexOf("url(");
    if (open != -1) {
      int close = path.indexOf(')', open);
      path = path.substring(open + 4, close == -1 ? path.length() : close);
    }
    path = path.replace("\"", "").replace("'", "").trim();
    if (base == null || path.contains("://")) {
      return path;
    }
    try {
      return new URL(base, path).toString();
    } catch (MalformedURLException e) {
      return path;
    }
  }

  /** The hash String.hashCode would give for the same text; 0 for null. */
  public static int stringBuilderHash(StringBuilder s) {
    int hash = 0;
    if (s != null) {
      for (int i = 0; i < s.length(); ++i) {
        hash = 31 * hash + s.charAt(i);
      }
    }
    return hash;
  }

  public static void replaceString(StringBuilder s, String searchString, String newString) {
    StringBuilderUtils.stringBuilderReplaceAll(s, searchString, newString);
  }

  /**
   * Prepares a background shorthand for split(" "): a comma outside brackets becomes the token
   * " , ", and whitespace inside brackets is dropped, so "url(a.png) no-repeat,rgb(1, 2, 3)" gives
   * "url(a.png) no-repeat , rgb(1,2,3)".
   */
  public static String replaceOutsideBrackets(String value) {
    StringBuilder result = new StringBuilder(value.length() + 8);
    int depth = 0;
    for (int i = 0; i < value.length(); ++i) {
      char c = value.charAt(i);
      if (c == '(') {
        ++depth;
      } else if (c == ')' && depth > 0) {
        --depth;
      }
      if (depth == 0 && c == ',') {
        result.append(" , ");
      } else if (depth == 0 || !Character.isWhitespace(c)) {
        result.append(c);
      }
    }
    return result.toString();
  }

  /** The getter for an attribute selector name: "type" gives "getType", "max-lines" "getMaxLines". */
  public static String getterNameForAttribute(String attr) {
    StringBuilder getter = new StringBuilder("get");
    for (String part : attr.trim().split("-")) {
      if (part.length() > 0) {
        getter.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
      }
    }
    return getter.toString();
  }

  /**
   * The view under root (an Activity or a View, itself included) whose id resource is named
   * idName, or null. When several views carry that name, the deepest one wins.
   */
  public static View findViewForId(Activity activity, Object root, String idName) {
    View top = (root instanceof Activity) ? ((Activity) root).getWindow().getDecorView() : (View) root;
    List<View> found = new ArrayList<View>();
    collectViewsWithId(activity, top, idName, found);
    if (found.isEmpty()) {
      return null;
    }
    Collections.sort(found, new ViewDepthComparator());
    return found.get(0);
  }

  private static void collectViewsWithId(Activity activity, View view, String idName, List<View> found) {
    if (idName.equals(getIdForView(activity, view))) {
      found.add(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); ++i) {
        collectViewsWithId(activity, group.getChildAt(i), idName, found);
      }
    }
  }

  /** The entry name of the view's id ("title" for R.id.title), or null when it has none. */
  public static String getIdForView(Activity activity, View view) {
    if (view.getId() == View.NO_ID) {
      return null;
    }
    try {
      return activity.getResources().getResourceEntryName(view.getId());
    } catch (Resources.NotFoundException e) {
      return null;
    }
  }

  /**
   * 1-based index among the parent's children, -1 without a parent. A list row counts by its
   * adapter position: the stored position while it is styled detached (refreshCSSStyling(int,
   * View, ViewGroup)), else the first visible position plus its index.
   */
  public static int getNthChildIndex(View view) {
    Integer stored = AbstractDalmeRoImpl.positionStore.get(view);
    if (stored != null) {
      return stored + 1;
    }
    View parent = AbstractDalmeRoImpl.getParent(view);
    int index = (parent instanceof ViewGroup) ? ((ViewGroup) parent).indexOfChild(view) : -1;
    if (index == -1) {
      return -1;
    }
    if (parent instanceof AdapterView) {
      index += ((AdapterView<?>) parent).getFirstVisiblePosition();
    }
    return index + 1;
  }

  /** 1-based index among the siblings of the same class, -1 without a parent. List rows count as one type. */
  public static int getNthOfType(View view) {
    View parent = AbstractDalmeRoImpl.getParent(view);
    if (AbstractDalmeRoImpl.positionStore.containsKey(view) || parent instanceof AdapterView) {
      return getNthChildIndex(view);
    }
    if (!(parent instanceof ViewGroup)) {
      return -1;
    }
    ViewGroup group = (ViewGroup) parent;
    int count = 0;
    for (int i = 0; i < group.getChildCount(); ++i) {
      View child = group.getChildAt(i);
      if (child.getClass() == view.getClass()) {
        ++count;
      }
      if (child == view) {
        return count;
      }
    }
    return -1;
  }

  /** How many children of the view's parent (the view included) share its class; a list's item count for rows. */
  public static int countOfType(View view) {
    View parent = AbstractDalmeRoImpl.getParent(view);
    if (parent instanceof AdapterView) {
      return ((AdapterView<?>) parent).getCount();
    }
    int count = 0;
    if (parent instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) parent;
      for (int i = 0; i < group.getChildCount(); ++i) {
        if (group.getChildAt(i).getClass() == view.getClass()) {
          ++count;
        }
      }
    }
    return count;
  }

  /** The view itself or the ancestor that is a direct child of a ListView. */
  public static View getListViewRow(View view) {
    View row = view;
    while (AbstractDalmeRoImpl.getParent(row) != null && !(AbstractDalmeRoImpl.getParent(row) instanceof ListView)) {
      row = AbstractDalmeRoImpl.getParent(row);
    }
    return row;
  }

  /** The nearest ancestor (not the view itself) that is an instance of cls, or null. */
  public static View getSuperViewOfClass(View view, Class<?> cls) {
    for (View parent = AbstractDalmeRoImpl.getParent(view); parent != null; parent = AbstractDalmeRoImpl.getParent(parent)) {
      if (cls.isInstance(parent)) {
        return parent;
      }
    }
    return null;
  }

  public static boolean hasSuperViewOfClass(View view, Class<?> cls) {
    return getSuperViewOfClass(view, cls) != null;
  }

  /**
   * True when the view or an ancestor is the action bar: ActionBarView (before API 21) or
   * ActionBarContainer (API 21+, also the AppCompat one). ActionBarOverlayLayout holds the content
   * too, so it does not count.
   */
  public static boolean isInsideActionBar(View view) {
    for (View v = view; v != null; v = AbstractDalmeRoImpl.getParent(v)) {
      String name = v.getClass().getSimpleName();
      if (name.equals("ActionBarView") || name.equals("ActionBarContainer")) {
        return true;
      }
    }
    return false;
  }
}
