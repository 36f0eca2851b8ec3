package com.dalmero.cssparser;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One CSS rule: its selectors and declarations. Equality stays identity-based.
 */
public class Rule {
	private final List<Selector> selectors = new ArrayList<Selector>(1);
	public Map<String, Object> propertyValues;
	/** Names of the properties marked !important, or null. */
	public Set<String> importantPropertyValues;
	/** The inheritable part of propertyValues (color, font-*, text-*), or null. */
	public Map<String, Object> inheritedPropertyValues;

	public void addSelector(Selector selector) {
		selectors.add(selector);
	}

	public List<Selector> getSelectors() {
		return selectors;
	}

	public void setPropertyValues(Map<String, Object> values) {
		propertyValues = values;
		inheritedPropertyValues = null;
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			String key = entry.getKey();
			if (key.equals("color") || key.startsWith("font-") || key.startsWith("text-")) {
				if (inheritedPropertyValues == null) inheritedPropertyValues = new HashMap<String, Object>();
				inheritedPropertyValues.put(key, entry.getValue());
			}
		}
	}

	/**
	 * Returns the most specific of the selectors that match the view, or null if none does.
	 */
	public Selector matches(Activity activity, View view) {
		Selector best = null;
		for (Selector selector : selectors) {
			if (selector.matches(activity, view, true) && (best == null || selector.specifityWeighting > best.specifityWeighting)) best = selector;
		}
		return best;
	}

	public boolean containsTableIndexReference(Activity activity) {
		for (Selector selector : selectors) {
			if (selector.containsTableIndexReference(activity)) return true;
		}
		return false;
	}
}
