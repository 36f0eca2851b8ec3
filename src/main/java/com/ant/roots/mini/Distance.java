/*
 * Report parameter screen for distance. rpt_param.setup builds the vehicle spinner, the from/to
 * date and time buttons and the Show button that opens Grid_distance_activity. onCreate then
 * publishes those views through static fields.
 */
package com.ant.roots.mini;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;

// Parameters of the Distance report (Grid_distance_activity reads the fields below)
public class Distance extends rpt_param {
	public static Spinner spinner2;
	public static Button btnChangeDate, btnChangeTime, btnChangeDate1, btnChangeTime1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup(R.layout.activity_distance, "Distance", "http://t.fleetapp.example:8080/restapi/", Grid_distance_activity.class,
				R.id.spinner2, R.id.btndate, R.id.btntime, R.id.btndatet, R.id.btntimet, R.id.btn_rpt_dist);
		// These copies must come after setup, which is what assigns spinner and the buttons;
		// before it they are null. Each new instance overwrites the statics.
		spinner2 = spinner;
		btnChangeDate = btnDate;
		btnChangeTime = btnTime;
		btnChangeDate1 = btnDate1;
		btnChangeTime1 = btnTime1;
	}
}
