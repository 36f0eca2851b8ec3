/*
 * Parses one CSS-like selector string into a tag name, an id or class, a pseudo-selector,
 * attribute conditions and an ancestor chain, then tests whether an Android View shown in an
 * Activity matches it. Instances come from makeOrReuseSelector, which keys a shared concurrent
 * pool by a hash of the selector text plus its media queries, so identical selectors share one
 * object and its per-view match cache. The parsing constructor splits everything before the last
 * space into a pooled ancestor Selector, computes a specificity weight, and then strips the pseudo
 * part, the bracketed attribute and the id or class, in that order, leaving the tag name. matches
 * runs the tag, controller, media, id, class, sibling, ancestor, index and attribute tests in
 * turn, guards each later test with the running result, and stores the answer in selectorCache
 * until forgetMatches clears it. Selectors also travel through a Parcel, and writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.dalmero.cssparser;

import android.app.Activity;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.util.DalmeRoPrivateUtils;
import com.dalmero.util.StringBuilderUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parsed CSS selector that dalmeRo matches against views.
 * @hide
 */
public final class Selector implements Parcelable {

	public static final String HASH      = "#";
	public static final char   HASH_C    = '#' ;
	public static final String POINT     = ".";
	public static final char   POINT_C   = '.';
	
	/**
	 * These arrays drive the specificity count in the parsing constructor. Each character from the
	 * A set adds 100, each from the B set adds 10, and each from the C set adds 1, plus a base of
	 * 1. For example, "Button.primary" scores 0 + 10 + 1 = 11.
	 */
	private static final char[] selectorAWeightings = new char [] {HASH_C};
	private static final char[] selectorBWeightings = new char [] {POINT_C, '[', ':'};
	private static final char[] selectorCWeightings = new char [] {' ', '+', '>' ,'~'};
	
	/**
	 * Keyed by stringBuilderHash of the selector text, with a space and the media query list
	 * appended when there are queries. Whatever Selector already sits under a key is handed back
	 * for that key.
	 */
	private static final Map<Integer, Selector> selectorPool = new java.util.concurrent.ConcurrentHashMap<Integer,Selector>();
	
	/**
	 * Forgets every cached match, since a view's classes, id or list position may have changed. The
	 * pool is concurrent because downloads parse (and pool) off the main thread meanwhile.
	 */
	public static void forgetMatches() {
		// Only selectors held in the pool are cleared here. A Selector rebuilt from a Parcel is
		// never put in the pool, so its cache is not reached by this loop.
		for (Selector pooled : selectorPool.values()) pooled.selectorCache.clear();
	}

	/**
	 * Null or empty means there is no media restriction, and isMediaValid then returns true.
	 */
	private List<MediaQuery>	mediaQueries = null;
	/**
	 * Built from the text before the last space. matches walks up the view's parents looking for a
	 * view this ancestor accepts.
	 */
	private Selector 			ancestor = null;
	/**
	 * True when the ancestor text ended with ">". In that case only the direct parent is tested,
	 * not the whole parent chain.
	 */
	private boolean	  			ancestorMustBeParent = false;
	/**
	 * The parsing constructor never sets this field; only the Parcel constructor fills it. When it
	 * is non-null, some earlier sibling of the view must match it.
	 */
	private Selector		    precedingElement = null;
	private String 				tagName  = null;
	/**
	 * Filled only when tagName ends with "controller". Guess 1 replaces "viewcontroller" with
	 * "activity", and guess 2 replaces "controller" with "activity". For example,
	 * "mainviewcontroller" gives "mainactivity" and "mainviewactivity".
	 */
	private String				tagNameGuess1 = null;
	private String				tagNameGuess2 = null;
	/**
	 * Hash of the raw text passed to the constructor. equals and hashCode both rely on it.
	 */
	private int					unprocessedHashCode = -1;
	private String	            tagID = null;
	private String              tagClass = null;
	/**
	 * The text after the first ':', such as "nth-child(2n+1)". It stays null when there is no
	 * pseudo part.
	 */
	private String 				selector = null;
	/**
	 * The lowercased argument inside the pseudo-selector's parentheses, such as "2n+1".
	 * indexMatchesIndexString reads it.
	 */
	private String              indexString;
	/**
	 * Includes the ancestor's weight, so a deeper chain scores higher than the same selector
	 * without ancestors.
	 */
	public  int      			specifityWeighting;
	/**
	 * The lowercased first word of the ancestor text when that word is a controller name. It
	 * restricts matching to activities whose class fits the name or one of its two guesses.
	 */
	private String 				parentController = null; 
	private String 				parentControllerGuess1 = null;
	private String 				parentControllerGuess2 = null;
	/**
	 * True only when the pseudo part is "active", ignoring case. matches itself leaves the result
	 * unchanged for this state, and the flag is exposed for callers.
	 */
	public boolean 				isActiveState = false;
	public boolean 				isFocusState = false;
	/**
	 * Each attribute map is null until an attribute of its kind is parsed. A key is the name
	 * returned by getterNameForAttribute, and matches later calls it as a public no-argument
	 * method. A value is the operand with one pair of quotes stripped.
	 */
	private Map<String,String> 	equalityAttributes = null;
	private Map<String,String> 	beginsAttributes = null;
	private Map<String,String> 	endsAttributes = null;
	private Map<String,String> 	containsAttributes = null;
	private Map<String, String> lessThanAttributes = null;
	private Map<String, String> lessThanEqualToAttributes = null;
	private Map<String, String> greaterThanAttributes = null;
	private Map<String, String> greaterThanEqualToAttributes = null;
	/**
	 * Maps each View to its last full match result. It is keyed by the View reference and is only
	 * emptied by forgetMatches.
	 */
	public Map<View,Boolean>	selectorCache = new HashMap<View, Boolean>(32);
	/**
	 * These two sets remember, per Activity class, whether a controller-name match failed or
	 * succeeded. This way the class-name walk in isTagNameSubClassOf runs at most once per class
	 * for this selector.
	 */
	private final Set<Class> failedControllerClasses = new HashSet<Class>();
	private final Set<Class> successControllerClasses = new HashSet<Class>();
	/**
	 * Caches the resolved R$id class per Activity class, so the Class.forName lookups run once per
	 * activity type.
	 */
	private HashMap<Class,Class> activityDefinition = new HashMap<Class,Class>(2);
	/**
	 * Holds only the last id Field looked up per Activity class. A request for a different id name
	 * replaces the entry.
	 */
	private HashMap<Class,Field> activityFields = new HashMap<Class,Field>(2);
	
	/* Caches, per tag name, whether a given class (or one of its superclasses)
	* matches that tag name */
	private static final  Map<String, Map<Class, Boolean>> tagClassNameLookupCache = new HashMap<String, Map<Class,Boolean>>();
	
	//looked up lazily on API 14 and above
	private static Class switchWidget = null;
	
	/** Convince method for getting the dalmeRo content view relative to the activity
	 * 
	 * @param activity Used to get the dalmeRo content view
	 * @return The dalmeRo content view
	 */
	private static ViewGroup getNCSSContentView(Activity activity){
		// This assumes the first child of the content frame is the dalmeRo root.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/*
	 * Given an integer and an index string, determine if the integer matches
	 */
	private boolean indexMatchesIndexString(int specificIndex, String indexString){
		// "odd" matches indices with remainder 1, so 1, 3, 5 and so on. "even" matches 0, 2, 4 and
		// so on, including index 0.
		if (indexString.equalsIgnoreCase("odd"))
			return (specificIndex % 2 == 1);
		else if (indexString.equalsIgnoreCase("even"))
			return (specificIndex % 2 == 0);
		else if (indexString.contains("n")) {			//standard <a>n<+b> syntax
			// "2n+1" splits into "2" and "+1", giving a step of 2 and an offset of 1, which
			// matches indices 1, 3, 5 and so on. A step that fails to parse, as in "n+2", stays 1;
			// an offset stays 0.
			String[] scraps = indexString.split("n");
			
			//get the step and the offset
			int step = 1;
			if (scraps.length > 0) {
				try {
					step = Integer.parseInt(scraps[0].trim());
				} catch (Exception e) { }
			}
			
			int offset = 0;
			if (scraps.length > 1) {
				try {
					// The '+' is blanked and the text trimmed, so "+1" parses as 1. A "-1" offset
					// keeps its sign: "2n-1" gives step 2 and offset -1.
					offset = Integer.parseInt(scraps[1].replace('+', ' ').trim());
				} catch (Exception e) { }
			}
			
			// Trace for "2n+1" at index 3: 3 >= 1, and 3 % 2 == 1 % 2, so it matches; index 2
			// fails. With "3n", split drops the empty tail, so the offset stays 0 and indices 0,
			// 3, 6 and so on match.
			return specificIndex >= offset && (specificIndex % step) == (offset % step);
		}else {							//must be simple number
			try {
				// A plain number such as "3" matches only index 3. Text that does not parse as a
				// number never matches.
				return Integer.parseInt(indexString) == specificIndex;
			} catch (Exception e) {
				return false;
			}
		}	
	}
	
	/*
	 * Determines if the media queries associated with this selector are valid.
	 */
	private boolean isMediaValid(Activity activity, View tag) {
		// Returns true when there are no queries or the list is empty. Otherwise the loop stops at
		// the first query that matches and returns true. If no query matches, the last result,
		// false, is returned.
		boolean returnVal = true;
		if (mediaQueries != null)
			for (MediaQuery mq : mediaQueries)
				if ((returnVal = mq.matches(activity)) == true)
					break;
		return returnVal;
	}
	
	/*
	 * Quickly determine if the given textview is a password boxes 
	 */
	private boolean isPasswordField(TextView tag) {
		// A view counts as a password field when its input type has the password variation bit
		// set. It also counts when its transformation method is a PasswordTransformationMethod or
		// a subclass of it.
		return ((tag.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0 || (tag.getTransformationMethod() != null && PasswordTransformationMethod.class.isAssignableFrom(tag.getTransformationMethod().getClass())));
	}

	/**
	 * Takes Object because matchesController passes an Activity here as well as views. Names are
	 * compared case-insensitively against the simple names of the runtime class and then each
	 * superclass. For example, with tag "textview" an EditText fails on "EditText" but matches its
	 * superclass "TextView", and true is cached for EditText.
	 */
	private static boolean isTagNameSubClassOf(String tagClass, Object tag) {
		// The shortcut names are settled before the cache and are never stored in it. "view" and
		// "*" accept any object. "input" accepts buttons, edit texts, check boxes, radio buttons
		// and text views in edit mode.
		if (tagClass.equals("view") || tagClass.equals("*") || 
		   (tagClass.equals("input") && (Button.class.isAssignableFrom(tag.getClass()) || EditText.class.isAssignableFrom(tag.getClass()) || (TextView.class.isAssignableFrom(tag.getClass()) && ((TextView)tag).isInEditMode()) || CheckBox.class.isAssignableFrom(tag.getClass()) || RadioButton.class.isAssignableFrom(tag.getClass())))) {
			return true;			
		} else {
			// On API 14 and above, any instance of android.widget.Switch matches the tag name "switch".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (switchWidget == null) {
					try {
						// Loaded once without initialising the class and kept in the static field
						// for later calls.
						switchWidget = Class.forName("android.widget.Switch", false, Selector.class.getClassLoader());
					} catch (ClassNotFoundException e) { }
				}
				if (tagClass.equals("switch") && switchWidget.isAssignableFrom(tag.getClass()))
					return true;
			}
				
			// A cached answer returns before any name walk. The cache is keyed by the exact
			// runtime class, so each subclass gets its own entry.
			if (tagClassNameLookupCache.containsKey(tagClass)) {
				Map<Class,Boolean> subMap = tagClassNameLookupCache.get(tagClass);
				if (subMap.containsKey(tag.getClass())) 
					return tagClassNameLookupCache.get(tagClass).get(tag.getClass());
			}
			
			boolean isViaSuperClass = false;
			String className;
			
			//if classToStringLookup already has the string, skip getting and caching it
			if (classToStringLookup.containsKey(tag.getClass()))
				className = classToStringLookup.get(tag.getClass());
			else {
				className = tag.getClass().getSimpleName();
				classToStringLookup.put(tag.getClass(), className);
			}
			
			// The exact class is tried first. The loop then climbs superclasses until one matches
			// or getSuperclass returns null above Object.
			isViaSuperClass = className.equalsIgnoreCase(tagClass);
			
			if (!isViaSuperClass) {
				Class superClass = tag.getClass().getSuperclass();
					
				while (isViaSuperClass == false && superClass != null) {
					if (classToStringLookup.containsKey(superClass)) {
						className = classToStringLookup.get(superClass);
					} else {
						className = superClass.getSimpleName();
						classToStringLookup.put(superClass, className);
					}
					
					isViaSuperClass = className.equalsIgnoreCase(tagClass);
					if (isViaSuperClass)
						break;
					superClass = superClass.getSuperclass();
				}				
			}
			
			//cache the result for this tag name and class
			if (!tagClassNameLookupCache.containsKey(tagClass)) 
				tagClassNameLookupCache.put(tagClass, new HashMap<Class,Boolean>());
			// Stores false as well as true, so classes that do not match also skip the walk next
			// time.
			tagClassNameLookupCache.get(tagClass).put(tag.getClass(), isViaSuperClass);
			
			return isViaSuperClass;
		}
	}
	
	/**
	 * Evaluates whether this selector is valid for this controller.
	 * @param activity The activity to check against
	 * @return Whether or not the selector references the activity
	 */
	private boolean isValidForController(Activity activity) {
		// A selector with no controller prefix is valid for any activity.
		return parentController == null || matchesController(parentController, parentControllerGuess1, parentControllerGuess2, activity);
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so a change to one method must
	 * be mirrored in the other. The media query list is preceded by a presence byte. The caches
	 * and controller sets start empty, and the result is not added to the pool.
	 */
	public Selector(Parcel source){
		if(source.readByte() == 1){
			mediaQueries = source.createTypedArrayList(MediaQuery.CREATOR);
		}
		ancestor = source.readParcelable(Selector.class.getClassLoader());
		ancestorMustBeParent = source.readByte() == 1;
		precedingElement = source.readParcelable(Selector.class.getClassLoader());
		indexString = source.readString();
		specifityWeighting = source.readInt();
		tagName = source.readString();
		tagNameGuess1 = source.readString();
		tagNameGuess2 = source.readString();
		unprocessedHashCode = source.readInt();
		tagID = source.readString();
		tagClass = source.readString();
		selector = source.readString();
		parentController = source.readString();
		parentControllerGuess1 = source.readString();
		parentControllerGuess2 = source.readString();
		isActiveState = source.readByte() == 1;
		isFocusState = source.readByte() == 1;
		equalityAttributes = source.readHashMap(HashMap.class.getClassLoader());
		beginsAttributes = source.readHashMap(HashMap.class.getClassLoader());
		endsAttributes = source.readHashMap(HashMap.class.getClassLoader());
		containsAttributes = source.readHashMap(HashMap.class.getClassLoader());
		lessThanAttributes = source.readHashMap(HashMap.class.getClassLoader());
		lessThanEqualToAttributes = source.readHashMap(HashMap.class.getClassLoader());
		greaterThanAttributes = source.readHashMap(HashMap.class.getClassLoader());
		greaterThanEqualToAttributes = source.readHashMap(HashMap.class.getClassLoader());
	}
	
	/**
	 * Parses a selector. Use {@link #makeOrReuseSelector(StringBuilder, List)} to get a cached Selector.
	 * @param selectorString The selector (either the style tag or the reference tag)
	 * @param mediaQueries  The media queries that this reference must be run through for validation  
	 */
	private Selector(StringBuilder selectorString, List<MediaQuery> mediaQueries) {	
		// Computed on the text as received, before any trimming. With no media queries, it equals
		// the key makeOrReuseSelector uses for the same text.
		unprocessedHashCode = DalmeRoPrivateUtils.stringBuilderHash(selectorString);
		this.mediaQueries = mediaQueries;
		
		// The constructor edits selectorString in place through delete, setLength and append. The
		// caller's builder therefore ends up holding only the reduced tag name.
		StringBuilderUtils.stringBuilderTrim(selectorString);
		//see if we we are an eventual child of something
		if (StringBuilderUtils.stringBuilderContains(selectorString, " ")) {
			// Splitting at the last space leaves only the rightmost compound selector here. For
			// "LinearLayout > TextView.title", the ancestor text is "LinearLayout >" and the
			// remainder is "TextView.title".
			int priorToLastTag = StringBuilderUtils.stringBuilderLastIndexOf(selectorString, ' ');
			StringBuilder ancestorText =  new StringBuilder();
			ancestorText.append(selectorString,0,priorToLastTag);
			selectorString.delete(0, priorToLastTag);
			
			StringBuilderUtils.stringBuilderTrim(selectorString);
			StringBuilderUtils.stringBuilderTrim(ancestorText);
			ancestorMustBeParent = StringBuilderUtils.stringBuilderEndsWith(ancestorText, ">");
			if(ancestorMustBeParent){
				// Drops the trailing " >" by cutting at the last space. In the example,
				// "LinearLayout >" becomes "LinearLayout".
				ancestorText.delete(StringBuilderUtils.stringBuilderLastIndexOf(ancestorText,' '),ancestorText.length());
				StringBuilderUtils.stringBuilderTrim(ancestorText);
			}
			
			int firstSpace = StringBuilderUtils.stringBuilderIndexOf(ancestorText,' ');
			// With no space in the ancestor text, the whole text is treated as its first word. An
			// empty ancestor text leaves firstSpace at -1, and no ancestor is built.
			if(firstSpace == -1 && ancestorText.length() > 0) firstSpace = ancestorText.length();
			if (firstSpace != -1) {
				// When the first ancestor word is a controller name, it becomes parentController.
				// The "#view" form drops its five trailing characters, so "MainController#view
				// TextView" yields "maincontroller".
				if(StringBuilderUtils.stringBuilderEndsWithInRange(ancestorText, "ontroller", firstSpace)){
					parentController = ancestorText.substring(0, firstSpace).toLowerCase();
				}else if(StringBuilderUtils.stringBuilderEndsWithInRange(ancestorText, "ontroller#view", firstSpace)){
					parentController = ancestorText.substring(0, firstSpace - 5).toLowerCase();
				}
				if(parentController != null){
					parentControllerGuess1 = parentController.replace("viewcontroller", "activity");
					parentControllerGuess2 = parentController.replace("controller", "activity");
				}
				// The ancestor is created even when its text is a controller name. It goes through
				// the pool, so a multi-level chain recurses through this constructor once per
				// level.
				ancestor = Selector.makeOrReuseSelector(ancestorText,null);
			}
		}
		
		//count ids (#), classes/attributes/pseudo selectors (. [ :) and combinators
		int numberOfIds = countOccurancesOfCharacters(selectorString, selectorAWeightings);
		int numberOfClassesAndAttributes = countOccurancesOfCharacters(selectorString, selectorBWeightings);		
		int numberOfElements = countOccurancesOfCharacters(selectorString, selectorCWeightings) + 1;
		
		if(StringBuilderUtils.stringBuilderIsEqual(selectorString, "*")){
			// A bare "*" adds nothing of its own and carries only the ancestor's weight. Otherwise
			// "#login" with no ancestor scores 100 + 0 + 1 = 101.
			specifityWeighting = (ancestor != null ? ancestor.specifityWeighting : 0);
		}else{
			specifityWeighting = (ancestor != null ? ancestor.specifityWeighting : 0)
					+ numberOfIds * 100 + numberOfClassesAndAttributes * 10 + numberOfElements;
		}
		
		//remove any tags that are "nth" or "* "get type" stuff and populate the values
		if (StringBuilderUtils.stringBuilderContains(selectorString, ":")) {
			// Everything after the first ':' is kept. "first-child" is rewritten as
			// "nth-child(1)", so the index parse below yields indexString "1".
			selector = selectorString.substring(StringBuilderUtils.stringBuilderIndexOf(selectorString, ':') + 1);
			if (selector.equalsIgnoreCase("first-child")) 
				selector = "nth-child(1)";

			isActiveState = selector.equalsIgnoreCase("active");
			isFocusState = selector.equalsIgnoreCase("focus");
			// The pseudo part is removed before the attribute check. This leaves a trailing ']' as
			// the last character, which the attribute substring relies on.
			selectorString.delete(StringBuilderUtils.stringBuilderIndexOf(selectorString, ':'), selectorString.length());
			
			if (selector.contains("(")) {
				// Takes the text between the first '(' and the last character. "nth-child(2n+1)"
				// gives "2n+1".
				indexString = selector.substring(selector.indexOf('(') + 1, selector.length() - 1).trim().toLowerCase();
			}
		}
		if (StringBuilderUtils.stringBuilderContains(selectorString, "[")) {
			String attributeText = selectorString.substring(StringBuilderUtils.stringBuilderIndexOf(selectorString, '[') + 1, selectorString.length() - 1);
			selectorString.delete(StringBuilderUtils.stringBuilderIndexOf(selectorString, '['), selectorString.length());
			
	    	// Only one bracket is parsed, and the operator checks run in this order. "|=" and "^="
	    	// both fill beginsAttributes. "<=" is tested before "<" and ">=" before ">", so the
	    	// two-character forms win. "-=" also fills containsAttributes, and a plain "=" is the
	    	// last resort.
	    	if (attributeText.length()>0) {
		    	if (attributeText.contains("|=")) { //treated as "begins with"
		    		String multiSplit[] = attributeText.split("\\|=");
		    		if (beginsAttributes == null) 
		    			beginsAttributes = new HashMap<String, String>(1);
		    		if (multiSplit.length > 1) 
		    			beginsAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0].trim()), trimQuotes(multiSplit[1]));
		    	}
		    	else if (attributeText.contains("^=")) {
		    		if (beginsAttributes == null) 
		    			beginsAttributes = new HashMap<String, String>(1);
		    		String multiSplit[] = attributeText.split("\\^=");
		    		if (multiSplit.length > 1) 
		    			beginsAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0].trim()), trimQuotes(multiSplit[1]));
		    	}
		    	else if (attributeText.contains("$=")) {
		    		if (endsAttributes == null) 
		    			endsAttributes = new HashMap<String, String>(1);
		    		String multiSplit[] = attributeText.split("\\$=");
		    		if (multiSplit.length > 1)
		    			endsAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0].trim()), trimQuotes(multiSplit[1]));
		    	}
		    	else if (attributeText.contains("*=")) {
		    		if (containsAttributes == null)
		    			containsAttributes = new HashMap<String, String>(1);
		    		String multiSplit[] = attributeText.split("\\*=");
		    		if (multiSplit.length > 1) 
		    			containsAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0].trim()), trimQuotes(multiSplit[1]));
		    	}
		    	else if (attributeText.contains("<=")) {
		    		if (lessThanEqualToAttributes == null) 
		    			lessThanEqualToAttributes = new HashMap<String,String>(1);
		    		String multiSplit[] = attributeText.split("\\<=");
		    		if (multiSplit.length > 1) 
		    			lessThanEqualToAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0].trim()), trimQuotes(multiSplit[1]));
		    	}
		    	else if (attributeText.contains("<")) {
		    		if (lessThanAttributes == null) 
		    			lessThanAttributes = new HashMap<String,String>(1);
		    		String multiSplit[] = attributeText.split("\\<");
		    		if (multiSplit.length > 1) 
		    			lessThanAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0].trim()), trimQuotes(multiSplit[1]));		    		
		    	}
		    	else if (attributeText.contains(">=")) {
		    		if (greaterThanEqualToAttributes == null) 
		    			greaterThanEqualToAttributes = new HashMap<String, String>(1);
		    		String multiSplit[] = attributeText.split("\\>=");
		    		if (multiSplit.length > 1) 
		    			greaterThanEqualToAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0].trim()), trimQuotes(multiSplit[1]));
		    	}
		    	else if (attributeText.contains(">")) {
		    		if (greaterThanAttributes == null) 
		    			greaterThanAttributes = new HashMap<String, String>(1);
		    		String multiSplit[] = attributeText.split("\\>");
		    		if (multiSplit.length > 1) 
		    			greaterThanAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0].trim()), trimQuotes(multiSplit[1]));				    		
		    	}
		    	else if (attributeText.contains("-=")) {
		    		if (containsAttributes == null)  //we lump this right in with containsAttributes
		    			containsAttributes = new HashMap<String, String>(1);
		    		String multiSplit[] = attributeText.split("\\-=");
		    		if (multiSplit.length > 1) 
		    			containsAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0].trim()), trimQuotes(multiSplit[1]));				    		
		    	}
		    	else if (attributeText.contains("=")) {
		    		if (equalityAttributes == null)
		    			equalityAttributes = new HashMap<String, String>(1);
		    		String multiSplit[] = attributeText.split("=");
		    		if (multiSplit.length > 1) 
		    			equalityAttributes.put(DalmeRoPrivateUtils.getterNameForAttribute(multiSplit[0]), trimQuotes(multiSplit[1]));
		    	}
	    	}
		}
		if (StringBuilderUtils.stringBuilderContains(selectorString, "#")) {
			int hashTag = StringBuilderUtils.stringBuilderIndexOf(selectorString, '#');
			// Only one of id or class is taken. Everything after the first '#', or with no '#' the
			// first '.', becomes that name, and the text in front of it is left as the tag.
			tagID = selectorString.substring(hashTag + 1);
			selectorString.delete(hashTag, selectorString.length());
		}else if (StringBuilderUtils.stringBuilderContains(selectorString, ".")) {
			int dotIndex = StringBuilderUtils.stringBuilderIndexOf(selectorString, '.');
			tagClass = selectorString.substring(dotIndex + 1);
			selectorString.delete(dotIndex, selectorString.length());
		}
		
		//expand an asterisk or empty tag to "view", also do some replacements
		StringBuilderUtils.stringBuilderToLowerCase(selectorString);
		// A selector with only an id or class, such as ".title", leaves an empty tag. That tag
		// becomes "view", so the selector can apply to any view.
		if (StringBuilderUtils.stringBuilderIsEqual(selectorString, "*") || StringBuilderUtils.stringBuilderIsEqual(selectorString, "")) {
			selectorString.setLength(0);
			selectorString.append("view");
		} else if(StringBuilderUtils.stringBuilderIsEqual(selectorString, "window")){
			selectorString.setLength(0);
			// Maps CSS-style aliases onto view class simple names. "window" becomes "decorview",
			// "actionbar" and "navbar" become "actionbarview", and "img" becomes "imageview".
			selectorString.append("decorview");
		} else if(StringBuilderUtils.stringBuilderIsEqual(selectorString, "actionbar") || StringBuilderUtils.stringBuilderIsEqual(selectorString, "navbar")){
			selectorString.setLength(0);
			selectorString.append("actionbarview");
		} else if (StringBuilderUtils.stringBuilderIsEqual(selectorString, "img")){
			selectorString.setLength(0);
			selectorString.append("imageview");
		}
		
		tagName = StringBuilderUtils.stringBuilderTrimToString(selectorString);
		
		// A tag ending in "controller" gets activity-name guesses, so matchesController can
		// compare it against Activity class names.
		if(tagName.endsWith("controller")){
			tagNameGuess1 = tagName.replace("viewcontroller", "activity");
			tagNameGuess2 = tagName.replace("controller", "activity");
		}
	}
	
	/** Convenience method to either make a new, or retrieve a cached version of an existing Selector matching the given String and optional media queries.
	 * 
	 * @param str The selector match String (as you normally see it in CSS including dots, pounds, etc)
	 * @param mq The list of matching media queries. If <code>null</code> then there are no media queries associated to this {@link Selector}
	 * @return Either a preexisting or a new {@link Selector} depending on the cache state
	 */
	public static Selector makeOrReuseSelector(StringBuilder str, List<MediaQuery> mq) {
		int key = -1;
		// The media query list enters the key through its string form after a space. An empty list
		// hashes like no list at all.
		if (mq != null && mq.size() > 0) 
			key = DalmeRoPrivateUtils.stringBuilderHash(new StringBuilder().append(str).append(' ').append(mq));
		else
			key = DalmeRoPrivateUtils.stringBuilderHash(str);
		if (Selector.selectorPool.containsKey(key)) {
			return selectorPool.get(key);
		}else {
			// Built from the caller's builder, which the constructor then edits in place.
			Selector res = new Selector(str,mq);
			Selector.selectorPool.put(key,res);
			return res;
		}
	}
	
	/**
	 * Tests this selector's own tag name against the activity. matches uses this as a fallback
	 * when the tag does not name the view's class.
	 */
	private boolean matchesController(Activity activity){
		return matchesController(tagName, tagNameGuess1, tagNameGuess2, activity);
	}
	
	private boolean matchesController(String tagName, String guess1, String guess2, Activity activity){
		Class activityClass = activity.getClass();
		boolean isMatch = false;
		if(activity == null)
			return isMatch;
		
		if(tagName.endsWith("controller")){
			// The bare names "controller" and "viewcontroller" accept any activity. Any other name
			// ending in "controller" is tested through its two guesses against the activity's
			// class hierarchy. For "mainviewcontroller", guess 1 "mainactivity" matches a
			// MainActivity.
			if(tagName.equals("controller") || tagName.equals("viewcontroller"))
				isMatch = true;
			else{
				if(failedControllerClasses.contains(activityClass))
					return false;
				if(successControllerClasses.contains(activityClass))
					return true;
				
				if(isTagNameSubClassOf(guess1, activity) || isTagNameSubClassOf(guess2, activity))
					isMatch = true;
				
				// The outcome is remembered per Activity class, so later calls for the same class
				// return from the set lookups above.
				if(isMatch)
					successControllerClasses.add(activityClass);
				else
					failedControllerClasses.add(activityClass);					
			}
		}else 
			isMatch = isTagNameSubClassOf(tagName, activity);

		return isMatch;
	}
	
	/**
	 * Checks if this selector or any of its ancestors uses
	 * the nth-* pseudoselector for the given controller
	 * @param controller the controller
	 * @return true if the selector references nth- in this controller, false otherwise
	 */
	public boolean containsTableIndexReference(Activity controller){
		// This selector counts only when it uses an nth- pseudo-selector and its controller prefix
		// admits the activity. Otherwise the ancestor chain is checked recursively, each level
		// applying its own controller rule.
		if(selector != null && selector.startsWith("nth-"))
			return isValidForController(controller);
		
		return ancestor != null && ancestor.containsTableIndexReference(controller);
	}
	
	int countOccurancesOfCharacters(StringBuilder str, char[] chars) throws IllegalArgumentException{
		// Handles one to five characters and throws for more. Each position in the string counts
		// at most once. "a.b.c" counted against the '.' set gives 2.
		if(chars.length > 5)
			throw new IllegalArgumentException("Method not designed for more than 4 chars");
		
		int count = 0;
		for (int x = 0; x < str.length(); x++) {
			if (str.charAt(x) == chars[0]) 
				count++;
			else if(chars.length > 1 && str.charAt(x) == chars[1])
				count++;
			else if(chars.length > 2 && str.charAt(x) == chars[2])
				count++;
			else if(chars.length > 3 && str.charAt(x) == chars[3])
				count++;
			else if(chars.length > 4 && str.charAt(x) == chars[4])
				count++;
		}
		
		return count;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object o){
		boolean result = false;
		if(o instanceof Selector){
			Selector other = (Selector)o;
			// Two selectors are equal when their raw-text hashes match and their media query lists
			// are equal, or both lists are null.
			result = other.unprocessedHashCode == unprocessedHashCode && (mediaQueries == null ? other.mediaQueries == null : mediaQueries.equals(other.mediaQueries));
		}
		return result;
	}
		
	/**
	 * Resolves an id name to a View. The keyword "view" returns the first child of the content
	 * frame. Otherwise, when targetView has an id, the name is looked up as a field of the app's
	 * R$id class. If that fails, DalmeRoPrivateUtils.findViewForId is tried. Any exception is
	 * logged, and the method returns null.
	 */
	public View getReferencedView(Activity activityContext, String requestedViewID,  View targetView) {
		try{
			View result;
			if(requestedViewID.equals("view")) //special keyword reserved, ref the content view
				result = getNCSSContentView(activityContext);
			else{
				if(targetView.getId() != View.NO_ID){
					try{
						Field referencedViewID = null;
						if(activityFields.containsKey(activityContext.getClass()) && activityFields.get(activityContext.getClass()).getName().equals(requestedViewID))
							referencedViewID = activityFields.get(activityContext.getClass());
						else{
							Class clsR;
							if(activityDefinition.containsKey(activityContext.getClass())){
								clsR = activityDefinition.get(activityContext.getClass());
							}else{
								// The class name is tried with the package name as given and then
								// lowercased. If neither loads, the method returns null straight
								// away, without trying the findViewForId fallback below.
								String idClass = activityContext.getApplicationContext().getPackageName() + ".R$id";
								try {
									clsR = Class.forName(idClass);
								} catch (ClassNotFoundException e2) {
									idClass = activityContext.getApplicationContext().getPackageName().toLowerCase() + ".R$id";
									try {
										clsR = Class.forName(idClass);
									} catch (ClassNotFoundException e1) {
										Log.w("dalmeRo", "View ids can be accessed: could not open " + idClass + ". ");
										return null; //just fail
									}
								}
								activityDefinition.put(activityContext.getClass(), clsR);
							}
							
							referencedViewID = clsR.getDeclaredField(requestedViewID);
							activityFields.put(activityContext.getClass(), referencedViewID);
						}
						
						if(referencedViewID != null){
							View temp = targetView;
							do{
								// R$id fields are static, so the object passed to Field.get is
								// ignored and the int id is read. The search starts at targetView
								// and moves up one parent at a time until some findViewById hits.
								result = temp.findViewById((Integer) referencedViewID.get(temp));
								if(result != null)
									return result;
								
								if(AbstractDalmeRoImpl.getParent(temp) != null)
									temp = AbstractDalmeRoImpl.getParent(temp);
								else
									temp = null;
							} while (result == null && temp != null);
							
							if(result != null)
								return result;
							
							// When no ancestor of the target contains the id, the whole activity
							// hierarchy is searched.
							result = activityContext.findViewById((Integer) referencedViewID.get(activityContext));
							if(result != null)
								return result;

							Log.d("dalmeRo", "activity view for field: " + result + " =" + referencedViewID);
						}
					}catch(NoSuchFieldException e){ }
				}
				
				// Reached when the target has no id, when the R$id field is missing, or when the
				// lookups above found nothing. The activity is searched first, and then each
				// ancestor of the target up to the root.
				result = DalmeRoPrivateUtils.findViewForId(activityContext, activityContext, requestedViewID);
				if(result == null && AbstractDalmeRoImpl.getParent(targetView) != null){
					View temp = AbstractDalmeRoImpl.getParent(targetView);
					do{
						result = DalmeRoPrivateUtils.findViewForId(activityContext, temp, requestedViewID);
						if(AbstractDalmeRoImpl.getParent(temp) != null)
							temp = AbstractDalmeRoImpl.getParent(temp);
						else
							temp = null;
					} while (result == null && temp != null);
						
				}
			}
			
			return result;
		}catch(Exception ex){
			Log.e("dalmeRo", ex.getLocalizedMessage(), ex);
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		return unprocessedHashCode + (mediaQueries == null ? 0 : mediaQueries.hashCode()) * 31;
	}
	
	/** Evaluates whether this selector is referencing view
	 * 
	 * @param view Checks if this View matches this selector
	 * @return Whether or not the selector matches the view
	 */
	public boolean matches(Activity activity, View view, boolean stopOnFirstParent) {
		// A cached result is returned before the controller check, whatever the activity or the
		// stopOnFirstParent argument. An early return from the controller check is not cached.
		// Ancestor checks pass false, so an ancestor's own controller prefix is not applied there.
		boolean result = false;
		if(selectorCache.containsKey(view)) 
			return selectorCache.get(view);
		else if(stopOnFirstParent && !isValidForController(activity))
			return result;
		
		result = isTagNameSubClassOf(tagName, view);
		// Falls back to the tag-versus-activity test. A tag naming the current activity's class,
		// or a controller alias of it, therefore passes the tag test for any view in that
		// activity.
		if(!result) result = matchesController(activity);
		if(!result && (tagName.equalsIgnoreCase("label") && isTagNameSubClassOf("textview", view))){ // a label is a text view that is not a button
			// A label is a text view that is neither a Button nor in edit mode.
			result = !Button.class.isAssignableFrom(view.getClass()) && !view.isInEditMode();
		}

		result = result && (isMediaValid(activity,view));  
		
		//check if the id matches
		if (result && this.tagID != null) {
			// Prefers the id recorded in cssIds for the view. Otherwise the id name is resolved
			// through getReferencedView, and the view must be that same object.
			if(AbstractDalmeRoImpl.cssIds.containsKey(view)) 
				result =  AbstractDalmeRoImpl.cssIds.get(view).equals(tagID);
			else{
				View requestedView = getReferencedView(activity,tagID,view);
				result = requestedView != null && requestedView.equals(view);
			}
		}
		if(result && this.tagClass != null){
			// A view with no entry in cssClasses fails any class selector.
			if(AbstractDalmeRoImpl.cssClasses.containsKey(view))
				result =  AbstractDalmeRoImpl.cssClasses.get(view).contains(tagClass);
			else result = false;
		}
		
		
		//check if leftNeighbor matches
		if (result && precedingElement != null) {
			if(AbstractDalmeRoImpl.getParent(view) != null && ViewGroup.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
				ViewGroup parent = (ViewGroup) AbstractDalmeRoImpl.getParent(view);
				if (parent.indexOfChild(view) > 0) {					
					//iterate leftNeighors until you get match or run out
					int i = parent.indexOfChild(view) - 1;
					result = false;
					while (!result && i >= 0) {					
						result = precedingElement.matches(activity, parent.getChildAt(i),true);	
						i--;
					}
				}else result = false;
			}else result = false;
		}
		
		//check and iterate if an ancestor matches
		if (result && ancestor != null) {
			if(AbstractDalmeRoImpl.getParent(view) != null) {
				result = false;
				View currentParent = AbstractDalmeRoImpl.getParent(view);
				// Climbs the parents until the ancestor selector accepts one. When
				// ancestorMustBeParent is set, only the direct parent is tried. Each ancestor
				// verdict is cached in the ancestor's own selectorCache.
				while (!result && currentParent != null) {		
					result = ancestor.matches(activity, currentParent, false);
					if (this.ancestorMustBeParent) {
						break;
					}
					
					try{
						currentParent = AbstractDalmeRoImpl.getParent(currentParent);
					}catch(Exception ex){
						// stop walking up if the parent can't be read
						break;
					}
				}
			}else result = false;
		}
		
		//check the pseudo selector
		if (result && selector != null) {
		    if (selector.startsWith("nth-child(")) {
				if (AbstractDalmeRoImpl.getParent(view) != null  && ViewGroup.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(view).getClass())) {
					int indexOfView = DalmeRoPrivateUtils.getNthChildIndex(view);
					// getNthChildIndex returning -1 fails the match. Otherwise indexString
					// decides, so "odd" accepts indices 1, 3, 5 and so on.
					result = indexOfView != -1 && indexMatchesIndexString(indexOfView, indexString);
				}
			} else if (selector.startsWith("nth-of-type(")) {
				int indexOfView = DalmeRoPrivateUtils.getNthOfType(view);
				result = indexOfView != -1 && indexMatchesIndexString(indexOfView, indexString);
			} else if (!selector.equals("active") && !selector.equals("focus")) {
				Log.e("dalmeRo", "dalmeRo does not support selector " + selector);
				result = false;
			}
		}		
		
		if (result && equalityAttributes != null) {
			// Every key must pass, and the loop stops at the first failure. The getType, getRows
			// and getText keys have special rules. Any other key must name a public no-argument
			// method returning exactly CharSequence or int. A getter of any other type, or any
			// reflection error, fails.
			for (String key : equalityAttributes.keySet()) {	
				
				//some special cases follow
				if (key.equalsIgnoreCase("getType") && equalityAttributes.get(key).equalsIgnoreCase("text")) {
					result = (EditText.class.isAssignableFrom(view.getClass()) || (TextView.class.isAssignableFrom(view.getClass()) && view.isInEditMode()))  && !isPasswordField((TextView)view);
				} else if (key.equalsIgnoreCase("getType") && equalityAttributes.get(key).equalsIgnoreCase("password")) {
					result =  (EditText.class.isAssignableFrom(view.getClass()) || (TextView.class.isAssignableFrom(view.getClass()) && view.isInEditMode()))  && isPasswordField((TextView)view);
				} else if (key.equalsIgnoreCase("getType") && equalityAttributes.get(key).equalsIgnoreCase("button")) {
					result =  Button.class.isAssignableFrom(view.getClass());
				} else if (key.equalsIgnoreCase("getRows") && ListView.class.isAssignableFrom(view.getClass())) {
					// For ListView, getRows compares the adapter count. A list with 4 items passes
					// only for the value "4".
					result =  ((ListView)view).getCount() == Integer.parseInt(equalityAttributes.get(key));	
				} else if (key.equalsIgnoreCase("getText") && TextView.class.isAssignableFrom(view.getClass())) {
					result = ((TextView)view).getText().equals(equalityAttributes.get(key));	
				} else {					
					try {	
						//does the atribute exist and is it a string?
						if (view.getClass().getMethod(key).getReturnType().equals(CharSequence.class)) {
							String value = (String) view.getClass().getMethod(key).invoke(view);
							result = value != null && value.equals(equalityAttributes.get(key));
						} else if (view.getClass().getMethod(key).getReturnType().equals(Integer.TYPE)) {							
							Integer value = (Integer) view.getClass().getMethod(key).invoke(view);
							// Integer.TYPE is primitive int, so this branch covers int getters
							// only. Their result is compared with the parsed operand.
							result = value != null && (value.equals(Integer.parseInt(equalityAttributes.get(key))));
						} else result = false;
					}catch (Exception ex){ result = false; }	//this catches all exceptions																
				}
				
				if (!result) {							
					break;
				}
			}
		}
		
		if (result && beginsAttributes != null) {
			for (String key : beginsAttributes.keySet()) {
				try {				
					result = false;	
					// Prefix, substring and suffix tests apply only to CharSequence getters. Any
					// other return type leaves the result false.
					if (view.getClass().getMethod(key).getReturnType().equals(CharSequence.class)) {
						String value = (String) view.getClass().getMethod(key).invoke(view);
						result = value != null && (value.startsWith(beginsAttributes.get(key)));
					}
				}catch (Exception ex){ result = false; }	//this catches all exceptions									
				if (!result) break;
			}
		}
		
		if (result && containsAttributes != null) {
			for (String key : containsAttributes.keySet()) {
				try {				
					result = false;	
					if (view.getClass().getMethod(key).getReturnType().equals(CharSequence.class)) {
						String value = (String) view.getClass().getMethod(key).invoke(view);
						result = value != null && (value.contains(containsAttributes.get(key)));
					}
				}catch (Exception ex){ result = false; }	//this catches all exceptions									
				if (!result) break;
			}
		}
		
		if (result && endsAttributes != null) {
			for (String key : endsAttributes.keySet()) {
				try {				
					result = false;	
					if (view.getClass().getMethod(key).getReturnType().equals(CharSequence.class)) {
						String value = (String) view.getClass().getMethod(key).invoke(view);
						result = value != null && (value.endsWith(endsAttributes.get(key)));
					}
				}catch (Exception ex){ result = false; }	//this catches all exceptions
				if (!result) break;
			}
		}
		
		if (result && lessThanEqualToAttributes != null) {
			for (String key : lessThanEqualToAttributes.keySet()) {	

				//some special cases follow
				if (key.equalsIgnoreCase("getRows") && ListView.class.isAssignableFrom(view.getClass())) {
					result =  ((ListView)view).getCount() <= Integer.parseInt(lessThanEqualToAttributes.get(key));
				} else {					
					try {	
						//does the atribute exist and is it a string?
						if (view.getClass().getMethod(key).getReturnType().equals(CharSequence.class)) {
							String value = (String) view.getClass().getMethod(key).invoke(view);
							value.compareTo(lessThanEqualToAttributes.get(key));
							// Text getters compare lexicographically through String.compareTo. For
							// example, "apple" is before "banana", so it passes a
							// less-than-or-equal test against "banana".
							result = value != null && (value.compareTo(lessThanEqualToAttributes.get(key)) <= 0);
						} else if (view.getClass().getMethod(key).getReturnType().equals(Integer.TYPE)) {							
							Integer value = (Integer) view.getClass().getMethod(key).invoke(view);
							result = value != null && (value.compareTo(Integer.parseInt(lessThanEqualToAttributes.get(key))) <= 0);
						} else result = false;
					}catch (Exception ex){ result = false; }	//this catches all exceptions																
				}
				
				if (!result) {							
					break;
				}
			}
		}
		
		if (result && lessThanAttributes != null) {
			for (String key : lessThanAttributes.keySet()) {	

				//some special cases follow
				if (key.equalsIgnoreCase("getRows") && ListView.class.isAssignableFrom(view.getClass())) {
					// Same pattern as the previous block, with strict less-than. A ListView of 5
					// items fails against "5".
					result =  ((ListView)view).getCount() < Integer.parseInt(lessThanAttributes.get(key));
				} else {					
					try {	
						//does the atribute exist and is it a string?
						if (view.getClass().getMethod(key).getReturnType().equals(CharSequence.class)) {
							String value = (String) view.getClass().getMethod(key).invoke(view);
							value.compareTo(lessThanAttributes.get(key));
							result = value != null && (value.compareTo(lessThanAttributes.get(key)) < 0);
						} else if (view.getClass().getMethod(key).getReturnType().equals(Integer.TYPE)) {							
							Integer value = (Integer) view.getClass().getMethod(key).invoke(view);
							result = value != null && (value.compareTo(Integer.parseInt(lessThanAttributes.get(key))) < 0);
						} else result = false;
					}catch (Exception ex){ result = false; }	//this catches all exceptions																
				}
				
				if (!result) {							
					break;
				}
			}
		}
		
		if (result && greaterThanAttributes != null) {
			for (String key : greaterThanAttributes.keySet()) {	

				//some special cases follow
				if (key.equalsIgnoreCase("getRows") && ListView.class.isAssignableFrom(view.getClass())) {
					// With strict greater-than, a ListView of 6 items passes against "5".
					result =  ((ListView)view).getCount() > Integer.parseInt(greaterThanAttributes.get(key));
				} else {					
					try {	
						//does the atribute exist and is it a string?
						if (view.getClass().getMethod(key).getReturnType().equals(CharSequence.class)) {
							String value = (String) view.getClass().getMethod(key).invoke(view);
							value.compareTo(greaterThanAttributes.get(key));
							result = value != null && (value.compareTo(greaterThanAttributes.get(key)) > 0);
						} else if (view.getClass().getMethod(key).getReturnType().equals(Integer.TYPE)) {							
							Integer value = (Integer) view.getClass().getMethod(key).invoke(view);
							result = value != null && (value.compareTo(Integer.parseInt(greaterThanAttributes.get(key))) > 0);
						} else result = false;
					}catch (Exception ex){ result = false; }	//this catches all exceptions																
				}
				
				if (!result) {							
					break;
				}
			}
		}
		
		if (result && greaterThanEqualToAttributes != null) {
			for (String key : greaterThanEqualToAttributes.keySet()) {	

				//some special cases follow
				if (key.equalsIgnoreCase("getRows") && ListView.class.isAssignableFrom(view.getClass())) {
					// With greater-than-or-equal, a ListView of 5 items passes against "5".
					result =  ((ListView)view).getCount() >= Integer.parseInt(greaterThanEqualToAttributes.get(key));
				} else {					
					try {	
						//does the atribute exist and is it a string?
						if (view.getClass().getMethod(key).getReturnType().equals(CharSequence.class)) {
							String value = (String) view.getClass().getMethod(key).invoke(view);
							value.compareTo(greaterThanEqualToAttributes.get(key));
							result = value != null && (value.compareTo(greaterThanEqualToAttributes.get(key)) >= 0);
						} else if (view.getClass().getMethod(key).getReturnType().equals(Integer.TYPE)) {							
							Integer value = (Integer) view.getClass().getMethod(key).invoke(view);
							result = value != null && (value.compareTo(Integer.parseInt(greaterThanEqualToAttributes.get(key))) >= 0);
						} else result = false;
					}catch (Exception ex){ result = false; }	//this catches all exceptions																
				}
				
				if (!result) {							
					break;
				}
			}
		}
				
		// Only results that reach the end of a full evaluation are cached. They stay cached until
		// forgetMatches runs.
		selectorCache.put(view, result);
		return result;
	}
	
	@Override
	public String toString() {
		// Builds a readable form with the ancestor first, followed by a space. The pseudo text is
		// appended straight after the tag or id without a colon. Class and attribute conditions
		// are not included.
		String ancString = "";
		if (ancestor != null) ancString = ancestor.toString() + " ";
		String selectorString = "";
		if (selector != null) selectorString = selector;
		
		if (tagID != null) {
			return ancString + tagName + HASH + tagID + selectorString;
		} else if  (precedingElement != null) {
			return ancString + precedingElement + " + " + tagName;
		} else return ancString + tagName + selectorString;
	}
	
	String trimQuotes(String in) {
		// Strips one leading and one trailing quote of either kind, independently. "'abc'" becomes
		// "abc", and "'abc" becomes "abc".
		boolean start = in.charAt(0) == '\'' || in.charAt(0) == '\"';
		boolean end = in.charAt(in.length()-1) == '\'' || in.charAt(in.length()-1) == '\"';
		if (start && end) {
			return in.substring(1,in.length() - 1);
		}else if (start) {
			return in.substring(1);
		} else if (end){
			return in.substring(0, in.length() - 1);
		}else return in;
	}

	/**
	 * Rebuilds a Selector from a Parcel through the Parcel constructor. Such selectors do not join
	 * the shared pool.
	 */
	public static final Parcelable.Creator<Selector> CREATOR
	        = new Parcelable.Creator<Selector>() {
	    @Override
		public Selector createFromParcel(Parcel in) {
	        return new Selector(in);
	    }
	
	    @Override
		public Selector[] newArray(int size) {
	        return new Selector[size];
	    }
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The presence byte comes first because the Parcel constructor reads it to decide whether
		// a typed list follows. The remaining fields must stay in the same order as that
		// constructor reads them.
		dest.writeByte((byte)(this.mediaQueries != null ? 1 : 0));
		if(this.mediaQueries != null){
			dest.writeTypedList(this.mediaQueries);
		}
		dest.writeParcelable(this.ancestor, flags);
		dest.writeByte((byte)(this.ancestorMustBeParent ? 1 : 0));
		dest.writeParcelable(this.precedingElement, flags);
		dest.writeString(this.indexString);
		dest.writeInt(this.specifityWeighting);
		dest.writeString(this.tagName);
		dest.writeString(this.tagNameGuess1);
		dest.writeString(this.tagNameGuess2);
		dest.writeInt(this.unprocessedHashCode);
		dest.writeString(this.tagID);
		dest.writeString(this.tagClass);
		dest.writeString(this.selector);
		dest.writeString(this.parentController);
		dest.writeString(this.parentControllerGuess1);
		dest.writeString(this.parentControllerGuess2);
		dest.writeByte((byte)(this.isActiveState ? 1 : 0));
		dest.writeByte((byte)(this.isFocusState ? 1 : 0));
		dest.writeMap(equalityAttributes);
		dest.writeMap(beginsAttributes);
		dest.writeMap(endsAttributes);
		dest.writeMap(containsAttributes);
		dest.writeMap(lessThanAttributes);
		dest.writeMap(lessThanEqualToAttributes);
		dest.writeMap(greaterThanAttributes);
		dest.writeMap(greaterThanEqualToAttributes);
	}
	
	/**
	 * Shared static cache from Class to simple name, filled lazily by isTagNameSubClassOf as it
	 * walks class hierarchies.
	 */
	private static Map<Class, String> classToStringLookup = new HashMap<Class, String>(32);
}
