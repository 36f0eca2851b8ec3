/*
 * Report parameter screen for the summary report. rpt_param.setup loads the vehicles, presets a
 * one-day date window and wires Show to open Grid_summ_rpt. onCreate then exposes the views as
 * statics.
 */
package com.ant.roots.mini;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Spinner;

// Parameters of the Summary report (Grid_summ_rpt reads the fields below)
public class Summaryrpt extends rpt_param {
	public static Spinner spinner2;
	public static Button btnChangeDate, btnChangeTime, btnChangeDate1, btnChangeTime1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup(R.layout.activity_summaryrpt, "Summary", "http://api.example:8080/restapi/", Grid_summ_rpt.class,
				R.id.spinner_sumr, R.id.btndate_sumr, R.id.btntime_sumr, R.id.btndatet_sumr, R.id.btntimet_sumr, R.id.btn_rpt_sumr);
		// Must follow setup, which assigns these views; until then they are null. The statics
		// always hold the views of the most recently created instance.
		spinner2 = spinner;
		btnChangeDate = btnDate;
		btnChangeTime = btnTime;
		btnChangeDate1 = btnDate1;
		btnChangeTime1 = btnTime1;
	}
}
