/*
 * Base activity for the report parameter screens. A subclass calls setup from onCreate with its
 * layout, title, server base path, target grid and six view ids. setup loads the vehicle list,
 * presets the buttons to a one-day window and wires the pickers and Show. All four picker dialogs
 * write through the shared year, month, day, hour and minute fields. Show opens the grid only when
 * checkValidation, which subclasses may override, returns true.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

// What the report parameter screens share: the vehicle spinner, the from/to date and time buttons
// with their pickers, and the Show button that opens the report. Each screen copies the views into
// the public static fields its Grid_* reads.
public class rpt_param extends Activity {
	// the four pickers share one date and time, as in Overspeedrpt
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	/**
	 * Ids passed to showDialog; onCreateDialog maps each to its picker, so they must stay
	 * distinct.
	 */
	static final int DATE_DIALOG_ID = 9;
	static final int TIME_DIALOG_ID = 9999;
	static final int DATE_DIALOG_ID1 = 99;
	static final int TIME_DIALOG_ID1 = 999;

	UserSessionManager session;
	/**
	 * Replaced in setup by the session's KEY_PKID and sent as ufk in request paths.
	 */
	String pkid = "0";
	String host;
	Spinner spinner;
	Button btnDate, btnTime, btnDate1, btnTime1;

	// ids: spinner, from date, from time, to date, to time, Show
	void setup(int layout, String title, String host, final Class<?> grid, int... ids) {
		setContentView(layout);
		// allow the synchronous web request on the main thread
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		setTitle(title);
		this.host = host;
		session = new UserSessionManager(getApplicationContext());
		pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);
		spinner = (Spinner) findViewById(ids[0]);
		// Blocks on the main thread until the reply arrives or fails; with no network the spinner
		// gets an empty list.
		addItems(host + "sum_veh.action?per=03_08&ufk=" + pkid, spinner);

		btnDate = (Button) findViewById(ids[1]);
		btnTime = (Button) findViewById(ids[2]);
		btnDate1 = (Button) findViewById(ids[3]);
		btnTime1 = (Button) findViewById(ids[4]);
		// Must follow the four findViewById calls, because it writes into those buttons.
		setCurrentTimeOnView();
		pick(btnDate, DATE_DIALOG_ID);
		pick(btnTime, TIME_DIALOG_ID);
		pick(btnDate1, DATE_DIALOG_ID1);
		pick(btnTime1, TIME_DIALOG_ID1);

		findViewById(ids[5]).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("Main", "show clicked");
				if (checkValidation())
					startActivity(new Intent(rpt_param.this, grid));
			}
		});
	}

	// the screens with fields to fill refuse an empty one here
	boolean checkValidation() {
		return true;
	}

	// "to" gets the current date and time, "from" the same time one day earlier
	public void setCurrentTimeOnView() {
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
		btnDate1.setText(date());
		btnTime1.setText(time());
		c.add(Calendar.DATE, -1);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		btnDate.setText(date());
		btnTime.setText(time());
	}

	/**
	 * Calendar months are 0-based, hence +1. Month 0, day 5 gives "01/05/" plus the year and a
	 * trailing space.
	 */
	private String date() {
		return new StringBuilder().append(pad(month + 1)).append("/").append(pad(day))
				.append("/").append(year).append(" ").toString();
	}

	/**
	 * 24-hour clock: hour 7, minute 5 gives "07:05".
	 */
	private String time() {
		return new StringBuilder().append(pad(hour)).append(":").append(pad(minute)).toString();
	}

	/**
	 * Values 0 to 9 gain a leading zero (7 becomes "07"); 10 and up are unchanged.
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * With showDialog the activity builds each id's dialog once and reuses it later. A reopened
	 * picker therefore keeps its last chosen value.
	 */
	private void pick(Button b, final int id) {
		b.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				showDialog(id);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// On first creation every dialog starts from the shared fields. A picker opened for the
		// first time after another was used starts from that other picker's value.
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, dateSet(btnDate), year, month, day);
		case DATE_DIALOG_ID1:
			return new DatePickerDialog(this, dateSet(btnDate1), year, month, day);
		case TIME_DIALOG_ID:
			return new TimePickerDialog(this, timeSet(btnTime), hour, minute, false);
		case TIME_DIALOG_ID1:
			return new TimePickerDialog(this, timeSet(btnTime1), hour, minute, false);
		}
		return null;
	}

	// when the dialog is closed the chosen date goes into the button
	private DatePickerDialog.OnDateSetListener dateSet(final Button b) {
		return new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
				// The shared fields are set before date() runs, because date() formats them.
				year = selectedYear;
				month = selectedMonth;
				day = selectedDay;
				b.setText(date());
			}
		};
	}

	private TimePickerDialog.OnTimeSetListener timeSet(final Button b) {
		return new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				hour = selectedHour;
				minute = selectedMinute;
				b.setText(time());
			}
		};
	}

	// fills the spinners with the "rvehlst" list the server gives for path
	public void addItems(String path, Spinner... spinners) {
		List<String> list = new ArrayList<String>();
		Log.v("Main", "path for spinner " + path);
		try {
			if (isConnectingToInternet()) {
				JSONArray jarray = webs.requestWebService(path).getJSONArray("rvehlst");
				for (int i = 0; i < jarray.length(); i++)
					list.add(jarray.get(i).toString());
			} else {
				Toast.makeText(getApplicationContext(), "Internet Connection Error!", Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			Log.v("Main", "Exception in spinner-" + ex);
		}
		for (Spinner s : spinners) {
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(dataAdapter);
		}
	}

	public boolean isConnectingToInternet() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return info != null && info.isConnected();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_all, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		// A name containing # shows only the part before the first #, so "ab#cd" shows "ab".
		if (user.get(UserSessionManager.KEY_NAME).contains("#"))
			myItem.setTitle(user.get(UserSessionManager.KEY_NAME).split("#")[0]);
		else
			myItem.setTitle(user.get(UserSessionManager.KEY_NAME));
		return true;
	}
}
