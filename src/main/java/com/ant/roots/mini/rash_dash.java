package com.ant.roots.mini;

// A dashboard chart; the chart it draws comes with the extra chtype
public class rash_dash extends chart_dash {
}
