/*
 * Lets the user pick a vehicle and a from/to date-time range, then opens maprouteplay with these
 * values as URL-style extras. onCreate reads the user key from the session and an optional
 * preselected vehicle name from the intent. It then fills the spinner from a synchronous web
 * request and seeds the four buttons with yesterday and now. Each button opens a managed picker
 * dialog by id, and the picker listeners write back into shared date and time fields and the
 * button labels. The show button reads those labels and the spinner selection to build the extras.
 */
package com.ant.roots.mini;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
public class Summaryrpt_roueplay extends Activity {
	// variables for showing Date, time
	private int year;
	/**
	 * year, month, day, hour and minute are shared by both date pickers and both time pickers.
	 * Every listener overwrites them, and onCreateDialog reads them as the dialogs' starting
	 * values.
	 */
	private int month;
	private int day;
	private int hour;
	private int minute;

	// constants for showing Date, time
	static final int DATE_DIALOG_ID = 9;
	/**
	 * The ids only need to be distinct. The plain ids drive the "from" buttons and the ids ending
	 * in 1 drive the "to" buttons.
	 */
	static final int DATE_DIALOG_ID1 = 99;
	static final int TIME_DIALOG_ID = 9999;
	static final int TIME_DIALOG_ID1 = 999;
	private Calendar cal;// variables for Table Row

	public TableRow.LayoutParams params = new TableRow.LayoutParams(10, 75);
	public TableRow.LayoutParams params1 = new TableRow.LayoutParams(10, 75);

	UserSessionManager session;

	// Buttons for time, date
	public static Button show;
	/**
	 * These are static, so each new instance's onCreate replaces the views held here; the
	 * listeners and ShowGriddis read them through these fields.
	 */
	public static Button showm;

	public static Button btnChangeTime;
	public static Button btnChangeTime1;

	public static Button btnChangeDate;
	public static Button btnChangeDate1;
	static ProgressDialog progressDialog;

	public static Spinner spinner2;

	String pathl = "";
	/**
	 * Replaced in onCreate by the session's user key as decimal text ("0" when none is stored),
	 * then parsed into the spinner request URL.
	 */
	String pkid = "0";

	/**
	 * Attached to the show button in onCreate.
	 */
	View.OnClickListener myhandlesum1 = new View.OnClickListener() {
		public void onClick(View v) {
			ShowGriddis();
		}
	};
	View.OnClickListener myhandlesum1_pdf = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_summaryrpt_roueplay);

		// permitAll turns off thread-policy checks on this thread, which is the thread that runs
		// the spinner's web request from onCreate.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		setTitle("History");
		session = new UserSessionManager(getApplicationContext());
		// KEY_PKID is the preference key whose value is the stored integer, returned as text.
		pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);

		String vn = "null";
		// finding the widgets
		spinner2 = (Spinner) findViewById(R.id.spinner_sumr_p);
		System.err.println("+++++++++++++++++++" + vn);
		Log.v("Main", "distance");

		// Intent extras are read only on first creation; after a recreation vn keeps its initial
		// literal, so no vehicle is preselected.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				vn = extras.getString("vname");
			}
		}
		System.err.println("+++++++++++++++++++" + vn);

		// For Vehicle Spinner
		addItemsOnSpinner2(vn);

		// current date time
		btnChangeDate = (Button) findViewById(R.id.btndate_sumr_p);
		btnChangeTime = (Button) findViewById(R.id.btntime_sumr_p);

		btnChangeDate1 = (Button) findViewById(R.id.btndatet_sumr_p);
		btnChangeTime1 = (Button) findViewById(R.id.btntimet_sumr_p);
		show = (Button) findViewById(R.id.btn_rpt_sumr_p);

		// Function for datepicker and timepicker action
		setCurrentTimeOnView();
		// Both the seeding above and these listeners use the static button fields, so they must
		// run after the findViewById calls.
		addListenerOnButton();

		show.setOnClickListener(myhandlesum1);

	}

	/**
	 * Puts now on the "to" buttons and the same time one day earlier on the "from" buttons. Dates
	 * are shown as MM/dd/yyyy followed by a space, and times as HH:mm.
	 */
	public void setCurrentTimeOnView() {

		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		// set current time into output textview

		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		btnChangeDate1.setText(new StringBuilder().append(pad(month + 1))
				.append("/").append(pad(day)).append("/").append(year)
				.append(" "));
		// set current time into output textview
		btnChangeTime1.setText(new StringBuilder().append(pad(hour))
				.append(":").append(pad(minute)));
		// Calendar.add rolls month and year as needed, so on the first of a month the "from" date
		// becomes the last day of the previous month. This leaves year, month and day at yesterday
		// for the first date dialog.
		c.add(Calendar.DATE, -1);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		// set current time into output textview
		btnChangeDate.setText(new StringBuilder().append(pad(month + 1))
				.append("/").append(pad(day)).append("/").append(year)
				.append(" "));
		// set current time into output textview
		btnChangeTime.setText(new StringBuilder().append(pad(hour))
				.append(":").append(pad(minute)));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_all, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		if (user.get(UserSessionManager.KEY_NAME).contains("#"))
			myItem.setTitle(user.get(UserSessionManager.KEY_NAME).split("#")[0]);
		else
			myItem.setTitle(user.get(UserSessionManager.KEY_NAME));
		return true;
	}

	/**
	 * Needs onCreate to have set the static buttons and spinner. The dialog is shown and dismissed
	 * within this call.
	 */
	public void ShowGriddis() {
		
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("  Progress ...");

		// progress dialog show
		progressDialog.show();
		
		Log.v("Main", "show clicked");
		System.err.println(btnChangeDate.getText().toString().trim() + "%20"
				+ btnChangeTime.getText().toString().trim() + "+++++++++++++"
				+ spinner2.getSelectedItem());

		// The selection is null when the list is empty: offline, a failed fetch, or every entry
		// filtered out.
		if (spinner2.getSelectedItem() != null) {

			Intent intent2 = new Intent(this, maprouteplay.class);

			// Gives "MM/dd/yyyy%20HH:mm": trim drops the date text's trailing space, and %20
			// stands for the space between date and time.
			intent2.putExtra("dfrom",
					btnChangeDate.getText().toString().trim() + "%20"
							+ btnChangeTime.getText().toString().trim());
			intent2.putExtra("dto",
					btnChangeDate1.getText().toString().trim() + "%20"
							+ btnChangeTime1.getText().toString().trim());
			// Spaces become %20, so "Truck 7" is sent as "Truck%207".
			intent2.putExtra("vname", spinner2.getSelectedItem().toString()
					.trim().replaceAll(" ", "%20"));
			System.err.println("dfrom"
					+ btnChangeDate.getText().toString().trim() + "%20"
					+ btnChangeTime.getText().toString().trim());
			System.err.println("dfrom"
					+ btnChangeDate1.getText().toString().trim() + "%20"
					+ btnChangeTime1.getText().toString().trim());

			startActivity(intent2);
		} else {
			Toast.makeText(getApplicationContext(), "Not Available..",
					8).show();

		}
		// Runs on both branches, so the dialog never stays open after this method.
		progressDialog.dismiss();
	}

	/**
	 * Each button opens the dialog for its own id; showDialog is the deprecated managed-dialog
	 * API, hence the suppressed warnings.
	 */
	public void addListenerOnButton() {

		btnChangeDate.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(View v) {

				showDialog(DATE_DIALOG_ID);

			}

		});
		btnChangeTime.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(View v) {

				showDialog(TIME_DIALOG_ID);

			}

		});
		btnChangeDate1.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(View v) {

				showDialog(DATE_DIALOG_ID1);

			}

		});
		btnChangeTime1.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(View v) {

				showDialog(TIME_DIALOG_ID1);

			}

		});

	}

	// Create the date and time picker dialogs
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog mechanism calls this only the first time an id is shown and reuses
		// that dialog afterwards. The starting values therefore come from the shared fields at
		// that first moment.
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(Summaryrpt_roueplay.this,
					datePickerListener, year, month, day);
		case DATE_DIALOG_ID1:
			return new DatePickerDialog(Summaryrpt_roueplay.this,
					datePickerListener1, year, month, day);
		// false asks for a 12-hour picker, but the listener still receives hours 0 to 23, so the
		// buttons show 24-hour text.
		case TIME_DIALOG_ID:

			// set time picker as current time
			return new TimePickerDialog(Summaryrpt_roueplay.this,
					timePickerListener, hour, minute, false);
		case TIME_DIALOG_ID1:
			// set time picker as current time
			return new TimePickerDialog(Summaryrpt_roueplay.this,
					timePickerListener1, hour, minute, false);
		}
		// Unknown ids get no dialog.
		return null;
	}

	// Listener for time picker
	private TimePickerDialog.OnTimeSetListener timePickerListener1 = new TimePickerDialog.OnTimeSetListener() {
		// Updates only the "to" time button, but the shared hour and minute fields now also seed
		// the "from" picker if it has not been created yet.
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;

			// set current time into textview
			btnChangeTime1.setText(new StringBuilder().append(pad(hour))
					.append(":").append(pad(minute)));

		}
	};
	// Listner for date event
	private DatePickerDialog.OnDateSetListener datePickerListener1 = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {

			// The month arrives 0-based, so 0 means January; it is shown plus one.
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			btnChangeDate1.setText(new StringBuilder()
					// Month is 0 based, just add 1
					.append(pad(month + 1)).append("/").append(pad(day))
					.append("/").append(year).append(" "));

		}
	};

	// Method to set time in Format when we select time in time picker
	private static String pad(int c) {
		// Zero-pads single digits: 7 gives "07" and 12 gives "12".
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	// Listener for time picker
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		// The "from" counterpart of timePickerListener1; it writes the same shared fields.
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;

			// set current time into tex tview
			btnChangeTime.setText(new StringBuilder().append(pad(hour))
					.append(":").append(pad(minute)));

		}
	};
	// Listner for date event
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {

			// Same as datePickerListener1 but for the "from" date button.
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			btnChangeDate.setText(new StringBuilder()
					// Month is 0 based, just add 1
					.append(pad(month + 1)).append("/").append(pad(day))
					.append("/").append(year).append(" "));

		}
	};

	// Funcion to set spinner value
	public void addItemsOnSpinner2(String vn) {
		// Runs in onCreate before the buttons are looked up. Any exception, such as an unparsable
		// pkid or a bad response, is logged and leaves the spinner without a new adapter.
		try{
		List<String> list = new ArrayList<String>();
		// pkid goes through Integer.parseInt, so non-numeric text throws into the catch below.
		String path = "http://t.fleet.example:8080/restapi/sum_veh.action?per=01_03&ufk="
				+ Integer.parseInt(pkid);
		Log.v("Main", "path for spinner2" + path);
		// When offline, the toast appears and an empty list is still set on the spinner.
		if (isConnectingToInternet()) {
			// The request runs on the calling thread; the vehicle names are read from the
			// "rvehlst" array of the response.
			JSONArray jarray = webs.requestWebService(path).getJSONArray("rvehlst");
			for (int i = 0; i < jarray.length(); i++) {
				// Entries equal to "All", ignoring case, are left out, so only single vehicles can
				// be chosen.
				if (!jarray.get(i).toString().equalsIgnoreCase("All"))
					list.add(jarray.get(i).toString());
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"Internet Connection Error!", 8).show();
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(dataAdapter);
		// This compares references: vn still holds the literal assigned in onCreate when no name
		// arrived, and then the selection is skipped.
		if (vn != "null") {
			// vn is trimmed before matching, while the list items are kept as received.
			spinner2.setSelection(getIndex(spinner2, vn.trim()));
		}
		}
		catch(Exception ex)
		{
			Log.v("Main","Exception in spinner-"+ex);
		}

	}

	// Position of the last matching item, or 0 when none matches
	private int getIndex(Spinner spinner, String myString) {
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(myString)) {
				index = i;
			}
		}

		return index;
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a missing manager or network array
	 * gives false.
	 */
	public boolean isConnectingToInternet() {

		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {

			// getAllNetworkInfo is deprecated but still lists every network the manager knows.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();

			if (info != null)
				for (int i = 0; i < info.length; i++)

					if (info[i].getState() == NetworkInfo.State.CONNECTED)

					{

						return true;

					}

		}

		return false;

	}

}
