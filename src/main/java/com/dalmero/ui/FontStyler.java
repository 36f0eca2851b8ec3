/*
 * Applies a style map's font-family, then font-weight, font-style and font-size to a TextView, in
 * that order. A family is first looked up among the faces in AbstractDalmeRoImpl.style.fonts,
 * keyed by the lowercased name plus a suffix from fontEnding(). A face's src is loaded from app
 * assets or from the asset cache, or it is downloaded into the cache before font() runs again.
 * Unregistered families fall back to the platform serif, sans-serif and monospace typefaces, or to
 * asset files named after the family; missingFonts skips names already found absent.
 */
package com.dalmero.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalmero.AbstractDalmeRoImpl;
import com.dalmero.assets.AssetDownloader;
import com.dalmero.assets.AsyncHttpClient;
import com.dalmero.assets.BinaryHttpResponseHandler;
import com.dalmero.util.DalmeRoAssetCache;
import com.dalmero.util.DalmeRoPrivateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FontStyler {
    /**
     * Families whose .ttf, .otf and bare-name asset lookups all failed. font() checks this list
     * before trying assets, so a listed family is not looked up or logged again.
     */
    public static final List<String> missingFonts = new ArrayList<String>();

    /**
     * Does nothing unless the view is a TextView. If a registered face has no "src", the method
     * returns at once, and weight, style and size are not applied either.
     */
    public static void font(final Activity activity, final Map<String,Object> style, final View view) {
    	if (TextView.class.isAssignableFrom(view.getClass())) {

	        if (style.containsKey("font-family")) {
	            // Quotes become spaces and the ends are trimmed, so 'Open Sans' gives Open Sans.
	            String fontFamily = ((String)style.get("font-family")).replace('"', ' ').replace('\'', ' ').trim();

                String search = fontFamily.toLowerCase();

                // fontEnding gets an empty family, so the suffix comes only from font-style and
                // font-weight. For example, Roboto with bold and italic gives the key
                // "roboto-bolditalic", and with neither the key is just "roboto".
                String ending = fontEnding("", style);
                if (ending != null && ending.length() > 0) {
                    search += "-" + ending;
                }

                if (AbstractDalmeRoImpl.style.fonts != null && AbstractDalmeRoImpl.style.fonts.containsKey(search)) {
                    Map fontFace = AbstractDalmeRoImpl.style.fonts.get(search);

                    if (!fontFace.containsKey("src"))
                        return;

                    final String url = DalmeRoPrivateUtils.extractURL((String)fontFace.get("src"), AssetDownloader.shared.remoteHost);
                    // A src without "://" is read as a path inside the app's assets; any other src
                    // goes through the asset cache.
                    if (!url.contains("://")) {
                        try {
                            Typeface font = Typeface.createFromAsset(activity.getAssets(), url);
                            if (font != null) {
                                ((TextView)view).setTypeface(font);
                            }
                        } catch (Exception e) {
                            Log.w("dalmeRo", "Warning could not load font at " +url, e);
                        }
                    }
                    else {

                        final boolean isCached = DalmeRoAssetCache.contains(activity.getApplication(), url);

                        if (isCached) {
                            final File f = DalmeRoAssetCache.fileForAsset(activity.getApplication(), url);
                            try {
                                Typeface font = Typeface.createFromFile(f.getPath());
                                if (font != null) {
                                    ((TextView) view).setTypeface(font);
                                }
                            } catch (Exception e) {
                                Log.e("dalmeRo",e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(),e);
                            }
                        }
                        else {
                            AsyncHttpClient client = new AsyncHttpClient();
                            if (AbstractDalmeRoImpl.debugLogEnabled)
                                Log.d("dalmeRo", "Fetching " + url);
                            // Only onSuccess is overridden here. It stores the bytes with their
                            // last-modified date and calls font() again, which now takes the
                            // cached branch and reapplies the whole style.
                            client.get(url, new BinaryHttpResponseHandler() {
                                @Override
                                public void onSuccess(byte[] responseBody, Date lastModified) {
                                    try {
                                        DalmeRoAssetCache.put(activity.getApplication(), url, responseBody, lastModified);
                                        font(activity, style, view);
                                    } catch (Exception e) {
                                        Log.e("dalmeRo",e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(),e);
                                    }
                                }
                            });

                        }
                    }
                }
                else {
                    // The three generic names map to platform typefaces. Any other name is tried
                    // as an asset, first with .ttf, then with .otf, then as given.
                    if (fontFamily.equalsIgnoreCase("serif")) {
                        ((TextView)view).setTypeface(Typeface.SERIF);
                    }
                    else if (fontFamily.equalsIgnoreCase("sans-serif")) {
                        ((TextView)view).setTypeface(Typeface.SANS_SERIF);
                    }
                    else if (fontFamily.equalsIgnoreCase("monospace")) {
                        ((TextView)view).setTypeface(Typeface.MONOSPACE);
                    }
                    else if (!missingFonts.contains(fontFamily)) {
                        Typeface font = null;
                        try { font = Typeface.createFromAsset(activity.getAssets(), fontFamily+".ttf"); } catch (Exception e) {}

                        if (font != null)
                            ((TextView)view).setTypeface(font);
                        else {
                            try { font = Typeface.createFromAsset(activity.getAssets(), fontFamily+".otf"); } catch (Exception e) {}
                            if (font != null)
                                ((TextView)view).setTypeface(font);
                            else {
                                // Only an exception from this bare-name lookup adds the family to
                                // missingFonts; failures of the .ttf and .otf tries are swallowed.
                                try {
                                    font = Typeface.createFromAsset(activity.getAssets(), fontFamily);
                                    if (font != null)
                                        ((TextView)view).setTypeface(font);
                                } catch (Exception e) {
                                    missingFonts.add(fontFamily);
                                    Log.w("dalmeRo","Warning could not load font: "+fontFamily);
                                }
                            }
                        }
                    }
                }


            }
	        // Weight goes before style because fontWeight sets a single style flag, which would
	        // drop an italic set earlier.
	        if (style.containsKey("font-weight")) {
	            fontWeight(view, (String) style.get("font-weight"));
	        }
	        if (style.containsKey("font-style")) {
	            fontStyle(view, (String) style.get("font-style"));
	        }
	        if (style.containsKey("font-size")) {
	            // Only "px" and "pt" are stripped; another unit or a keyword, such as "1em", is
	            // logged and leaves the size as it is. The size is rounded, e.g. "12.5px" becomes 13.
	            String fontSizeText =((String)style.get("font-size")).replace("px","").replace("pt","");
	            try {
	                float size = (int)(Float.parseFloat(fontSizeText)+0.5F);
	                ((TextView)view).setTextSize(size);
	            } catch (NumberFormatException e) {
	                Log.w("dalmeRo","Warning could not process: font-size : " + style.get("font-size"));
	            }
	        }
    	}
    }

    /**
     * Builds the suffix that picks a registered face. A non-normal font-style is the base, e.g.
     * "italic", and a bold weight prefixes "bold". A weight of none or normal adds nothing, and
     * weights such as "700" are not treated as bold. For any other weight, or no weight, the
     * family decides. With a font-style present, "bold" is prefixed when the part after the first
     * '-' contains "Bold" (case-sensitive). Without a font-style, that part becomes the suffix
     * itself, e.g. "Roboto-Light" gives "Light".
     */
    public static String fontEnding(String fontFamily, Map<String,Object> style) {
        String ending = "";
        if (style.containsKey("font-style") && !((String)style.get("font-style")).equalsIgnoreCase("normal")) {
            ending = (String)style.get("font-style");
        }
        if (style.containsKey("font-weight") && ((String)style.get("font-weight")).equalsIgnoreCase("bold")) {
            ending = "bold"+ending;
        }
        else if (style.containsKey("font-weight") && (((String)style.get("font-weight")).equalsIgnoreCase("none") || ((String)style.get("font-weight")).equalsIgnoreCase("normal"))) {
            //drop it	
        }
        else if (style.containsKey("font-style")) {
        	boolean bold = (fontFamily.contains("-"))?fontFamily.substring(fontFamily.indexOf('-')+1).contains("Bold"):false;
            if (bold)
                ending = "bold"+ending;
        }
        else  {
            if (fontFamily.contains("-"))
            	ending = fontFamily.substring(fontFamily.indexOf('-')+1);
        }
        return ending;
    }

    /**
     * Loads fonts/<postfix>.ttf from assets; fontFamily appears only in the warning. A view that
     * isn't a TextView fails the cast, and the catch logs that as the same warning.
     */
    public static void fontFamily(Activity activity, View view, String fontFamily, String postfix) {
        try {
            Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/" + postfix + ".ttf");
            if (font != null) {
                ((TextView)view).setTypeface(font);
            }
        } catch (Exception e) {
            Log.w("dalmeRo","Warning could not process: " + fontFamily + " : " + postfix);
        }
    }

    /**
     * Values other than normal and italic are ignored; each call rebuilds the current typeface
     * with that style, keeping a bold weight set before.
     */
    public static void fontStyle(View view, String fontStyle) {
        Typeface typeface = ((TextView)view).getTypeface();
        // Only the bold bit of the current style is kept. With no typeface the weight counts as
        // normal, and setTypeface with a null typeface uses the default family.
        int weight = typeface != null ? typeface.getStyle() & Typeface.BOLD : Typeface.NORMAL;
        if (fontStyle.equalsIgnoreCase("normal")) {
            ((TextView)view).setTypeface(typeface,weight);
        }
        else if (fontStyle.equalsIgnoreCase("italic")) {
            ((TextView)view).setTypeface(typeface,weight | Typeface.ITALIC);
        }
    }

    /**
     * Sets exactly BOLD or NORMAL on the current typeface, so an italic flag set earlier is lost.
     * Other values, such as "600", leave the view unchanged.
     */
    public static void fontWeight(View view, String fontWeight) {
        if (fontWeight.equalsIgnoreCase("bold")) {
            ((TextView)view).setTypeface(((TextView)view).getTypeface(),Typeface.BOLD);
        }
        else if (fontWeight.equalsIgnoreCase("normal")) {
            ((TextView)view).setTypeface(((TextView)view).getTypeface(),Typeface.NORMAL);
        }
    }
}
