/*
 * Static helpers that search, compare, trim, lowercase, replace and split text held in a
 * StringBuilder without first turning it into a String. The range-checking and trimming helpers
 * are built on each other: stringBuilderEndsWithInRange delegates to stringBuilderIsEqualInRange,
 * and stringBuilderSplitAndTrimToArray uses the trim and occurrence-count helpers. The trim,
 * lowercase, replace and split methods change the builder passed in, while the TrimToString and
 * TrimToSubstring variants only read it.
 */
package com.dalmero.util;

public class StringBuilderUtils {
  public static boolean stringBuilderContains(StringBuilder s, String testString) {
    return (s.length() >= testString.length() && s.indexOf(testString) != -1);
  }
  
  public static boolean stringBuilderEndsWith(StringBuilder s, String testString) {
    return (s.length() >= testString.length() && s.lastIndexOf(testString) == (s.length() - testString.length()));
  }
    
  /**
   * Compares the testString.length() characters just before the exclusive index lastPos, so text
   * after lastPos is ignored.
   */
  public static boolean stringBuilderEndsWithInRange(StringBuilder s, String testString, int lastPos) {
    return (lastPos >= testString.length() && stringBuilderIsEqualInRange(s, testString, lastPos - testString.length(), lastPos));
  }
  
  public static int stringBuilderFindOccurences(StringBuilder s, char c) {
    int count = 0;
    for (int i = 0; i < s.length(); ++i) {
      if (s.charAt(i) == c) {
        count += 1;
      }
    }
    return count;
  }
  
  public static int stringBuilderIndexOf(StringBuilder s, char c) {
    return stringBuilderIndexOf(s, c, 0, s.length());
  }
  public static int stringBuilderIndexOf(StringBuilder s, char c, int posInString) {
    return stringBuilderIndexOf(s, c, posInString, s.length());
  }
  /**
   * The scan covers posInString inclusive to endPos exclusive and returns an absolute index, or -1
   * if the character is absent there.
   */
  public static int stringBuilderIndexOf(StringBuilder s, char c, int posInString, int endPos) {
    for (int pos = posInString; pos < endPos; ++pos) {
      if (s.charAt(pos) == c) {
        return pos;
      }
    }
    return -1;
  }
  
  public static boolean stringBuilderIsEqual(StringBuilder s, String testString) {
    // With equal lengths, a match can only start at index 0, so this amounts to an exact content
    // comparison.
    return (s.length() == testString.length() && s.indexOf(testString) != -1);
  }
  
  public static boolean stringBuilderIsEqual(StringBuilder s, StringBuilder testString) {
    if (s.length() == testString.length()) {
      for (int i = 0; i < s.length(); ++i) {
        if (s.charAt(i) != testString.charAt(i)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  
  public static boolean stringBuilderIsEqualInRange(StringBuilder s, String testString, int startPos, int lastPos) {
    if ((lastPos - startPos) == testString.length()) {
      for (int i = startPos; i < lastPos; ++i) {
        if (s.charAt(i) != testString.charAt(i - startPos)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  
  public static int stringBuilderLastIndexOf(StringBuilder s, char c) {
    return stringBuilderLastIndexOf(s, c, 0, s.length());
  }

  /**
   * Walks backward from startPos - 1 down to posInString inclusive, so startPos acts as an
   * exclusive upper bound and posInString as the lower limit.
   */
  public static int stringBuilderLastIndexOf(StringBuilder s, char c, int posInString, int startPos) {
    for (int pos = startPos - 1; pos >= posInString; --pos) {
      if (s.charAt(pos) == c) {
        return pos;
      }
    }
    return -1;
  }
  
  public static StringBuilder stringBuilderReplaceAll(StringBuilder s, String searchString, String newString) {
    int searchPos_ = s.indexOf(searchString);
    while (searchPos_ != -1) {
      s.replace(searchPos_, searchPos_ + searchString.length(), newString);
      // The search resumes after the inserted text, so a replacement containing the search string
      // is not matched again; for example, replacing "a" with "aa" in "aa" gives "aaaa" and then
      // stops.
      searchPos_ = s.indexOf(searchString, searchPos_ + newString.length());
    }
    return s;
  }   
  
  /**
   * Consumes the builder: e.g. "a , b" split on ',' sizes the array to 2, stores "a", deletes
   * through the comma, trims to "b" and stores it last. Afterwards the builder holds only the
   * final trimmed field.
   */
  public static Object[] stringBuilderSplitAndTrimToArray(StringBuilder s, char c) {
    stringBuilderTrim(s);
    Object[] result = new Object[stringBuilderFindOccurences(s, c) + 1];
    int arrayIndex = 0;
    for (int i = 0; i < s.length(); ++i) {
      if (s.charAt(i) == c) {
        result[arrayIndex] = stringBuilderTrimToSubstring(s, 0, i);
        s.delete(0, i + 1);
        stringBuilderTrim(s);
        // restart the scan at the new first character
        i = -1;
        ++arrayIndex;
      }
    }
    result[arrayIndex] = stringBuilderTrimToString(s);
    return result;          
  }
  
  public static boolean stringBuilderStartsWith(StringBuilder s, String testString) {
    int i = 0;
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
      ++i;
    }     
    // Leading whitespace is skipped first, and indexOf searching from i equals i only when
    // testString begins exactly there.
    return s.indexOf(testString, i) == i;
  }
  
  public static void stringBuilderToLowerCase(StringBuilder s) {
    for (int i = 0; i < s.length(); ++i) {
      if (Character.isUpperCase(s.charAt(i))) {
        s.setCharAt(i, Character.toLowerCase(s.charAt(i)));
      }
    }
  }
  
  public static StringBuilder stringBuilderTrim(StringBuilder s) {
    int start = 0;
    while (start < s.length() && Character.isWhitespace(s.charAt(start))) {
      ++start;
    }     
    s.delete(0, start);
    int last = s.length();
    while (last > 0 && Character.isWhitespace(s.charAt(last - 1))) {
      --last;
    }     
    s.delete(last, s.length());
    return s;
  }
  
  public static String stringBuilderTrimToString(StringBuilder s) {
    int start = 0;
    while (start < s.length() && Character.isWhitespace(s.charAt(start))) {
      ++start;
    }     
    int last = s.length();
    // Stopping at start keeps the range non-empty-or-zero, so an all-whitespace builder yields "".
    while (last > start && Character.isWhitespace(s.charAt(last - 1))) {
      --last;
    }    
    return s.substring(start, last);
  }
  
  public static String stringBuilderTrimToSubstring(StringBuilder s, int start, int last) {
    while (start < s.length() && Character.isWhitespace(s.charAt(start))) {
      ++start;
    }     
    while (last > start && Character.isWhitespace(s.charAt(last - 1))) {
      --last;
    }     
    return s.substring(start, last);
  }    
}
