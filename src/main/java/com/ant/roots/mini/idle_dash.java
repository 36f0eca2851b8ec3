package com.ant.roots.mini;

// A dashboard chart; the chart it draws comes with the extra chtype
public class idle_dash extends chart_dash {
}
