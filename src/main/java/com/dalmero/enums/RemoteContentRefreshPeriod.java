/*
 * Maps each refresh-period constant to its length in milliseconds; Never and any unmatched
 * constant give 0.
 */
package com.dalmero.enums;

public enum RemoteContentRefreshPeriod {
	Never, EverySecond, EveryFiveSeconds, EveryMinute, EveryHour, EveryDay, EveryWeek;
	
	public int refreshPeriod() {
		// in milliseconds
		int seconds;
		switch(this) {
		case EverySecond:
			seconds = 1;
			break;
		case EveryFiveSeconds:
			seconds = 5;
			break;
		case EveryMinute:
			seconds = 60;
			break;
		case EveryHour:
			seconds = 60 * 60;
			break;
		case EveryDay:
			seconds = 60 * 60 * 24;
			break;
		case EveryWeek:
			seconds = 60 * 60 * 24 * 7;
			break;
		case Never:
		default:
			seconds = 0;
			break;
		}
		// A week, 604,800 s, becomes 604,800,000 ms, still within int range.
		return seconds * 1000;
	}
}
