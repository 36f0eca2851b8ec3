package com.ant.roots.mini;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;

// Parameters of the Basic Trip report (Grid_trip reads the fields below)
public class basictrip extends rpt_param {
	public static Spinner spinner2, stwp, enwp;
	public static Button btnChangeDate, btnChangeTime, btnChangeDate1, btnChangeTime1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup(R.layout.activity_trip, "Basic Trip", "http://reports.example:8080/restapi/", Grid_trip.class,
				R.id.spinner_trip_p, R.id.btndate_trip_p, R.id.btntime_trip_p, R.id.btndatet_trip_p, R.id.btntimet_trip_p, R.id.btn_rpt_trip_p);
		spinner2 = spinner;
		btnChangeDate = btnDate;
		btnChangeTime = btnTime;
		btnChangeDate1 = btnDate1;
		btnChangeTime1 = btnTime1;
		// start and end waypoints: the placemarks of the company
		stwp = (Spinner) findViewById(R.id.spinner_trip_st_wp);
		enwp = (Spinner) findViewById(R.id.spinner_trip_en_wp);
		addItems(host + "sum_wp.action?ufk=" + pkid, stwp, enwp);
	}
}
