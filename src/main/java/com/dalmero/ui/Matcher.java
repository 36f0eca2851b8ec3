/*
 * Computes the style map for one view from a list of CSS rules and leaves it in the shared
 * Styler.matchesStyles, which styleForView clears at the start of each call. Values a view passes
 * down are kept per view in inheritedProperties and copied into each descendant before its own
 * rules are matched, so ancestors must be styled before their descendants for inheritance to reach
 * them. For views inside a ListView, the rules worth testing for a kind of row are cached per list
 * and row identifier: first in tempTableRuleSubset, then, on a later hit while styling the row
 * itself, in tableRuleSubset. Conflicts are settled by selector specificity, with important
 * properties ranked above ordinary ones.
 */
package com.dalmero.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.cssparser.Rule;
import com.dalmero.cssparser.Selector;
import com.dalmero.util.DalmeRoPrivateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class Matcher {
    /**
     * Per view, the inherited values it passes on: its nearest styled ancestor's values plus those
     * of its own matching rules.
     */
    public static final Map<View, Map<String, Object>> inheritedProperties = new ConcurrentHashMap<View, Map<String, Object>>(16);
    /**
     * First-stage cache: per list, row identifier to the ArrayList of rules collected while
     * styling views in rows with that identifier; it keeps growing until the entry is promoted.
     */
    public static final Map<ListView, Map<String, Object>> tempTableRuleSubset = new ConcurrentHashMap<ListView, Map<String, Object>>(1);
    /**
     * Second-stage cache, filled only by promotion from tempTableRuleSubset; once an identifier is
     * here, views in rows with it are matched only against the stored rules and the list is not
     * extended again.
     */
    public static final Map<ListView, Map<String, Object>> tableRuleSubset = new ConcurrentHashMap<ListView, Map<String, Object>>(2);

    /**
     * Writes each of the rule's property keys into aStyle when it should win over what is already
     * there, recording the winning weight in aSpecifityMap; with aInheritedFlag the keys come from
     * inheritedPropertyValues instead of propertyValues.
     */
    private static void addToStyleIfImportant(Rule aRule, Map<String, Object> aStyle, Selector aSelector, Map<String, Integer> aSpecifityMap, boolean aInheritedFlag) {
        for (String propertyKey : (aInheritedFlag ? aRule.inheritedPropertyValues.keySet() : aRule.propertyValues.keySet())) {
            boolean write = false;

            // Importance is per property, a key listed in importantPropertyValues; a null set
            // means no property is important.
            boolean propertyIsImportant =  (aRule.importantPropertyValues != null && aRule.importantPropertyValues.contains(propertyKey));
            if (propertyIsImportant) {
                write = true;
            } else if (!aStyle.containsKey(propertyKey)) {
                write = true;
            } else if (!aSpecifityMap.containsKey(propertyKey)) {
                // A key present in aStyle but without a recorded weight was copied from an
                // ancestor by inheritedStylesForView, so any matching rule of the view itself
                // replaces it.
                write = true;
            } else if ((aSpecifityMap.containsKey(propertyKey) && aSpecifityMap.get(propertyKey) <= aSelector.specifityWeighting)) {
                // check, if existing specifity is lower than the current one
                write = true;
            }

            // Ties go to the later rule, since an equal stored weight also sets write: stored 10
            // against new 10 overwrites, while a stored 10000 from an important value blocks every
            // non-important weight below 10000.
            if (write) {
                // Important values always write and are stored at 10000, so only another important
                // value or a selector weighted 10000 or more can replace them.
                aSpecifityMap.put(propertyKey, propertyIsImportant ? 10000 : aSelector.specifityWeighting); // importance beats selector specifity!
                aStyle.put(propertyKey, aRule.propertyValues.get(propertyKey));
            }
        }
    }

    /**
     * Calculates a unique identifier for the cell
     *
     * @param aTableView the table view for this cell
     * @param aCell      the table cell
     * @return a small string denoting the type, id, and classes of the cell.
     */
    static String getUniqueRowIdString(ListView aTableView, View aCell) {
        // Works on the list row that contains aCell, so every view inside one row gets the same
        // identifier.
        aCell = DalmeRoPrivateUtils.getListViewRow(aCell);
        int position = DalmeRoPrivateUtils.getNthChildIndex(aCell);

        // The index is reduced by one before it goes to the adapter, so the result of
        // getNthChildIndex is taken as one-based here.
        int viewType = aTableView.getAdapter().getItemViewType(position - 1);
        int cellID = aCell.getId();

        // View type, row id and CSS classes joined by colons, e.g. type 0, id -1 and classes cell
        // and odd give 0:-1:cell:odd; rows at different positions can share it and therefore share
        // one cached rule subset.
        StringBuilder builder = new StringBuilder();
        builder.append(String.valueOf(viewType));
        builder.append(":");
        builder.append(cellID);

        String[] cssClasses = AbstractDalmeRoImpl.getCSSClasses(aCell);

        if (cssClasses != null) {
            for (String cssClass : cssClasses) {
                builder.append(":");
                builder.append(cssClass);
            }
        }

        return builder.toString();
    }

    /**
     * Copies the stored inherited values of the nearest ancestor that has any into both the shared
     * match map and aInheriatedStyle; each stored entry already holds its own ancestors' values,
     * so one lookup carries the whole chain.
     */
    private static void inheritedStylesForView(View v, Map<String, Object> aInheriatedStyle) {
        View parent = AbstractDalmeRoImpl.getParent(v);
        if (parent == null) return;

        // walk up until an ancestor with inherited properties or the topmost ancestor is found
        while (parent != null) {
            if (inheritedProperties.containsKey(parent)) break;
            // Stops on the topmost ancestor so that the check after the loop still has a non-null
            // view to test.
            if (AbstractDalmeRoImpl.getParent(parent) == null) break;

            parent = AbstractDalmeRoImpl.getParent(parent);
        }

        // Values copied here get no weight in the specificity map, so any matching rule of this
        // view overrides them.
        if (inheritedProperties.containsKey(parent)) {
            Styler.matchesStyles.putAll(inheritedProperties.get(parent));
            aInheriatedStyle.putAll(inheritedProperties.get(parent));
        }
    }

    /**
     * Returns the cached rule subset for the row identifier, or aRules itself when nothing usable
     * is cached; styleForView tells the two cases apart by comparing the result with aRules.
     */
    private static List<Rule> ruleSubsetForTableView(View aView, List<Rule> aRules) {
        ListView list = (ListView) DalmeRoPrivateUtils.getSuperViewOfClass(aView, ListView.class);
        String identifier = getUniqueRowIdString(list, aView);

        boolean inPermCache = tableRuleSubset.containsKey(list);
        if (inPermCache) inPermCache = tableRuleSubset.get(list).containsKey(identifier);

        boolean inTempCache = tempTableRuleSubset.containsKey(list);
        if (inTempCache) inTempCache = tempTableRuleSubset.get(list).containsKey(identifier);

        //the subset of applicable rules is preprocessed regularly.
        if (inPermCache) {
            //cached items. return them perm.
            aRules = (ArrayList<Rule>) tableRuleSubset.get(list).get(identifier);
        } else if (inTempCache) {
            //moving to perm cache.
            if (ListView.class.isAssignableFrom(AbstractDalmeRoImpl.getParent(aView).getClass())) {
                // A temp entry is promoted only when aView is a direct child of the list, that is
                // the row itself; for deeper views the full list comes back and the temp entry
                // keeps collecting rules.
                ArrayList<Rule> rules = (ArrayList<Rule>) tempTableRuleSubset.get(list).get(identifier);
                tempTableRuleSubset.get(list).remove(identifier);
                // Per-list maps are dropped once empty, so the list has no temp entry when nothing
                // is pending for it.
                if (tempTableRuleSubset.get(list).isEmpty()) tempTableRuleSubset.remove(list);

                //add to permanent cache
                if (!tableRuleSubset.containsKey(list)) {
                    tableRuleSubset.put(list, new HashMap<String, Object>(1));
                }

                tableRuleSubset.get(list).put(identifier, rules);
                aRules = rules;
            }
        }

        return aRules;
    }

    /**
     * Merges aRules into the temp subset for the row identifier, skipping nulls and duplicates,
     * unless the identifier is already permanent. aRules is null only when styleForView took its
     * subset from a cache, and by then the identifier sits in tableRuleSubset, so the loop is not
     * reached with null.
     */
    private static void storeTableCellRules(View aView, List<Rule> aRules) {
        ListView list = (ListView) DalmeRoPrivateUtils.getSuperViewOfClass(aView, ListView.class);
        String identifier = getUniqueRowIdString(list, aView);

        boolean inPermCache = tableRuleSubset.containsKey(list);
        if (inPermCache) inPermCache = tableRuleSubset.get(list).containsKey(identifier);

        if (!inPermCache) {

            ArrayList<Rule> rules = null;

            boolean inTempCache = tempTableRuleSubset.containsKey(list);
            if (inTempCache) inTempCache = tempTableRuleSubset.get(list).containsKey(identifier);

            // Reusing the existing temp list lets rules gathered from several rows with this
            // identifier accumulate.
            if (inTempCache) rules = (ArrayList<Rule>) tempTableRuleSubset.get(list).get(identifier);
            if (rules == null) rules = new ArrayList<Rule>();

            for (Rule rule : aRules) {
                if (rule == null) continue;
                if (!rules.contains(rule)) rules.add(rule);
            }

            if (!tempTableRuleSubset.containsKey(list)) {
                tempTableRuleSubset.put(list, new HashMap<String, Object>(1));
            }

            tempTableRuleSubset.get(list).put(identifier, rules);
        }
    }

    /**
     * Order matters: matchesStyles is cleared before ancestor values are copied into it, and
     * aRules is narrowed to a cached subset before any matching.
     */
    static void styleForView(List<Rule> aRules, Activity aContext, View aView) {
        Map<String, Object> inherit = new HashMap<String, Object>();

        // those are the properties, which owns at least on matching rule - stored with the most important specifity weighting of matching rules
        HashMap<String, Integer> specifityMap = new HashMap<String, Integer>();

        Styler.matchesStyles.clear();

        inheritedStylesForView(aView, inherit);


        boolean isTableCell = DalmeRoPrivateUtils.hasSuperViewOfClass(aView, ListView.class);
        //array to store cell rules
        List<Rule> cellRules = null;

        if (isTableCell) {
            List<Rule> subset = ruleSubsetForTableView(aView, aRules);

            //only initialize if .equals returns true, i.e. the rules were not taken from the cache
            cellRules = aRules.equals(subset) ? new ArrayList<Rule>() : null;

            //Set array to the determined rule set.
            aRules = subset;
        }


        long t = 0L; // scratch var for testing time taken
        for (Rule rule : aRules) {
            if (AbstractDalmeRoImpl.debugLogEnabled) {
                t = System.nanoTime();
            }

            // a null selector means the rule didn't match
            Selector selector = rule.matches(aContext, aView);
            boolean matching = selector != null;

            if (AbstractDalmeRoImpl.debugLogEnabled) {
                // selectorTime sums the nanoseconds spent in rule.matches across all calls, only
                // while debug logging is on.
                AbstractDalmeRoImpl.selectorTime += System.nanoTime() - t;
            }

            // the selector matches, so lets check out what properties we get styling for this view
            if (matching) {
                addToStyleIfImportant(rule, Styler.matchesStyles, selector, specifityMap, false);
                // Both calls share one weight map, so a weight recorded by one also gates writes
                // of the same key in the other.
                if (rule.inheritedPropertyValues != null) addToStyleIfImportant(rule, inherit, selector, specifityMap, true);

                // A row identifier keeps the rules that matched plus non-matching ones that refer
                // to a table index, since those may match rows at other positions; rules that fail
                // without such a reference are not tested again for later rows with this
                // identifier.
                if (isTableCell && cellRules != null) cellRules.add(rule);
            } else if (isTableCell && cellRules != null && rule.containsTableIndexReference(aContext)) {
                // cell caching pt 1
                cellRules.add(rule);
            }
        }

        //cell cache pt 2
        if (isTableCell) {
            storeTableCellRules(aView, cellRules);
        }

        // Stored even when every value came from an ancestor, so descendants still find the chain
        // with a single lookup.
        if (!inherit.isEmpty()) inheritedProperties.put(aView, inherit);

        // The animation's from keyframe overrides matched values, important ones included, because
        // it is written without any weight check.
        boolean animate = AbstractDalmeRoImpl.style.animations != null && AbstractDalmeRoImpl.style.animations.size() > 0 && Styler.matchesStyles.containsKey("animation-name");
        // animation-name must name a known animation; otherwise the matched values stand
        // unchanged.
        if (animate) animate = AbstractDalmeRoImpl.style.animations.containsKey(Styler.matchesStyles.get("animation-name"));
        if (animate) {
            HashMap<String, Object> animation = AbstractDalmeRoImpl.style.animations.get(Styler.matchesStyles.get("animation-name"));

            if (animation.containsKey("from")) {
                HashMap<String, Object> fromProperties = (HashMap<String, Object>) animation.get("from");

                for (String fromKey : fromProperties.keySet()) {
                    Styler.matchesStyles.put(fromKey, fromProperties.get(fromKey));
                }
            }
        }
    }
}
