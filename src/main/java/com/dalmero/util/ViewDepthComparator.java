/*
 * Orders Views by how many View ancestors each has, placing deeper views first. Each view's parent
 * chain is walked until a parent is null or is not a View.
 */
package com.dalmero.util;

import android.view.View;

import java.util.Comparator;

class ViewDepthComparator implements Comparator<Object> {
    @Override
    public int compare(Object object1, Object object2) {
      View view1 = (View) object1;
      View view2 = (View) object2;
      View view;
      
      // walk up until the parent is no longer a View
      int count1 = 0;
      view = view1.getParent() instanceof View ? (View) view1.getParent() : null;
      while (view != null) {
        count1 += 1;
        try {
          // A parent that is not a View makes this cast throw, and the catch ends the count there.
          view = (View) view.getParent();
        } catch (Exception e) {
          break;
        }
      }
      
      int count2 = 0;
      view = view2.getParent() instanceof View ? (View) view2.getParent() : null;
      while (view != null) {
        count2 += 1;
        try {
          view = (View) view.getParent();
        } catch (Exception e) {
          break;
        }
      }
      
      // Descending depth: a view three levels deep against one level deep returns -1.
      return count1 > count2 ? - 1 : count1 == count2 ? 0 : 1;
    }
}
