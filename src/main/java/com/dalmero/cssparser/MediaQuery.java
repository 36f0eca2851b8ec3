package com.dalmero.cssparser;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One query of an @media rule: the type text as the parser read it (e.g. "screen and",
 * "not screen and", "") and its feature expressions. The parser already negates every
 * expression of a "not" query, so "not" turns the whole query into !type || !e1 || !e2 ...
 */
public class MediaQuery implements Parcelable {
	private final String type;
	private final List<MediaQueryExpression> expressions;

	public MediaQuery(String type, List<MediaQueryExpression> expressions) {
		this.type = type;
		this.expressions = expressions;
	}

	private MediaQuery(Parcel in) {
		this(in.readString(), in.createTypedArrayList(MediaQueryExpression.CREATOR));
	}

	public boolean matches(Activity activity) {
		boolean negated = false, named = false, typeMatches = false;
		for (String word : type.toLowerCase().split("[\\s,]+")) {
			if (word.equals("not")) negated = true;
			else if (word.length() > 0 && !word.equals("only") && !word.equals("and")) {
				named = true;
				typeMatches |= word.equals("all") || word.equals("screen") || word.equals("android") || word.equals("handheld");
			}
		}
		// holds: the type and every expression as written. The parser hands over a "not" query's
		// expressions already negated, so there a true one means its feature failed.
		boolean holds = typeMatches || !named;
		if (holds && expressions != null) {
			for (MediaQueryExpression expression : expressions) {
				if (expression.matches(activity) == negated) { holds = false; break; }
			}
		}
		return holds != negated;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MediaQuery)) return false;
		MediaQuery other = (MediaQuery) o;
		return type.equals(other.type) && (expressions == null ? other.expressions == null : expressions.equals(other.expressions));
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + (expressions == null ? 0 : expressions.hashCode());
	}

	@Override
	public String toString() {
		return expressions == null ? type : type + " " + expressions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeTypedList(expressions);
	}

	public static final Parcelable.Creator<MediaQuery> CREATOR = new Parcelable.Creator<MediaQuery>() {
		@Override
		public MediaQuery createFromParcel(Parcel in) {
			return new MediaQuery(in);
		}

		@Override
		public MediaQuery[] newArray(int size) {
			return new MediaQuery[size];
		}
	};
}
