package com.dalmero.cssparser;

import com.dalmero.util.DalmeRoPrivateUtils;

import java.util.HashMap;
import java.util.List;

/**
 * The result of CSSParser.parse: the rules, @font-face blocks (by lowercased family) and
 * @keyframes (by name), with the hash of the text they came from (-1 = unknown).
 */
public class Style {
	public int cssHash;
	public final List<Rule> rules;
	public final HashMap<String, HashMap<String, Object>> fonts;
	public final HashMap<String, HashMap<String, Object>> animations;

	public Style(StringBuilder css, List<Rule> rules, HashMap<String, HashMap<String, Object>> fonts, HashMap<String, HashMap<String, Object>> animations) {
		this.cssHash = DalmeRoPrivateUtils.stringBuilderHash(css);
		this.rules = rules;
		this.fonts = fonts;
		this.animations = animations;
	}
}
