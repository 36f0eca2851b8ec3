/*
 * Shows a vehicle distance report in a WebView that loads a bundled HTML page and talks to it
 * through a JavaScript bridge named "Android". The page reads the session key, the chosen vehicle
 * and the date/time range from the static widgets of Distance, then hands the report JSON back
 * through setval, which stores it in jsonobject. The bridge's pdf_alert methods then turn that
 * stored JSON into a landscape A4 PDF table in external storage, and can offer it as a mail
 * attachment. A progress dialog opened in onCreate stays up until the page calls stoppd, so the
 * page must call it when it finishes.
 */
package com.ant.roots.mini;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Grid_distance_activity extends Activity {
	/**
	 * Cell sizes for newgridrow: params is 100 by 75 for normal cells, and params1 is 60 by 75,
	 * the narrower size used when dc is 1.
	 */
	public TableRow.LayoutParams params = new TableRow.LayoutParams(100, 75);
	public TableRow.LayoutParams params1 = new TableRow.LayoutParams(60, 75);
	ProgressDialog progressDialog;
	Handler handler;
	/**
	 * pkid starts as "0" and is replaced from the session in onCreate. indv is "indv" by default;
	 * getind sets it to "" when "All" is selected, and Grid_rpt_dist sets it to "" when the
	 * vehicle is not "All".
	 */
	String pathl = "", pkid = "0", indv = "indv";
	WebView browser;
	/**
	 * Holds the last report response, written by setval or Grid_rpt_dist and read by addText,
	 * which expects an array under "vchlst1".
	 */
	private JSONObject jsonobject;
	/**
	 * A new Document is made on every createPDF call; addText writes into the current one.
	 */
	public Document doc;
	UserSessionManager session;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rpt_distance);

		setTitle("Distance");
		// Session class instance
		session = new UserSessionManager(getApplicationContext());
		// Integer.parseInt in Grid_rpt_dist runs before its try block, so a non-numeric value
		// throws out of that method; get_fk passes the raw string to the page.
		pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);
		handler = new Handler();
		browser = (WebView) findViewById(R.id.webkit_dist);
		browser.getSettings().setJavaScriptEnabled(true);
		// The page calls these methods as Android.get_fk() and so on; only methods marked
		// @JavascriptInterface can be reached.
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Lets the page, loaded from a file URL, read content from other origins; this setting
			// exists only from API 16.
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		browser.loadUrl("file:///android_asset/dist.html");
		browser.getSettings().setBuiltInZoomControls(true);
		// Opens the progress dialog that the page later closes through stoppd.
		startTimeConsumingTask();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_all, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Get user data from session
		HashMap<String, String> user = session.getUserDetails();
		// name
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		// Only the part before the first '#' is shown, so "driver#12" becomes "driver".
		if (user.get("name").contains("#")) {
			myItem.setTitle(user.get("name").split("#")[0]);
		} else {
			myItem.setTitle(user.get("name"));
		}
		return true;
	}

	/**
	 * Shows the dialog, then starts a thread that sleeps one second, logs a timing and posts an
	 * empty Runnable. The dialog is dismissed here only if starting the thread throws.
	 */
	private void startTimeConsumingTask() {
		progressDialog = new ProgressDialog(this);

		progressDialog.setMessage("  Progress ...");
		progressDialog.show();

		try {
			Thread thread = new Thread() {
				public void run() {
					try {
						sleep(1000);
						// The two nanoTime reads come one right after the other, so the logged
						// value, in milliseconds after dividing by 1000000, is about zero.
						final long lStartTime = System.nanoTime();
						final long lEndTime = System.nanoTime();
						final long output = lEndTime - lStartTime;
						Log.v("Main", "Miliseconds---" + output / 1000000);
					} catch (Exception ec) {
						Log.v("Main", "Idle Grid json request error---" + ec);
					}

					handler.post(new Runnable() {
						public void run() {
						}
					});
				}
			};
			thread.start();

		} catch (Exception e) {
			Log.v("Main", "Grid funee error---" + e);
			progressDialog.dismiss();
		}
	}

	/**
	 * Adds one white, centred TextView cell to tr. dc equal to 1 picks the narrow params1 size,
	 * and the text is followed by five line breaks.
	 */
	public void newgridrow(TableRow tr, String text, int dc) {

		TextView tv_vn = new TextView(this);

		tv_vn.setBackgroundColor(Color.WHITE);
		tv_vn.setTypeface(Typeface.SANS_SERIF);
		tv_vn.setLayoutParams(params);
		if (dc == 1) {
			tv_vn.setLayoutParams(params1);
		} else {
			tv_vn.setLayoutParams(params);
		}
		tv_vn.setText(text + "\n\n\n\n\n");

		tv_vn.setGravity(Gravity.CENTER);
		tv_vn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		tv_vn.setGravity(Gravity.CENTER);
		tr.addView(tv_vn);

	}

	/**
	 * Builds the day-report query for a vehicle and range, with ind set to "0" for "All" and empty
	 * otherwise, then stores the result of webs.requestWebService in jsonobject.
	 */
	public void Grid_rpt_dist(String vname, String dfrom, String dto, int adfk) {

		String ind = "";
		if (vname.equalsIgnoreCase("All")) {
			ind = "0";
		} else {
			indv = "";
		}
		Log.v("Main", "Vname is----------------------------------" + vname);
		String path = "http://t.fleetapp.example:8080/restapi/"
				+ "rpt_dis.action?vname=" + vname + "&dfrom=" + dfrom
				+ "&dto=" + dto + "&rptday=day&ind=" + ind + "&afk="
				+ Integer.parseInt(pkid);
		Log.v("Main", "path for grid rpt dist-- " + path);
		try {
			if(isConnectingToInternet()){
				jsonobject = webs.requestWebService(path);
			}else{
				// When no network is connected the activity closes and jsonobject keeps its
				// previous value.
				finish();
				Toast.makeText(getApplicationContext(), "Internet Connection Error!", 8).show();
			}
		} catch (Exception e) {
			Log.v("Main", "Grid fun error---" + e);
			e.printStackTrace();
		}
	}

	/*
	 * ---------------------------------------------------- Create PDF
	 * -----------------------------------------------------
	 */
	private void createPDF(String vname, String dfrom, String dto,
			String pdfname, boolean mail) {
		// create a new document
		doc = new Document(PageSize.A4.rotate(), 50, 50, 50, 50);
		// Also acts as the success flag: an empty value means no PDF was made.
		String emailatt_path = "";
		try {
			progressDialog = new ProgressDialog(this);

			progressDialog.setMessage("  Progress ...");
			progressDialog.show();
			// Output directory on external storage, created if missing
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/FleetApp";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
				Toast.makeText(getApplicationContext(), "Directory Created", Toast.LENGTH_LONG)
						.show();
			}
			// The name is the report title followed by a yyyyMMddHHmmss timestamp from
			// Filename_dt.
			emailatt_path = pdfname + Filename_dt() + ".pdf";
			Log.v("Main", "PDF Path: file://" + path + " /" + emailatt_path);
			File file = new File(dir, emailatt_path);
			FileOutputStream fOut = new FileOutputStream(file);
			// write the document content
			PdfWriter.getInstance(doc, fOut);
			// add Data to PDf
			addText(pdfname + " From : " + dfrom + "  To : " + dto, vname);
		} catch (DocumentException de) {
			Log.e("PDFCreator", "DocumentException:" + de);
			emailatt_path = "";
		} catch (IOException e) {
			Log.e("PDFCreator", "ioException:" + e);
			emailatt_path = "";
		} finally {
			// This runs even after an exception; the catches above clear emailatt_path, so the
			// user is then told that no PDF was made.
			doc.close();
			if (emailatt_path == "") {
				Toast.makeText(getApplicationContext(), "Pdf not created!", Toast.LENGTH_LONG).show();
			} else if (!mail) {
				Toast.makeText(
						getApplicationContext(),
						"Pdf Created Successfully stored in sdcard/FleetApp/"
								+ emailatt_path, 30).show();
			} else {
				if (emailatt_path != "") {
					// Attaches the file through a file Uri rebuilt from the same FleetApp folder.
					// The subject repeats the title and range and adds the vehicle, and the
					// chooser lets the user pick a mail app.
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.setType("application/pdf");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							pdfname + " From : " + dfrom + "  To : " + dto
									+ " For " + vname);
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
									"FleetApp/" + emailatt_path)));
					startActivity(Intent.createChooser(emailIntent,
							"Send mail..."));
				}
			}

			// Closes the dialog opened at the start of this method, whether or not the PDF was
			// made.
			progressDialog.dismiss();

		}

	}

	/*
	 * ---------------------------------------------------- Add Text to
	 * Document ---- PDF file
	 * -----------------------------------------------------
	 */
	private void addText(String title, String vname)
			throws DocumentException, IOException {

		// Must run after PdfWriter.getInstance, because doc.open here starts writing to the bound
		// stream.
		Font fontH = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD);
		doc.open();
		// These are relative widths, one for each of the 13 columns, and they sum to 274; "No"
		// gets 10/274, about 3.6% of the page width.
		float[] columnWidths = { 10, 20, 30, 30, 20, 20, 20, 20, 20, 20, 20,
				22, 22 };
		Paragraph p1 = new Paragraph(new Phrase(title, fontH));
		p1.setAlignment(Element.ALIGN_CENTER);
		doc.add(p1);
		Paragraph p2 = new Paragraph(
				new Phrase("Vehicle Name : " + vname + "\n\n", fontH));
		p2.setAlignment(Element.ALIGN_CENTER);
		doc.add(p2);
		try {
			JSONArray jarray = jsonobject.getJSONArray("vchlst1");
			int rowCount = jarray.length();
			JSONObject jb;
			PdfPTable table = new PdfPTable(13);
			table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
			table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.setWidthPercentage(100);
			table.addCell(new Phrase(new Chunk("No", fontH)));
			table.addCell(new Phrase(new Chunk("V Name", fontH)));
			table.addCell(new Phrase(new Chunk("From Date", fontH)));
			table.addCell(new Phrase(new Chunk("To Date", fontH)));
			table.addCell(new Phrase(new Chunk("Period", fontH)));
			table.addCell(new Phrase(new Chunk("Start ODO", fontH)));
			table.addCell(new Phrase(new Chunk("End ODO", fontH)));
			table.addCell(new Phrase(new Chunk("Runtime", fontH)));
			table.addCell(new Phrase(new Chunk("Idle", fontH)));
			table.addCell(new Phrase(new Chunk("Idle-I", fontH)));
			table.addCell(new Phrase(new Chunk("High Speed", fontH)));
			table.addCell(new Phrase(new Chunk("Distance", fontH)));
			table.addCell(new Phrase(new Chunk("Deviation", fontH)));

			// Makes the heading row repeat at the top of each page.
			table.setHeaderRows(1);

			// Each record adds exactly 13 cells in heading order, so rows stay aligned. Any
			// missing key aborts the loop, and with it the PDF (see the catch below).
			for (int i = 0; i < rowCount; i++) {
				jb = (JSONObject) jarray.get(i);
				table.addCell(new Phrase(new Chunk(String.valueOf(i + 1))));
				table.addCell(new Phrase(new Chunk(jb.getString("vehicle_Name"))));
				// Date-time strings that use a 'T' separator are printed with a space instead.
				table.addCell(new Phrase(new Chunk(jb.getString("from").replace(
						'T', ' '))));
				table.addCell(new Phrase(new Chunk(jb.getString("to").replace(
						'T', ' '))));
				table.addCell(new Phrase(new Chunk(jb.getString("period"))));
				table.addCell(new Phrase(new Chunk(jb.getString("sodo"))));
				table.addCell(new Phrase(new Chunk(jb.getString("eodo"))));
				table.addCell(new Phrase(new Chunk(jb.getString("run_time"))));
				table.addCell(new Phrase(new Chunk(jb.getString("idle_Time"))));
				table.addCell(new Phrase(new Chunk(jb.getString("idle_i_Time"))));
				table.addCell(new Phrase(new Chunk(jb.getString("tops"))));
				table.addCell(new Phrase(new Chunk(jb.getString("distance"))));
				table.addCell(new Phrase(new Chunk(jb.getString("deviation"))));

			}
			// setWidths needs exactly 13 values to match the column count, or iText rejects them.
			table.setWidths(columnWidths);
			doc.add(table);

		} catch (Exception ec) {
			Log.v("PDF", "DistanceException---" + ec.toString());
			// Any failure, including a null jsonobject or a missing "vchlst1", is rethrown as a
			// DocumentException so that createPDF reports "Pdf not created!".
			throw new DocumentException(ec.toString());
		}

	}

	/**
	 * Builds local time as yyyyMMddHHmmss. Calendar.MONTH counts from 0, hence the +1.
	 */
	public String Filename_dt() {
		String filenam_; // Date format
		Calendar c = Calendar.getInstance();
		filenam_ = String.valueOf(c.get(Calendar.YEAR)) + pad(c.get(Calendar.MONTH) + 1) + 
				pad(c.get(Calendar.DAY_OF_MONTH)) + pad(c.get(Calendar.HOUR_OF_DAY)) + 
				pad(c.get(Calendar.MINUTE)) + pad(c.get(Calendar.SECOND));

		Log.v("Main", "Date FileName:" + filenam_);
		return filenam_;
	}

	/**
	 * Left-pads to two digits: pad(7) gives "07" and pad(12) gives "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	// Check Internet Connectivity
	/** @return boolean */
	@SuppressWarnings("deprecation")
	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// Returns true as soon as any network reports CONNECTED, and false otherwise,
			// including when the service is unavailable.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null && info != null) {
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
	 * Bridge methods called from the page script. They read the selection from Distance's static
	 * widgets, so those widgets must already be set up.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void stoppd() {
			// Dismisses whichever dialog progressDialog currently refers to.
			progressDialog.dismiss();
		}

		/** Show a toast from the web page */
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public String get_fk() {
			return pkid;
		}

		@JavascriptInterface
		public String getVeh() {
			// Spaces are encoded for use in the page's URL, so "Truck 1" becomes "Truck%201".
			return Distance.spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20");

		}

		@JavascriptInterface
		public String getind() {
			// Returns "" for "All" and "indv" for a single vehicle; trimming and %20 encoding
			// leave "All" unchanged, so the check still matches.
			indv = "indv";
			if (Distance.spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20").equalsIgnoreCase("All")) {
				indv = "";
			}
			return indv;
		}

		@JavascriptInterface
		public String getdf() {
			// Date and time are joined with %20 for the URL, while pdf_alert joins the same values
			// with a plain space for display.
			return Distance.btnChangeDate.getText().toString().trim() + "%20"
					+ Distance.btnChangeTime.getText().toString().trim();
		}

		@JavascriptInterface
		public String getdt() {
			return Distance.btnChangeDate1.getText().toString().trim() + "%20"
					+ Distance.btnChangeTime1.getText().toString().trim();
		}

		@JavascriptInterface
		public void setval(String jsonobject1) {
			try {
				// If parsing fails, the previous jsonobject stays in place and only the stack
				// trace is printed.
				jsonobject = new JSONObject(jsonobject1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.err.println("++++0" + jsonobject1);
		}

		@JavascriptInterface
		public void pdf_alert() {
			// date and time joined with a space for the PDF title and mail subject
			createPDF(Distance.spinner2.getSelectedItem().toString().trim(),
					Distance.btnChangeDate.getText().toString().trim()
					+ " " + Distance.btnChangeTime.getText().toString().trim(),
					Distance.btnChangeDate1.getText().toString().trim()
					+ " " + Distance.btnChangeTime1.getText().toString().trim(),
					"Distance Report", false);

		}

		/**
		 * Same as pdf_alert but with mail set to true, so createPDF opens the mail chooser instead
		 * of showing the saved-file toast.
		 */
		@JavascriptInterface
		public void pdf_alert_em() {
			createPDF(Distance.spinner2.getSelectedItem().toString().trim(),
					Distance.btnChangeDate.getText().toString().trim()
					+ " " + Distance.btnChangeTime.getText().toString().trim(),
					Distance.btnChangeDate1.getText().toString().trim()
					+ " " + Distance.btnChangeTime1.getText().toString().trim(),
					"Distance Report", true);

		}
	}
}
