package com.ant.roots.mini;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

// Parameters of the Idle report (Grid_idle_rpt reads the fields below)
public class Idlerpt extends rpt_param {
	public static Spinner spinner2;
	public static Button btnChangeDate, btnChangeTime, btnChangeDate1, btnChangeTime1;
	// idle minutes (rinterval, rvalue) and "with ignition on"
	public static EditText et_rpt_idle_from, et_rpt_idle_to;
	public static CheckBox chkIgn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setup(R.layout.activity_idlerpt, "Idle", "http://reports.example:8080/restapi/", Grid_idle_rpt.class,
				R.id.spinner_idl, R.id.btndate_idl, R.id.btntime_idl, R.id.btndatet_idl, R.id.btntimet_idl, R.id.btn_rpt_idl);
		spinner2 = spinner;
		btnChangeDate = btnDate;
		btnChangeTime = btnTime;
		btnChangeDate1 = btnDate1;
		btnChangeTime1 = btnTime1;
		et_rpt_idle_from = (EditText) findViewById(R.id.et_rpt_idle_from);
		et_rpt_idle_to = (EditText) findViewById(R.id.et_rpt_idle_to);
		chkIgn = (CheckBox) findViewById(R.id.chk_rpt_idle_ign);
	}

	@Override
	boolean checkValidation() {
		// & so that both empty fields show their error
		return Validation.hasText(et_rpt_idle_from) & Validation.hasText(et_rpt_idle_to);
	}
}
