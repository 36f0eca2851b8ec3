/*
 * Lets the user pick a vehicle, a from/to date-time range and a value in a text field, then opens
 * the Grid_Ospeed screen once that field has text. onCreate fills the vehicle spinner from a web
 * service keyed by the session's pkid, sets the four picker buttons to a one-day window ending
 * now, and wires each button to its own dialog id. The dialog callbacks write the chosen values
 * into the button labels and into the shared year, month, day, hour and minute fields, which seed
 * each dialog when it is first created. The range is held only in button text, and the launching
 * intent carries no extras.
 */
package com.ant.roots.mini;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class Overspeedrpt extends Activity {


	public TableRow.LayoutParams params = new TableRow.LayoutParams(10, 75);
	public TableRow.LayoutParams params1 = new TableRow.LayoutParams(10, 75);
	
	String pathl="";
	

	public static Spinner spinner2;
	public static EditText et_rpt_ospd;
	public static Button btnChangeDate,show;
	public static Button btnChangeTime;
	public static Button btnChangeDate1;
	public static Button btnChangeTime1;

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private Calendar cal;
	static final int DATE_DIALOG_ID = 9;
	static final int TIME_DIALOG_ID = 9999;
	static final int DATE_DIALOG_ID1 = 99;
	static final int TIME_DIALOG_ID1 = 999;
	/**
	 * Default "0" is replaced in onCreate by the session value, which the spinner request parses
	 * as an int.
	 */
	String pkid="0";
	UserSessionManager session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overspeedrpt);
		// allow the synchronous web request on the main thread
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new 	StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}	
		setTitle("Speed");
		session = new UserSessionManager(getApplicationContext());
		// If this value is null or not numeric, Integer.parseInt in addItemsOnSpinner2 throws, the
		// catch logs it, and the spinner is left without an adapter.
		pkid=session.getUserDetails().get(UserSessionManager.KEY_PKID);
		spinner2 = (Spinner) findViewById(R.id.spinner_spd);
		Log.v("Main", "Overspeed");
		// Must run after spinner2 is assigned above, because it sets the adapter on that field.
		addItemsOnSpinner2();

		btnChangeDate = (Button) findViewById(R.id.btndate_spd);
		btnChangeTime = (Button) findViewById(R.id.btntime_spd);
		btnChangeDate1 = (Button) findViewById(R.id.btndatet_spd);
		btnChangeTime1 = (Button) findViewById(R.id.btntimet_spd);
		et_rpt_ospd=(EditText)findViewById(R.id.et_rpt_ospd);
		show=(Button)findViewById(R.id.btn_rpt_spd);
		// Runs after all four buttons are looked up, since it writes their labels, and it leaves
		// the shared fields holding yesterday's date with the current time.
		setCurrentTimeOnView();
		addListenerOnButton();
		show.setOnClickListener(myhandlespd1);

	}
	/**
	 * Any exception from ShowGridspd is only logged, so a failed launch leaves the user on this
	 * screen with no message.
	 */
	View.OnClickListener myhandlespd1 = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				ShowGridspd();
			} catch (Exception e) {
				Log.v("Main", "Exception dialog  : " + e.toString());
			}
		}
	};
	// "to" fields get the current date and time, "from" fields the same time one day earlier
	public void setCurrentTimeOnView() {
		// Calendar.MONTH is zero-based, hence the month + 1 in each label. At 10:05 on the first
		// of a month, the "to" button shows the first at 10:05, and the "from" button shows the
		// previous month's last day at 10:05.
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		// set current date into Button
		btnChangeDate1.setText(new StringBuilder().append(pad(month + 1))
				.append("/").append(pad(day)).append("/").append(year)
				.append(" "));
		btnChangeTime1.setText(new StringBuilder().append(pad(hour))
				.append(":").append(pad(minute)));
		// Only the date is shifted back, so hour and minute stay the same for both ends of the
		// range.
		c.add(Calendar.DATE, -1);

		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		// set previous day's date into Button
		btnChangeDate.setText(new StringBuilder().append(pad(month + 1))
				.append("/").append(pad(day)).append("/").append(year)
				.append(" "));
		btnChangeTime.setText(new StringBuilder().append(pad(hour))
				.append(":").append(pad(minute)));
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_all, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		
		// For a stored name such as "abc#12", only the part before the first '#' ("abc") is shown.
		// A name without '#' is shown unchanged.
		if(user.get("name").contains("#")){
		myItem.setTitle(user.get("name").split("#")[0]);
		}
		else{ myItem.setTitle(user.get("name")); }
		return true;
	}
	public void ShowGridspd() {
	

		// Only the text field is checked. If it is empty, nothing happens and no message is shown.
		if (checkValidation()) {
			// The intent is built without extras.
			Intent intent = new Intent();
			intent.setClass(Overspeedrpt.this, Grid_Ospeed.class);
			startActivity(intent);
		}

	}

	// add a listener to the button
	public void addListenerOnButton() {
		btnChangeDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// show the dialog
				showDialog(DATE_DIALOG_ID);
			}
		});
		btnChangeTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);
			}
		});
		btnChangeDate1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// show the dialog
				showDialog(DATE_DIALOG_ID1);
			}
		});
		btnChangeTime1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID1);
			}
		});
	}
	/**
	 * Handles the "to" time dialog. Writing the shared hour and minute also changes the starting
	 * values for any time dialog created after this.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener1 = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;

			// set selected time into button
			btnChangeTime1.setText(new StringBuilder().append(pad(hour))
					.append(":").append(pad(minute)));

		}
	};
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog creates each dialog once per id through this method and then reuses it, so
		// the shared fields only set a dialog's starting value the first time it opens.
		switch (id) {

		case DATE_DIALOG_ID:

			// set date picker as current date
			return new DatePickerDialog(this, datePickerListener, year, month,
					day);

		case DATE_DIALOG_ID1:
			// set date picker as current date
			return new DatePickerDialog(this, datePickerListener1, year, month,
					day);
		case TIME_DIALOG_ID1:
			// set time picker as current time
			return new TimePickerDialog(this, timePickerListener1, hour,
					minute, false);
		case TIME_DIALOG_ID:
			// set time picker as current time
			return new TimePickerDialog(this, timePickerListener, hour, minute,
					false);

		}

		// Ids other than the four constants produce no dialog.
		return null;
	}


	/**
	 * Handles the "to" date dialog. The "from" listener below writes the same year, month and day
	 * fields.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener1 = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			// set selected date into button
			btnChangeDate1.setText(new StringBuilder().append(pad(month + 1))
					.append("/").append(pad(day)).append("/").append(year)
					.append(" "));
		}
	};


	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;

			// set selected time into button
			btnChangeTime.setText(new StringBuilder().append(pad(hour))
					.append(":").append(pad(minute)));

		}
	};


	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			// set selected date into button
			btnChangeDate.setText(new StringBuilder().append(pad(month + 1))
					.append("/").append(pad(day)).append("/").append(year)
					.append(" "));
		}
	};

	/**
	 * Pads values below 10 to two digits: 7 gives "07", while 12 is returned as "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	// add items into spinner dynamically
	public void addItemsOnSpinner2() {

		
		try {
			List<String> list = new ArrayList<String>();
			
						
			String path="http://t.tracker.example:8080/restapi/sum_veh.action?per=03_08&ufk="+Integer.parseInt(pkid);
			Log.v("Main", "path for spinner2"+path);
			// When offline, the request is skipped and the spinner still gets an adapter, but over
			// an empty list.
			if(this.isConnectingToInternet()){
			// Each element of the "rvehlst" array becomes one spinner entry through toString(), in
			// array order.
			JSONArray jarray =webs.requestWebService(path).getJSONArray("rvehlst");
			
			for (int i = 0; i < jarray.length(); i++) {
			
			list.add(jarray.get(i).toString());
			}
			}
			else{
				Toast.makeText(getApplicationContext(), "Internet Connection Error!", 8).show();
			}
			
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, list);
			dataAdapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(dataAdapter);

			
		} catch (Exception ex) {
			
			Log.v("Main", "Exception in spinner-" + ex);
		}
	}
	
	/**
	 * Returns true as soon as any network reported by getAllNetworkInfo is in the CONNECTED state.
	 * It returns false when the service or the array is null, or when no network is connected.
	 */
	public boolean isConnectingToInternet() {
		
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * The result depends only on Validation.hasText for et_rpt_ospd. The spinner and the date and
	 * time buttons are not checked.
	 */
	private boolean checkValidation() {
		boolean ret = true;

		if (!Validation.hasText(et_rpt_ospd))
			ret = false;

		return ret;
	}
}
