/*
 * Parses CSS text one character at a time into a Style made of rules, @font-face fonts and
 * @keyframes animations. The static parse either returns the previous Style when the text hash
 * matches, or runs a fresh instance as a state machine that gets each character with one character
 * of lookahead. The instance buffers the current selector, property, value and media query text,
 * plus a map of pending declarations; each closing brace hands that map to a Rule, to the fonts
 * map or to the current keyframe. While reading, values are normalized: border, margin, padding
 * and background shorthands are expanded into per-side or per-layer keys, colors become Integers,
 * linear gradients become maps of colors, stop locations and start and end points, and selectors
 * or properties with Android version prefixes are kept or dropped by comparing against the running
 * OS release.
 */
package com.dalmero.cssparser;

import static com.dalmero.util.DalmeRoPrivateUtils.parseFloat;
import static com.dalmero.util.DalmeRoPrivateUtils.replaceOutsideBrackets;
import static com.dalmero.util.DalmeRoPrivateUtils.replaceString;
import static com.dalmero.util.DalmeRoPrivateUtils.stringBuilderHash;
import static com.dalmero.util.DalmeRoUtils.isAndroidEmulator;
import static com.dalmero.util.StringBuilderUtils.stringBuilderContains;
import static com.dalmero.util.StringBuilderUtils.stringBuilderEndsWith;
import static com.dalmero.util.StringBuilderUtils.stringBuilderIndexOf;
import static com.dalmero.util.StringBuilderUtils.stringBuilderIsEqual;
import static com.dalmero.util.StringBuilderUtils.stringBuilderIsEqualInRange;
import static com.dalmero.util.StringBuilderUtils.stringBuilderReplaceAll;
import static com.dalmero.util.StringBuilderUtils.stringBuilderSplitAndTrimToArray;
import static com.dalmero.util.StringBuilderUtils.stringBuilderStartsWith;
import static com.dalmero.util.StringBuilderUtils.stringBuilderTrim;
import static com.dalmero.util.StringBuilderUtils.stringBuilderTrimToString;

import android.app.Application;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;

import com.dalmero.ui.FontStyler;
import com.dalmero.util.DalmeRoColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A new instance is made for every uncached parse, because all parsing state lives in instance
 * fields and nothing resets it between style sheets.
 */
public final class CSSParser {
	/**
	 * Property names and keywords; they serve as keys in the declaration maps built below, and the
	 * per-side border keys are the ones the shorthand parsers expand into.
	 */
	public static final String color = "color";
	public static final String display = "display";

	public static final String background = "background";
	public static final String background_color = "background-color";
	public static final String background_image = "background-image";
	public static final String background_size = "background-size";
	public static final String background_repeat = "background-repeat";
	public static final String background_position = "background-position";

	public static final String height = "height";
	public static final String width = "width";

	public static final String px0 = "0px";
	public static final String px14 = "14px";
	public static final String px13 = "13px";
	public static final String px12 = "12px";
	public static final String px2 = "2px";
	public static final String px3 = "3px";
	public static final String px5 = "5px";
	public static final String px11 = "11px";
	public static final String px10 = "10px";
	public static final String px15 = "15px";

	public static final String percent0 = "0%";
	public static final String percent100 = "100%";

	public static final String right = "right";
	public static final String left = "left";
	public static final String bottom = "bottom";

	public static final String border = "border";
	public static final String border_top = "border-top";
	public static final String border_left = "border-left";
	public static final String border_right = "border-right";
	public static final String border_bottom = "border-bottom";

	public static final String border_top_width = "border-top-width";
	public static final String border_left_width = "border-left-width";
	public static final String border_right_width = "border-right-width";
	public static final String border_bottom_width = "border-bottom-width";

	public static final String border_width = "border-width";

	public static final String border_top_color = "border-top-color";
	public static final String border_left_color = "border-left-color";
	public static final String border_right_color = "border-right-color";
	public static final String border_bottom_color = "border-bottom-color";

	public static final String border_color = "border-color";

	public static final String border_top_style = "border-top-style";
	public static final String border_left_style = "border-left-style";
	public static final String border_right_style = "border-right-style";
	public static final String border_bottom_style = "border-bottom-style";

	public static final String border_style = "border-style";
	public static final String border_spacing = "border-spacing";
	public static final String border_collapse = "border-collapse";
	public static final String border_radius = "border-radius";

	public static final String font_size = "font-size";
	public static final String font_family = "font-family";
	public static final String font_weight = "font-weight";

	public static final String bold = "bold";
	public static final String italic = "italic";
	public static final String none = "none";
	public static final String normal = "normal";

	public static final String padding = "padding";
	public static final String padding_top = "padding-top";
	public static final String padding_left = "padding-left";
	public static final String padding_right = "padding-right";
	public static final String padding_bottom = "padding-bottom";

	public static final String margin = "margin";
	public static final String margin_top = "margin-top";
	public static final String margin_left = "margin-left";
	public static final String margin_right = "margin-right";
	public static final String margin_bottom = "margin-bottom";

	public static final String SPACE = " ";
	public static final String LEFT = "left";
	public static final String MIN_ANDROID = "min-android";
	/**
	 * Prefix that processPrefixes looks for at the start of a property name to gate a declaration
	 * on a minimum OS release.
	 */
	public static final String MIN_ANDROID1 = "-min-android";

	public HashMap<String, HashMap<String, Object>> fonts = new LinkedHashMap<String, HashMap<String, Object>>();
	/**
	 * Maps a keyframes name to a map from each frame selector (such as "from" or "50%") to that
	 * frame's declarations.
	 */
	public HashMap<String, HashMap<String, Object>> animations = new LinkedHashMap<String, HashMap<String, Object>>();

	private static final HashSet<String> propertiesPool = new HashSet<String>();
	/**
	 * When a rule's last selector reports an active or focus state, createRule moves any of these
	 * properties it has to a key with a "-nc-active-" or "-nc-focus-" prefix; all other properties
	 * keep their plain names.
	 */
	private final String[] modalProperties = {color, background_color, background_image, border_top_color, border_right_color, border_bottom_color, border_left_color, border_top_width, border_right_width, border_bottom_width, border_left_width};

	/**
	 * Returns oldStyle unchanged when it exists and either css is null or its cssHash is set (not
	 * -1) and equals the hash of css; otherwise every character is parsed and a new Style is
	 * built, even when css is null or blank.
	 */
	public static Style parse(Application application, Style oldStyle, StringBuilder css) throws Exception {
		
		// The hash is taken before the emulator rewrite below, so it reflects the text exactly as
		// it was passed in.
		final int hash = stringBuilderHash(css);
		final boolean fromCache = oldStyle != null && (css == null || (oldStyle.cssHash != -1 && oldStyle.cssHash == hash));	
		if (!fromCache) {
			if (isAndroidEmulator()) {
				replaceString(css, "://localhost", "://10.0.2.2");
			}
			CSSParser cssParser = new CSSParser();
			// Collects finished rules in source order; 64 is only an initial capacity.
			ArrayList<Rule> rules = new ArrayList<Rule>(64);
			
			// Empty or whitespace-only text skips the loop and gives a Style with no rules.
			if (css != null && stringBuilderTrim(css).length() > 0) {
				int i = 0;
				final int length = css.length();
				while (i < length) {
					final char c = css.charAt(i);
					if (i < length - 1) {
						cssParser.parse(rules, c, css.charAt(i + 1));
					} else {
						cssParser.parse(rules, c, ' ');
					}
					i++;
				}
			}
			
			// The fonts and animations filled while parsing are passed along with the rules.
			oldStyle = new Style(css, rules, cssParser.fonts, cssParser.animations);
		}

		// On a cache hit this is the caller's own Style object.
		return oldStyle;
	}
	
	
	

	
	
	/**
	 * Instances are created only by the static parse.
	 */
	private CSSParser() {
	}
	
	
    private int alloccount = 0;

    /**
     * Picks which handler receives each character; the sheet starts in selector context.
     */
    private State state = State.INSIDE_SELECTOR;
    /**
     * Declarations of the block being read, in declaration order. On '}' the map is handed to a
     * Rule, a font or a keyframe and then replaced rather than cleared, because the receiver keeps
     * the reference.
     */
    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    /**
     * Names of properties in the current block whose value carried "!important"; replaced once it
     * has been handed to a Rule.
     */
    private Set<String> importantValues = new HashSet<String>();
    /**
     * Used by parseComment to recognize the "*" before the closing "/".
     */
    private char previousChar = ' ';
    /**
     * Selector text read so far; a comma moves this builder into selectorNames and starts a new
     * one.
     */
    private StringBuilder selectorName = new StringBuilder(32);
    private final StringBuilder propertyName = new StringBuilder(32);
    private final StringBuilder valueName = new StringBuilder();
    /**
     * Feature name, feature value and media type of the media query being read; they are replaced
     * by fresh builders after each expression or query.
     */
    private StringBuilder mediaQueryFeatureName = new StringBuilder();
    private StringBuilder mediaQueryValueName = new StringBuilder();
    private StringBuilder mediaQueryType = new StringBuilder();
    
    private boolean insideFontFaceDefinition = false;
    /**
     * State to go back to when a comment ends.
     */
    private State beforeCommentMode = null;

    private HashMap<String, Object> keyframe = null;
    private final StringBuilder keyframeName = new StringBuilder(16);

    /**
     * Earlier selectors of a comma-separated group; the last selector is still in selectorName
     * when the block opens.
     */
    final private List<StringBuilder> selectorNames = new ArrayList<StringBuilder>();
    private List<MediaQuery> mediaQueries = null;
    private List<MediaQueryExpression> mediaQueryExpressions = null;
	/**
	 * Most recent gradient map built by parseLinearGradient; parseValue and
	 * parseBackgroundProperty insert it where "linear-gradient" appears in the value.
	 */
	private HashMap<String, Object> linearGradient = null;
	/**
	 * Text of the gradient argument being read, and the arguments finished so far.
	 */
	private StringBuilder linearGradientComponent = new StringBuilder();
	private List<String> linearGradientComponents = new ArrayList<String>();
	
	/**
	 * Builds a Rule from every grouped selector plus the final one. Selectors that start with "ios
	 * ", "min-ios" or "max-ios" are emptied, and the others go through processSelector, which can
	 * also empty them; empty selectors are skipped. The rule is added only if it ends up with at
	 * least one selector and at least one declaration.
	 */
	private void createRule(ArrayList<Rule> rules) {
		Rule rule = new Rule();
		
		for(StringBuilder selectorN :selectorNames) {
			if (stringBuilderStartsWith(selectorN, "ios ")) {
				selectorN.setLength(0);
			} else if (stringBuilderStartsWith(selectorN, "min-ios")) {
				selectorN.setLength(0);
			} else if (stringBuilderStartsWith(selectorN, "max-ios")) {
				selectorN.setLength(0);
			}else {
				// Trimming first lets processSelector match its prefixes at the very first
				// character.
				stringBuilderTrim(selectorN);
				processSelector(selectorN);
			}

			if (selectorN.length() > 0) {
				final Selector selector = Selector.makeOrReuseSelector(selectorN, mediaQueries);
				rule.addSelector(selector);
			}
		}
		
		// The group's builders have been consumed; the next block starts a new group.
		selectorNames.clear();
		
		stringBuilderTrim(selectorName);
		
		if(stringBuilderStartsWith(selectorName, "ios ")){
			selectorName.setLength(0);
		} else if(stringBuilderStartsWith(selectorName, "min-ios")){
			selectorName.setLength(0);
		} else if(stringBuilderStartsWith(selectorName, "max-ios")){
			selectorName.setLength(0);
		} else {
			processSelector(selectorName);
		}
		
		if(selectorName.length() > 0) {
			final Selector selector = Selector.makeOrReuseSelector(selectorName, mediaQueries);
			rule.addSelector(selector);
			// Only the last selector is checked, but it renames keys in the map the whole rule
			// shares. For example color becomes "-nc-active-color". If the selector is in both
			// states, this loop runs first and moves the keys, so the focus loop finds none of
			// them left.
			if (selector.isActiveState) {
				for(String mProperty : modalProperties) {
					if (values.containsKey(mProperty)) {
						values.put("-nc-active-" + mProperty, values.get(mProperty));
						values.remove(mProperty);
					}
				}
			}
			if (selector.isFocusState){
				for(String mProperty : modalProperties) {
					if (values.containsKey(mProperty)) {
						values.put("-nc-focus-" + mProperty, values.get(mProperty));
						values.remove(mProperty);
					}
				}
			}
		}
		
		selectorName.setLength(0);
		
		// The rule keeps references to values and importantValues, so fresh collections are made
		// for the next block instead of clearing these.
		if(!rule.getSelectors().isEmpty()) {
			rule.setPropertyValues(values);
			values = new LinkedHashMap<String, Object>();
			if(!importantValues.isEmpty()) {
				rule.importantPropertyValues = importantValues;
				importantValues = new HashSet<String>();
			}
			// A block whose declarations were all dropped, for example ones containing only
			// "-ios-" properties, produces no rule.
			if(!(rule.propertyValues.isEmpty())) {
				rules.add(rule);
			}			
		} else {
			// If no selector is left after filtering, the declarations are thrown away and the
			// same collections are reused.
			values.clear();
			importantValues.clear();
		}
	}
	
	private void endOfMediaQuery() {
		mediaQueryType = stringBuilderTrim(stringBuilderReplaceAll(mediaQueryType, "@media", ""));
		if (mediaQueryValueName.length() > 0 && mediaQueryFeatureName.length() > 0) {
			if (mediaQueryExpressions == null) {
				mediaQueryExpressions = new ArrayList<MediaQueryExpression>();
			}
			mediaQueryExpressions.add(new MediaQueryExpression(mediaQueryType.indexOf("not") == -1 ? false : true,
					stringBuilderTrim(mediaQueryFeatureName).toString(), stringBuilderTrim(mediaQueryValueName).toString()));
			mediaQueryFeatureName = new StringBuilder(16);
			mediaQueryValueName = new StringBuilder(16);
		}
		if (mediaQueries == null) {
			mediaQueries = new ArrayList<MediaQuery>();
		}
		mediaQueries.add(new MediaQuery(mediaQueryType.toString(), mediaQueryExpressions));
		mediaQueryType = new StringBuilder(16);
		mediaQueryExpressions = null;
	}
	
	/**
	 * First checks the two-character lookahead for changes of state, then passes the character to
	 * the handler of the state that is now current. As a result, the '/' opening a comment is seen
	 * by the comment handler (which ignores it), and the '@' of an at-rule is seen by the new
	 * at-rule handler, so it ends up in mediaQueryType or keyframeName.
	 */
	private void parse(ArrayList<Rule> rules, char c, char next) throws Exception {
		if('/' == c && '*' == next) {
			if(state != State.INSIDE_COMMENT) {
				beforeCommentMode = state;
			}
			state = State.INSIDE_COMMENT;
			
		} else if('/' == c && '/' == next && state != State.INSIDE_COMMENT && state != State.INSIDE_VALUE && state != State.INSIDE_VALUE_ROUND_BRACKET) {
			if(state != State.INSIDE_COMMENT && state != State.INSIDE_ONE_LINE_COMMENT) {
				beforeCommentMode = state;
			}
			state = State.INSIDE_ONE_LINE_COMMENT;
			
		}  else if(state == State.INSIDE_SELECTOR && '@' == c) {
			if(next == 'm') {//@media
				state = State.INSIDE_MEDIA_QUERY;
			} else if(next == 'f') {//@font-face
				state = State.INSIDE_FONT_FACE;
			} else if(next == 'k') {//@keyframes
				state = State.INSIDE_KEY_FRAME;
			}
		}
		
		switch(state) {
		case INSIDE_MEDIA_FEATURE_NAME:
			parseMediaFeatureName(c);
			break;
		case INSIDE_MEDIA_FEATURE_VALUE:
			parseMediaFeatureValue(c);
			break;
		case INSIDE_MEDIA_QUERY:
			parseMediaQuery(c, next);
			break;
		case INSIDE_KEY_FRAME:
			parseKeyFrame(c, next);
			break;
		case INSIDE_FONT_FACE:
			parseFontFace(c, next);
			break;
		case INSIDE_SELECTOR:
			parseSelector(c);
			break;
		case INSIDE_COMMENT:
			parseComment(c);
			break;
		case INSIDE_ONE_LINE_COMMENT:
			parseOneLineComment(c);
			break;
		case INSIDE_PROPERTY_NAME:
			parsePropertyName(rules, c);
			break;
		case INSIDE_LINEAR_GRADIENT:
			parseLinearGradient(rules, c, next);
			break;
		case INSIDE_VALUE:
			parseValue(rules, c);
			break;
		case INSIDE_VALUE_ROUND_BRACKET:
			parseValueInsideRoundBrackets(c);
			break;
		default:
			break;
		}
		
	    // Updated after dispatch, so each handler sees the character that came before the current
	    // one.
	    previousChar = c;
	}
	
	
	/**
	 * Everything before the '{' (the at-rule name and any spaces) is ignored; the declarations are
	 * then read with the normal property and value states.
	 */
	private void parseFontFace(char c, char next) {
		if(c == '{') {
			insideFontFaceDefinition = true;
			state = State.INSIDE_PROPERTY_NAME;
		}
	}
	

	/**
	 * After the '{' the frame selectors, such as "from" or "50%", are read by parseSelector like
	 * ordinary selectors.
	 */
	private void parseKeyFrame(char c, char next) {
		if('{' == c) {
			state = State.INSIDE_SELECTOR;
		} else {
			this.keyframeName.append(c);
		}
	}
	

	/**
	 * The '(' that opens a parenthesized feature is dropped; ':' ends the name.
	 */
	private void parseMediaFeatureName(char c) {
		if(':' == c) {
			state = State.INSIDE_MEDIA_FEATURE_VALUE;	
		} else if('(' != c) {
			mediaQueryFeatureName.append(c);
		}
	}
	

	private void parseMediaFeatureValue(char c) {
		if(')' == c || '{' == c) {
			if(mediaQueryValueName.length() > 0 && mediaQueryFeatureName.length() > 0) {		
				final MediaQueryExpression expression = new MediaQueryExpression(mediaQueryType.indexOf("not") == -1 ? false : true, 
						stringBuilderTrim(mediaQueryFeatureName).toString(), stringBuilderTrim(mediaQueryValueName).toString());
				
				
				if(mediaQueryExpressions == null) {
					mediaQueryExpressions = new ArrayList<MediaQueryExpression>();
				}
				
				mediaQueryExpressions.add(expression);
				mediaQueryFeatureName = new StringBuilder(16);
				mediaQueryValueName = new StringBuilder(16);
			}
			// The pair was already used above, so endOfMediaQuery finds empty buffers and adds no
			// duplicate expression.
			if('{' == c) {
				endOfMediaQuery();
				state = State.INSIDE_SELECTOR;
			} else {
				state = State.INSIDE_MEDIA_QUERY;
			}
		} else if(',' == c){
			endOfMediaQuery();
			state = State.INSIDE_MEDIA_QUERY;
		} else if(' ' == c && mediaQueryValueName.indexOf("and", mediaQueryValueName.length() - 4) != -1) {
			// value ends with "and": drop it and close the current expression
			mediaQueryValueName = stringBuilderTrim(mediaQueryValueName.delete
					(mediaQueryValueName.length() - 3, mediaQueryValueName.length()));
			if(mediaQueryValueName.length() > 0 && mediaQueryFeatureName.length() > 0) {
				final MediaQueryExpression expression = new MediaQueryExpression(mediaQueryType.indexOf("not") == -1 ? false : true, 
						stringBuilderTrim(mediaQueryFeatureName).toString(), stringBuilderTrim(mediaQueryValueName).toString());
								
				if(mediaQueryExpressions == null) {
					mediaQueryExpressions = new ArrayList<MediaQueryExpression>();
				}
				
				mediaQueryExpressions.add(expression);
				mediaQueryFeatureName = new StringBuilder(16);
				mediaQueryValueName = new StringBuilder(16);
			}
			state = State.INSIDE_MEDIA_FEATURE_NAME;
		} else {
			mediaQueryValueName.append(c);
		}
	}
	

	/**
	 * Characters that start nothing are added to the media type, so words like "screen", "not" or
	 * "and" end up in mediaQueryType.
	 */
	private void parseMediaQuery(char c, char next) {
		if('{' == c) {
			endOfMediaQuery();
			state = State.INSIDE_SELECTOR;
		} else if('(' == c) {
			state = State.INSIDE_MEDIA_FEATURE_NAME;
		} else if(' ' == c && (next == 'd' || next == 'o' || next == 'w' || next == 'h' || next == 'm' || next == 'c' || next == 'r')) {
			// A bare feature name begins after a space when the next letter is one of d, o, w, h,
			// m, c or r; the space is dropped.
			state = State.INSIDE_MEDIA_FEATURE_NAME;
		} else if (c == 'a' && next == 's') {
			// Unlike the other triggers, the 'a' itself belongs to the name, so it is also passed
			// to parseMediaFeatureName.
			state = State.INSIDE_MEDIA_FEATURE_NAME;
			parseMediaFeatureName(c);
		} else {
			mediaQueryType.append(c);
		}
	}
	

	/**
	 * The closing '/' is used up here, so the restored handler never sees it.
	 */
	private void parseComment(char c) {
		if('*' == previousChar && '/' == c) {
			state = beforeCommentMode;
		}
	}
	

	/**
	 * The newline that ends the comment is used up as well.
	 */
	private void parseOneLineComment(char c) {
		if(c == '\n') {
			state = beforeCommentMode;
		}
	}
	
	
	
	/**
	 * Builds the property name until ':' and closes the block on '}'. While the name is still
	 * empty, leading ';' and spaces are skipped, so "{ ;color:red}" reads as "color". Other
	 * whitespace such as newlines is kept and later trimmed in parseValue.
	 */
	@SuppressWarnings("unchecked")
	private void parsePropertyName(ArrayList<Rule> rules, char c) {
		if(':' == c) {
			state = State.INSIDE_VALUE;
		} else if('}' == c) {
			if(insideFontFaceDefinition) {
				insideFontFaceDefinition = false;
				if(values.containsKey(font_family)) {
					// Quotes become spaces and are trimmed away, so "'Open Sans'" becomes "Open
					// Sans". The cast works because font-family reaches parseValue's generic
					// branch and is stored as a String.
					String fontFamily = ((String) values.get(font_family)).replace('"', ' ').replace('\'', ' ').trim();
					String weight = FontStyler.fontEnding(fontFamily, values);
					// A non-empty suffix from FontStyler is added after a hyphen, so weights of
					// one family get separate keys in fonts.
					if(weight != null && weight.length() > 0) {
						fontFamily += "-" + weight;
					}
					fonts.put(fontFamily.toLowerCase(), values);
				}
				selectorNames.clear();
				values = new LinkedHashMap<String, Object>();
			} else if(this.keyframeName.length() > 0) {
				if(keyframe == null) {
					keyframe = new HashMap<String, Object>();
				}
				// Each frame is stored under its trimmed selector, for example "50%".
				this.keyframe.put(stringBuilderTrimToString(selectorName), values);
				selectorName.setLength(0);
				selectorNames.clear();
				values = new LinkedHashMap<String, Object>();
			} else {
				createRule(rules);
			}
			// Every block end, whether rule, font or frame, returns to reading selectors.
			state = State.INSIDE_SELECTOR;
		} else {
			if(this.propertyName.length() != 0 || c != ';' && c != ' ') {
				propertyName.append(c);
			}
		}
	}
	
	
	private void parseSelector(char c) throws IncorrectFormatException {
		if('{' == c) {
			state = State.INSIDE_PROPERTY_NAME;
		} else if(',' == c) {
			stringBuilderTrim(selectorName);
			// Rejects an empty selector before a comma, as in ", a" or "a,,b".
			if(selectorName.length() == 0)
				throw new IncorrectFormatException(IncorrectFormatException.ErrorCode.FOUND_COLON_WHEN_READING_SELECTOR_NAME, 
						"Found an ',' in a selector name without any actual name before it.");
			
			selectorNames.add(selectorName);
			selectorName = new StringBuilder();
		} else if('}' == c) {
			// Any '}' with an empty selector drops the active media queries, so selectors that
			// follow are unconditional.
			if(stringBuilderTrim(selectorName).length() == 0 && mediaQueries != null && mediaQueries.size() > 0) {
				mediaQueries = new ArrayList<MediaQuery>();
			}
			// Closing @keyframes: "@keyframes spin " loses its at-keyword and is trimmed to
			// "spin", which becomes the animations key for the frames collected. If the block had
			// no frames, the stored value is null.
			if(stringBuilderTrim(selectorName).length() == 0 && this.keyframeName.length() > 0) {
				int nameStartIndex = this.keyframeName.indexOf("@keyframes");
				if(nameStartIndex >= 0) {
					keyframeName.delete(nameStartIndex, nameStartIndex + "@keyframes".length());
					final String mapKey = stringBuilderTrimToString(this.keyframeName);
					animations.put(mapKey, keyframe);
					keyframe = null;
					this.keyframeName.setLength(0);
				}
			}
            selectorName.setLength(0);
		} else {
			selectorName.append(c);
		}
	}
	

	private void parseValue(ArrayList<Rule> rules, char c) throws IncorrectFormatException {
		// A ';' or '}' ends the declaration: the value is cleaned up, sent to a property-specific
		// parser and stored, then both buffers are cleared.
		if(';' == c || '}' == c) {
			// strip spaces inside rgb(...) and hsl(...)
			if(valueName.indexOf("rgb") != -1 && valueName.indexOf(" ") != -1) {
				// Deletes spaces found between each "rgb" and the next ')', so "1px solid rgb(0,
				// 0, 0)" becomes "1px solid rgb(0,0,0)" and space-splitting shorthands see the
				// color as one token. The end index is decremented with every deletion so it keeps
				// pointing at the ')'.
				int backBracketStartIndex = 0;
	            while (true) {
	                if (backBracketStartIndex >= valueName.length() - 3) {
	                	break;
	                }
	                int startIndex = valueName.indexOf("rgb", backBracketStartIndex);
	                if (startIndex == -1) {
	                	break;
	                }
	                int backBracketEndIndex = this.valueName.indexOf(")", startIndex);
	                if (backBracketEndIndex == -1) {
	                	break;
	                }
	                while (startIndex < backBracketEndIndex) {
	                    if (this.valueName.charAt(startIndex) == ' ') {
	                        this.valueName.deleteCharAt(startIndex);
	                        backBracketEndIndex--;
	                    }
	                    ++startIndex;
	                }
	                backBracketStartIndex = backBracketEndIndex;
	            }
	        } 
			// Same space removal for hsl(...) colors.
			if (this.valueName.indexOf("hsl") != -1 && this.valueName.indexOf(" ") != -1) {
				int backBracketStartIndex = 0;
	            while (true) {
	                if (backBracketStartIndex >= this.valueName.length() - 3) {
	                	break;
	                }
	                int startIndex = this.valueName.indexOf("hsl", backBracketStartIndex);
	                if (startIndex == -1) {
	                	break;
	                }
	                int backBracketEndIndex = this.valueName.indexOf(")", startIndex);
	                if (backBracketEndIndex == -1) {
	                	break;
	                }
	                while (startIndex < backBracketEndIndex) {
	                    if (this.valueName.charAt(startIndex) == ' ') {
	                        this.valueName.deleteCharAt(startIndex);
	                        backBracketEndIndex--;
	                    }
	                    ++startIndex;
	                }
	                backBracketStartIndex = backBracketEndIndex;
	            }
	        }
			stringBuilderTrim(valueName);
			stringBuilderTrim(propertyName);
			// Prefixes are handled after trimming so that "-android-" or "-ncss-" at the very
			// start matches. A failed version test empties the name, and the empty name then falls
			// through to the last branch, which stores nothing.
			processPrefixes(propertyName);
			
			// The flag is recorded under the name left after prefix handling.
			if(stringBuilderContains(valueName, "!important")) {
				stringBuilderReplaceAll(valueName, "!important", "");
				stringBuilderTrim(valueName);
				importantValues.add(propertyToString(propertyName));
			}
			
			if(stringBuilderContains(propertyName, "-ios-")){
			} else if(stringBuilderContains(propertyName, "-min-ios")){
			} else if(stringBuilderIsEqual(propertyName, background)) {
				parseBackgroundProperty(this.valueName.toString());
			} else if(stringBuilderStartsWith(propertyName, border)) {
				parseBorderProperty(propertyName, valueName);		
			} else if(stringBuilderContains(propertyName, color)) {
				
				// The result of parseColor is stored exactly as returned, including
				// Integer.MIN_VALUE, which the border branches treat as "no color" and skip.
				final Integer colorValue = DalmeRoColors.parseColor(valueName);
				values.put(propertyToString(propertyName), colorValue);
			} else if(stringBuilderStartsWith(propertyName, padding)) {
				parsePaddingProperty(propertyName, valueName);
			} else if(stringBuilderStartsWith(propertyName, margin)) {
				parseMarginProperty(propertyName, valueName);
			} else if(stringBuilderIsEqual(propertyName, background_image) && stringBuilderContains(valueName, "linear-gradient")) {
				Object[] valueList = stringBuilderSplitAndTrimToArray(valueName, ',');
				for (int i = 0; i < valueList.length; i++) {
					if (((String)valueList[i]).contains("linear-gradient")) {
						valueList[i] = linearGradient;
						break;
					}
				}
				values.put(propertyToString(propertyName), valueList);
				linearGradientComponent = new StringBuilder();
				linearGradientComponents = new ArrayList<String>();
			} else if(stringBuilderIsEqual(propertyName, background_image) || stringBuilderIsEqual(propertyName, background_size) || 
					stringBuilderIsEqual(propertyName, background_position) || stringBuilderIsEqual(propertyName, background_repeat)) {
				final Object[] valueList = stringBuilderSplitAndTrimToArray(valueName, ',');
				values.put(propertyToString(propertyName), valueList);
			} else {
				// An empty name, such as one emptied by a failed version gate, stores nothing.
				if(propertyName.length() > 0) {
					values.put(propertyToString(propertyName), valueToString(valueName));
				}
		    }
			propertyName.setLength(0);
			valueName.setLength(0);
			
			if(';' == c) {
				state = State.INSIDE_PROPERTY_NAME;
			} else if('}' == c) {
				// Letting parsePropertyName handle the '}' closes the block, so the last
				// declaration does not need a trailing ';'.
				parsePropertyName(rules, c);
			}
		} else if('(' == c) {
				state = State.INSIDE_VALUE_ROUND_BRACKET;
				if(stringBuilderEndsWith(valueName, "linear-gradient")) {
					state = State.INSIDE_LINEAR_GRADIENT;
				} else {
					valueName.append('(');
				}
		} else if(':' == c) {
			// A ':' in an unbracketed value usually means a missing ';', as in "color:red
			// background:blue"; the error message names the property, value and selector.
			throw new IncorrectFormatException(IncorrectFormatException.ErrorCode.FOUND_COLON_WHILE_READING_VALUE, 
					"The value '"+stringBuilderTrim(valueName)+"' for property '"+stringBuilderTrim(propertyName)+"' in the selector '"+
							stringBuilderTrim(selectorName)+"' had a ':' char.");
		} else {
			valueName.append(c);
		}
	}
	
	/**
	 * Reads the gradient arguments into components that are split on commas outside rgb(...) and
	 * hsl(...). When the gradient closes, a map of colors, locations and start and end points is
	 * built, and control returns to the value state.
	 */
	private void parseLinearGradient(final ArrayList<Rule> rules, final char c, final char nextChar) {
		// true while inside an unclosed rgb(...) or hsl(...) component
		boolean isRgbaLike = (stringBuilderStartsWith(linearGradientComponent, "rgb") || stringBuilderStartsWith(linearGradientComponent, "hsl")) && linearGradientComponent.indexOf(")") == -1;
		// A ')' that closes an open rgb or hsl component is kept as part of the color; any other
		// ')' (or ';' or '}') ends the gradient.
		if (c == ';' || c == '}' || (c == ')' && isRgbaLike == false)) {
			linearGradientComponents.add(stringBuilderTrimToString(linearGradientComponent));
			linearGradientComponent.setLength(0);

			// Fewer than two components produce no new map.
			if (linearGradientComponents.size() > 1) {
				// The angle defaults to 180. Keyword components are matched by substring: "top"
				// gives 0, "top left" -45, "top right" 45, "bottom" 180, "bottom left" 225,
				// "bottom right" 135, "left" -90 and "right" 90, so "to right" also gives 90. The
				// keyword component is then removed, while any other first component is read as a
				// color stop.
				float angleInDegrees = 180;
				if (linearGradientComponents.get(0).contains("top") || linearGradientComponents.get(0).contains("left") || linearGradientComponents.get(0).contains("right") || linearGradientComponents.get(0).contains("bottom")) {
					if (linearGradientComponents.get(0).contains("top")) {
						if (linearGradientComponents.get(0).contains("left")) {
							angleInDegrees = -45;
						} else if(linearGradientComponents.get(0).contains("right")) {
							angleInDegrees = 45;
						} else {
							angleInDegrees = 0;
						}
					} else if(linearGradientComponents.get(0).contains("bottom")) {
						if (linearGradientComponents.get(0).contains("left")) {
							angleInDegrees = 225;
						} else if(linearGradientComponents.get(0).contains("right")) {
							angleInDegrees = 135;
						} else {
							angleInDegrees = 180;
						}
					} else {
						if (linearGradientComponents.get(0).contains("left")) {
							angleInDegrees = -90;
						} else if(linearGradientComponents.get(0).contains("right")) {
							angleInDegrees = 90;
						} else {
							angleInDegrees = 180;
						}
					} 
					linearGradientComponents.remove(0);
				} else if(linearGradientComponents.get(0).endsWith("deg")) {
					// "45deg" gives 45; text that is not a number throws NumberFormatException out
					// of parse.
					angleInDegrees = Float.parseFloat(linearGradientComponents.get(0).replace("deg", ""));
					linearGradientComponents.remove(0);
				}
				
                List<Integer> colors = new ArrayList<Integer>(4);
                List<Float> percentages = new ArrayList<Float>(4);
                // A stop with a space is split into color and position, with parts[1] deciding
                // which is which. In "red 30%" it ends in "%", so the color is parts[0] and the
                // position 0.3; "30% red" gives the same result. "50% hsl(0,0%,50%)" ends in "%)"
                // but starts with "hsl", so it is taken as the color.
                for (String component : linearGradientComponents) {
                    String color;
                    float percentage;
                    if (component.trim().contains(" ")) {
                        final String[] parts = component.split(" ");
                        if (!parts[1].endsWith("%") && (!parts[1].endsWith("%)") || parts[1].startsWith("hsl"))) {
                            color = parts[1];
                            percentage = Float.parseFloat(parts[0].replace("%", "").replace(")", ""))/100;
                        } else {
                            color = parts[0];
                            percentage = Float.parseFloat(parts[1].replace("%", "").replace(")", ""))/100;
                        }
                    } else {
                        percentage = -1.0f;
                        color = component;
                    }
                    // Every ')' is removed from the color text before parsing; colors that cannot
                    // be parsed become black.
                    final Integer colorValue = DalmeRoColors.parseColor(color.replace(")", ""));
                    if (colorValue != Integer.MIN_VALUE) {
                        colors.add(colorValue);
                    } else {
                        colors.add(Color.BLACK);
                    }
                    // A stop without a position gets one from its index: 0 for the first, 1 for
                    // the last, i/(n-1) for the others, so "red, green, blue" gives 0, 0.5 and 1.
                    if (percentage == -1.0f) {
                        if (linearGradientComponents.indexOf(component) == 0) {
                            percentage = 0.0f;
                        } else if (linearGradientComponents.indexOf(component) == linearGradientComponents.size() - 1){
                            percentage = 1.0f;
                        } else {
                            percentage = (linearGradientComponents.indexOf(component) / (linearGradientComponents.size() - 1.0f));
                        }
                    }
                    percentages.add(percentage);
                }

                // One adjustment on each side brings common angles into [-45, 315]; for example
                // -90 becomes 270 and 360 becomes 0.
                if (angleInDegrees < -45.0f) {
                    angleInDegrees = 360 + angleInDegrees;
                }
                if (angleInDegrees > 315.0f) {
                    angleInDegrees = angleInDegrees - 360;
                }
                
                // Start and end are points in the unit square. The angle picks one of four
                // 90-degree sectors and fourthPart is how far through the sector it lies. Example:
                // 0 gives fourthPart 0.5, start (0.5, 0) and end (0.5, 1); 90 gives (1, 0.5) to
                // (0, 0.5). At the shared edges (45, 135, 225) both sectors give the same points.
                PointF start = new PointF(0,0);
                PointF end = new PointF(0,0);
                
                if (angleInDegrees >= -45.0f && angleInDegrees <= 45.0f) {
                    float fourthPart = (angleInDegrees + 45.0f) / 90.0f;
                    start = new PointF(0.0f + fourthPart, 0.0f);
                    end = new PointF(1 - fourthPart, 1.0f);
                } else if (angleInDegrees >= 45.0f && angleInDegrees <= 135.0f) {
                    float fourthPart = (angleInDegrees - 45.0f) / 90.0f;
                    start = new PointF(1.0f, 0.0f + fourthPart);
                    end = new PointF(0.0f, 1 - fourthPart);
                } else if (angleInDegrees >= 135.0f && angleInDegrees <= 225.0f) {
                    float fourthPart = (angleInDegrees - 135.0f) / 90.0f;
                    start = new PointF(1 - fourthPart, 1.0f);
                    end = new PointF(0.0f + fourthPart, 0.0f);
                } else if (angleInDegrees >= 225.0f && angleInDegrees <= 315.0f) {
                    float fourthPart = (angleInDegrees - 225.0f) / 90.0f;
                    start = new PointF(0.0f, 1 - fourthPart);
                    end = new PointF(1.0f, 0 + fourthPart);
                }
                
                // These four keys are the whole gradient description inserted into
                // background-image lists.
                linearGradient = new HashMap<String, Object>(4);

                linearGradient.put("-ncss-linear-gradient-colors", colors);
                linearGradient.put("-ncss-linear-gradient-locations", percentages);
                linearGradient.put("-ncss-linear-gradient-start", start);
                linearGradient.put("-ncss-linear-gradient-end", end); 
                
                linearGradientComponents = new ArrayList<String>();
            }

            // valueName still ends with "linear-gradient", which parseValue and
            // parseBackgroundProperty use to find where to insert the map.
            state = State.INSIDE_VALUE;
        } else {
            // A comma ends a component unless it sits inside an rgb(...) or hsl(...) that is not
            // yet closed. Spaces outside such colors are kept, so "red 50%" stays one component.
            if (c == ',' && ((!(stringBuilderStartsWith(linearGradientComponent, "rgb")) || (linearGradientComponent.indexOf(")") != -1)) 
        	&& (!(stringBuilderStartsWith(linearGradientComponent, "hsl")) || (linearGradientComponent.indexOf(")") != -1)))) {
            	linearGradientComponents.add(stringBuilderTrim(linearGradientComponent).toString());
                linearGradientComponent.setLength(0);
            } else if (c == ' ' && !((!(stringBuilderStartsWith(linearGradientComponent, "rgb")) || (linearGradientComponent.indexOf(")") != -1)) 
        	&& (!(stringBuilderStartsWith(linearGradientComponent, "hsl")) || (linearGradientComponent.indexOf(")") != -1)))) {
            	// spaces inside an open rgb(...) or hsl(...) are dropped
            } else {
            	linearGradientComponent.append(c);
            }
        }
	}
	
	/**
	 * No nesting is tracked: the first ')' returns to the value state.
	 */
	private void parseValueInsideRoundBrackets(char c) {
		if(')' == c) {
			valueName.append(')');
			state = State.INSIDE_VALUE;
		} else {
			valueName.append(c);
		}
	}
	

	/**
	 * Strips a leading "android " and keeps the selector. For "min-android" or "max-android", the
	 * version runs up to the next space and is compared as a string with Build.VERSION.RELEASE cut
	 * to the same length. On release 4.4.2, "min-android4.4 .btn" becomes ".btn", while a failed
	 * test empties the name.
	 */
	private void processSelector(StringBuilder name) {
		if(stringBuilderStartsWith(name, "android ")) {
			name.delete(0, 8);// "android ".length()
			stringBuilderTrim(name);
		} else if(stringBuilderStartsWith(name, "min-android") || stringBuilderStartsWith(name, "max-android")) {
			// The same start offset also fits "max-android", since both prefixes are 11 characters
			// long. With no space after the version, the selector is left unchanged, prefix
			// included.
			int nextSpaceIndex = name.indexOf(" ", "min-android".length());
			if(nextSpaceIndex != -1) {
				String version = name.substring(("min-android").length(), nextSpaceIndex);
				String android = Build.VERSION.RELEASE;
				if (android.length() > version.length()) {
					android = android.substring(0, version.length());
				}
				boolean passMinTest = android.compareTo(version) >= 0;
				boolean passMaxTest = android.compareTo(version) <= 0;
				if(((stringBuilderStartsWith(name, "min-android") && !passMinTest) || (!stringBuilderStartsWith(name, "min-android") && !passMaxTest))) {
					name.setLength(0);
				} else {
					name.delete(0, nextSpaceIndex + 1);
				}
			}
		}
	}


	/**
	 * Removes the "-android-" or "-ncss-" prefix. For "-min-android" or "-max-android", the
	 * version ends at the next '-': on release 4.1, "-min-android4.0-padding" becomes "padding",
	 * while a failed test empties the name. Without a later '-', the name is left unchanged.
	 */
	private void processPrefixes(StringBuilder name) {
		if(stringBuilderStartsWith(name, "-android-")) {
			name.delete(0, 9);
		} else if(stringBuilderStartsWith(name, "-ncss-")) {
			name.delete(0, 6);
		} else if(stringBuilderStartsWith(name, MIN_ANDROID1) || stringBuilderStartsWith(name, "-max-android")) {
			int nextMinusIndex = name.indexOf("-", "-min-android".length());
			if(nextMinusIndex != -1) {
				String version = name.substring(("-min-android").length(), nextMinusIndex);
				String android = Build.VERSION.RELEASE;
				if (android.length() > version.length()) {
					android = android.substring(0, version.length());
				}
				boolean passMinTest = android.compareTo(version) >= 0;
				boolean passMaxTest = android.compareTo(version) <= 0;
				if(((stringBuilderStartsWith(name, MIN_ANDROID1) && !passMinTest) || (!stringBuilderStartsWith(name, MIN_ANDROID1) && !passMaxTest))) {
					name.setLength(0);
				} else {
					name.delete(0, nextMinusIndex + 1);
				}
			}
		}
	}
	
	
	/**
	 * Expands border shorthands into per-side keys. Deleting text from value is allowed because it
	 * is the shared valueName buffer, which parseValue clears afterwards.
	 */
	private void parseBorderProperty(StringBuilder propName, StringBuilder value) {
		if(stringBuilderIsEqual(propName, border)) {
			int nextSpaceIndex = stringBuilderIndexOf(value, ' ');
			if(nextSpaceIndex != -1){
				float width;
				// For "border", the first token is the width (thin is 1, medium 3, thick 5, none
				// 0, otherwise parseFloat up to the first space). The color is whatever follows
				// the second space, so "2px solid #ff0000" sets four widths and four colors. A
				// value with no space sets nothing.
				if(stringBuilderIsEqualInRange(value, "thin", 0, nextSpaceIndex)) {
					width = 1.0f;
				} else if(stringBuilderIsEqualInRange(value, "medium", 0, nextSpaceIndex)) {
					width = 3.0f;
				} else if(stringBuilderIsEqualInRange(value, "thick", 0, nextSpaceIndex)) {
					width = 5.0f;
				} else if(stringBuilderIsEqualInRange(value, "none", 0, nextSpaceIndex)) {
					width = 0.0f;
				} else {
					width = parseFloat(value, nextSpaceIndex);
				}
				
				values.put(border_top_width, width);
				values.put(border_right_width, width);
				values.put(border_bottom_width, width);
				values.put(border_left_width, width);
			}
			int lastSpace = stringBuilderIndexOf(value, ' ', nextSpaceIndex + 1);
			if(lastSpace != -1) {
				value.delete(0, lastSpace + 1);
				final Integer colorValue = DalmeRoColors.parseColor(value);
				if(colorValue != Integer.MIN_VALUE) {
					values.put(border_top_color, colorValue);
					values.put(border_right_color, colorValue);
					values.put(border_bottom_color, colorValue);
					values.put(border_left_color, colorValue);
				}
			}
		} else if(stringBuilderIsEqual(propName, border_width)) {
			// border-width and border-color take a single value and copy it to all four sides.
			final Float width = parseFloat(value);
			values.put(border_top_width, width);
			values.put(border_right_width, width);
			values.put(border_bottom_width, width);
			values.put(border_left_width, width);
		} else if(stringBuilderIsEqual(propName, border_color)) {
			final Integer colorValue = DalmeRoColors.parseColor(value);
			if(colorValue != Integer.MIN_VALUE) {
				values.put(border_top_color, colorValue);
				values.put(border_right_color, colorValue);
				values.put(border_bottom_color, colorValue);
				values.put(border_left_color, colorValue);
			}
		} else if(stringBuilderIsEqual(propName, border_radius)) {
			// border-radius is one float stored under its own key.
			final Float width = parseFloat(value);
			values.put(border_radius, width);
			
		} else if(stringBuilderIsEqual(propName, border_left)) {
			// Side shorthands such as "border-left: 1px solid red" are split by
			// parseBorderDirection.
			parseBorderDirection(value, left);
		} else if(stringBuilderIsEqual(propName, border_top)) {
			parseBorderDirection(value, "top");
		} else if(stringBuilderIsEqual(propName, border_bottom)) {
			parseBorderDirection(value, bottom);
		} else if(stringBuilderIsEqual(propName, border_right)) {
			parseBorderDirection(value, "right");
		} else if(stringBuilderEndsWith(propName, "-width")) {
			// Per-side longhands such as border-top-width or border-top-color are stored under
			// their own names; any other border property, such as border-style, is kept as a
			// string.
			final Float width = parseFloat(value);
			values.put(propertyToString(propName), width);
		} else if(stringBuilderEndsWith(propName, "-color")) {
			final Integer cv = DalmeRoColors.parseColor(value);
			if(cv != Integer.MIN_VALUE) {
				values.put(propertyToString(propName), cv);
			}
		} else {
	        values.put(propertyToString(propName), valueToString(value));
		}
	}
	

	/**
	 * Reads "width style color" for one side. Any direction other than "left", "top" or "bottom"
	 * is treated as right.
	 */
	private void parseBorderDirection(StringBuilder value, String direction) {

		// The trailing space ensures the last token is also followed by a space, so every token
		// can be found by searching for ' '.
		value.append(' ');
		
		int lastSpace = 0;
		int nextSpaceIndex = stringBuilderIndexOf(value, ' ');
		
		if(nextSpaceIndex != -1) {
			String propertyDirection;
			
			if(direction.equals(left)) {
				propertyDirection = border_left_width;
				
			} else if(direction.equals("top")) {
				propertyDirection = border_top_width;
				
			} else if(direction.equals(bottom)) {
				propertyDirection = border_bottom_width;
				
			} else {
				propertyDirection = border_right_width;
			}
			
			// The width is parsed from the first token, for example 1 from "1px solid red ".
			values.put(propertyDirection, parseFloat(value, nextSpaceIndex));
		}
		
		// drop the width and the style, leaving the color
		lastSpace = lastSpace + nextSpaceIndex + 1;
		// After both deletions "1px solid red " has become "red ". With fewer than three tokens
		// nothing is left, so no color is set; "1px red" sets only the width.
		value.delete(0, lastSpace);
		lastSpace = 0;
		nextSpaceIndex = stringBuilderIndexOf(value, ' ');
		lastSpace = lastSpace + nextSpaceIndex + 1;
		value.delete(0, lastSpace);
		lastSpace = 0;
		nextSpaceIndex = stringBuilderIndexOf(value, ' ');
		if(nextSpaceIndex != -1) {
			final Integer colorValue = DalmeRoColors.parseColor(value);
			if(colorValue != Integer.MIN_VALUE) {
				
				String propertyDirection = "";
				
				if(direction.equals(left)) {
					propertyDirection = border_left_color;
				} else if(direction.equals("top")) {
					propertyDirection = border_top_color;
				} else if(direction.equals(bottom)) {
					propertyDirection = border_bottom_color;
				} else {
					propertyDirection = border_right_color;
				}

				values.put(propertyDirection, colorValue);
			}
			
		}
	}

	
	private void parseMarginProperty(StringBuilder propertyName, StringBuilder value) {
		parseAliasPrefix(margin, propertyName, value);
	}

	
	private void parsePaddingProperty(StringBuilder propertyName, StringBuilder value) {
		parseAliasPrefix(padding, propertyName, value);
	}
	
	
	/**
	 * Expands a margin or padding shorthand in CSS order: top, right, bottom, left. Missing values
	 * are copied from others: one value fills all four sides, two give top and bottom the first
	 * and right and left the second, three copy right into left. Values stay unparsed strings. The
	 * local top, right, bottom and left hide the class constants of the same names inside this
	 * method.
	 */
	private void parseAliasPrefix(String prefix, StringBuilder propertyName, StringBuilder value) {
		String top = null;
		String right = null;
		String bottom = null;
		String left = null;
		int nextSpace;
		
		if(stringBuilderIsEqual(propertyName, prefix)) {
			int lastSpace = 0;
			// The added space ends the last token; "1px 2px" gives top "1px", right "2px", bottom
			// "1px" (copied from top) and left "2px" (copied from right).
			value.append(' ');
			//top 
			nextSpace = stringBuilderIndexOf(value, ' ');
			if(nextSpace != -1) {
				top = value.substring(0, nextSpace);
				lastSpace = lastSpace + nextSpace + 1;
				value.delete(0, lastSpace);
				lastSpace = 0;
				bottom = top;
				right = top;
			}
			//right
			nextSpace = stringBuilderIndexOf(value, ' ');
			if(nextSpace != -1) {
				right = value.substring(0, nextSpace);
				lastSpace = lastSpace + nextSpace + 1;
				value.delete(0, lastSpace);
				lastSpace = 0;
			}
			//bottom
			nextSpace = stringBuilderIndexOf(value, ' ');
			if(nextSpace != -1) {
				bottom = value.substring(0, nextSpace);
				lastSpace = lastSpace + nextSpace + 1;
				value.delete(0, lastSpace);
				lastSpace = 0;
			}
			//left
			nextSpace = stringBuilderIndexOf(value, ' ');
			if(nextSpace != -1) {
				left = value.substring(0, nextSpace);
			} else {
				left = right;
			}
			

			values.put(prefix + "-top", top);
			values.put(prefix + "-right", right);
			values.put(prefix + "-bottom", bottom);
			values.put(prefix + "-left", left);
		} else {
			// Longhands such as margin-top are stored as trimmed strings.
			values.put(propertyToString(propertyName), stringBuilderTrimToString(value));
		}
	}
	
	
	private void parseBackgroundProperty(String value) {
		int layerCount;
		
		final List<Object> backgroundList = new ArrayList<Object>(1);
		// Each space-separated token is classified in turn; a token that is exactly "," starts a
		// new layer.
		final String[] valueList = replaceOutsideBrackets(value).split(SPACE);
		
		List<String> backgroundRepeatList = null;
		List<String> backgroundPositionList = null;
		List<String> backgroundSizeList = null;
		
		StringBuilder positionBuilder = null;
		StringBuilder sizeBuilder = null;
		
		int valueCount = 0;
		
		for(int index = 0; index < valueList.length; index++) {
			StringBuilder valueBuilder = new StringBuilder(valueList[index]);
			// Number of layers seen so far, at least one; the current layer is at layerCount - 1,
			// so tokens before the first url or gradient belong to the first layer.
			layerCount = Math.max(backgroundList.size(), 1);
			if(backgroundRepeatList != null && backgroundRepeatList.size() < layerCount) {
				backgroundRepeatList.add("");
			}
			if(backgroundPositionList != null && backgroundPositionList.size() < layerCount) {
				backgroundPositionList.add("");
			}
			if(backgroundSizeList != null && backgroundSizeList.size() < layerCount) {
				backgroundSizeList.add("");
			}
			// The position and size counter restarts for each comma-separated layer.
			if(stringBuilderIsEqual(valueBuilder, ",")) {
				valueCount = 0;
				continue;
			}
			stringBuilderTrim(valueBuilder);
			if(valueBuilder.length() == 0) {
				continue;
			}
			// A token that parses as a color sets background-color, and a later color overwrites
			// an earlier one. This test runs first, so a position or size token that parses as a
			// color is never counted as one.
			final Integer colorValue = DalmeRoColors.parseColor(valueBuilder);
			if(colorValue != Integer.MIN_VALUE) {
				values.put(background_color, colorValue);
			} else if(stringBuilderStartsWith(valueBuilder, "url")) {
				// Each url token starts a new image layer. The layer count is worked out at the
				// top of each loop pass, so tokens after it are assigned to it from the next token
				// on.
				backgroundList.add(valueBuilder.toString());
			} else if(stringBuilderContains(valueBuilder, "linear-gradient")) {
				// A gradient token becomes a layer holding the map built earlier, and the gradient
				// buffers are reset for the next gradient.
				backgroundList.add(linearGradient);
				linearGradientComponent = new StringBuilder();
				linearGradientComponents = new ArrayList<String>();
			} else if(stringBuilderContains(valueBuilder, "repeat")) {
				// The list is filled with empty strings when created so that the current layer's
				// index is valid; the padding at the top of the loop keeps it that way.
				if(backgroundRepeatList == null) {
					backgroundRepeatList = new ArrayList<String>(layerCount);
					for(int i = 0; i < layerCount; i++) {
						backgroundRepeatList.add("");
					}
				}
				backgroundRepeatList.set(layerCount - 1, valueBuilder.toString());
			} else {
				// Within a layer, the first two other tokens are joined into the position and the
				// next two into the size. A single leftover token is never stored. Example:
				// "url(a.png) no-repeat 10px 20px" gives position "10px 20px", as long as neither
				// token parses as a color.
				switch(valueCount) {
				case 0:
					positionBuilder = valueBuilder;
					valueCount++;
					break;
				case 1:
					positionBuilder.append(" ");
					positionBuilder.append(valueBuilder);
					if(backgroundPositionList == null) {
						backgroundPositionList = new ArrayList<String>(layerCount);
						for(int i = 0; i < layerCount; i++) {
							backgroundPositionList.add("");
						}
					}
					backgroundPositionList.set(layerCount - 1, (positionBuilder).toString());
					valueCount++;
					break;
				case 2:
					sizeBuilder = valueBuilder;
					valueCount++;
					break;
				case 3:
					sizeBuilder.append(" ");
					sizeBuilder.append(valueBuilder);
					if(backgroundSizeList == null) {
						backgroundSizeList = new ArrayList<String>(layerCount);
						for(int i = 0; i < layerCount; i++) {
							backgroundSizeList.add("");
						}
					}
					backgroundSizeList.set(layerCount - 1, (sizeBuilder).toString());
					valueCount++;
					break;
				default:
					break;
				}
			} 
		}
		// Each list is stored as an Object[], and only when it is not empty.
		if(backgroundList != null && !(backgroundList.isEmpty())) {
			values.put(background_image, backgroundList.toArray());
		}
		if(backgroundRepeatList != null && !(backgroundRepeatList.isEmpty())) {
			values.put(background_repeat, backgroundRepeatList.toArray());
		}
		if(backgroundPositionList != null && !(backgroundPositionList.isEmpty())) {
			values.put(background_position, backgroundPositionList.toArray());
		}
		if(backgroundSizeList != null && !(backgroundSizeList.isEmpty())) {
			values.put(background_size, backgroundSizeList.toArray());
		}
	}
	
	/**
	 * The string form of a value as stored in the declaration maps.
	 */
	public static String valueToString(StringBuilder value) {
		return value.toString();
	}

	/**
	 * The string form of a property name, used as the key in the declaration and important-flag
	 * collections.
	 */
	public static String propertyToString(StringBuilder name) {
		return name.toString();
	}
}
