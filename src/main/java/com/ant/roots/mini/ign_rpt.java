/*
 * Builds the Ignition report parameter screen through the inherited setup call, then copies the
 * spinner and the four date and time buttons it provides into static fields, where the report
 * screen can read them.
 */
package com.ant.roots.mini;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;

// Parameters of the Ignition report (Grid_ign reads the fields below)
public class ign_rpt extends rpt_param {
	public static Spinner spinner2;
	public static Button btnChangeDate, btnChangeTime, btnChangeDate1, btnChangeTime1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup(R.layout.activity_ignrpt, "Ignition", "http://t.fleet.example:8080/restapi/", Grid_ign.class,
				R.id.spinner_ignr, R.id.btndate_ignr, R.id.btntime_ignr, R.id.btndatet_ignr, R.id.btntimet_ignr, R.id.btn_rpt_ignr);
		// These fields are static, so each newly created screen replaces the views that the
		// previous one stored here.
		spinner2 = spinner;
		btnChangeDate = btnDate;
		btnChangeTime = btnTime;
		btnChangeDate1 = btnDate1;
		btnChangeTime1 = btnTime1;
	}
}
