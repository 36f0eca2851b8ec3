/*
 * Shows an idle report inside a WebView that loads a local HTML page and talks to it through a
 * JavaScript bridge named "Android". The page reads its filters through the bridge: vehicle, date
 * range, interval values and the ignition flag, all taken from static widgets on Idlerpt. It then
 * pushes the report JSON back through setval, which stores it in jsonobject. The same bridge lets
 * the page build a PDF from that JSON, either saved to external storage or handed to a send
 * chooser, or open a map screen for a row. The progress dialog opened in onCreate stays up until
 * the page calls stoppd.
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

@SuppressLint("ShowToast")
public class Grid_idle_rpt extends Activity {
	/**
	 * Supplies the logged-in user's details, read here for pkid and for the menu title.
	 */
	UserSessionManager session;
	Handler handler;
	public TableRow.LayoutParams params = new TableRow.LayoutParams(100, 90);
	public TableRow.LayoutParams params1 = new TableRow.LayoutParams(700, 90);
	public TableRow.LayoutParams params11 = new TableRow.LayoutParams(700, 60);
	public TableRow.LayoutParams params2 = new TableRow.LayoutParams(40, 90);
	/**
	 * Set to 1 when the Idlerpt ignition checkbox is ticked at creation, otherwise 0; getign hands
	 * it to the page as a string.
	 */
	public int ign_id = 0;

	public Document doc;

	String pathl = "";
	ProgressDialog progressDialog;
	WebView browser;
	String pkid = "0";
	String indv = "indv";
	/**
	 * Report data shared between the bridge and the PDF builder; it is written by setval or
	 * Grid_rpt_idle, and addText reads its "vchlst1" array.
	 */
	private JSONObject jsonobject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid_idle_rpt);

		setTitle("Idle");
		session = new UserSessionManager(getApplicationContext());
		HashMap<String, String> user = session.getUserDetails();
		pkid = user.get(UserSessionManager.KEY_PKID);
		handler = new Handler();
		ign_id = 0;
		// The checkbox is read once here, so later changes to it are not seen by getign for this
		// activity.
		if (Idlerpt.chkIgn.isChecked()) {
			ign_id = 1;
		}
		browser = (WebView) findViewById(R.id.webkit_idle);

		browser.getSettings().setJavaScriptEnabled(true);

		// The bridge is registered before loadUrl so that idle.html can call Android.* methods as
		// soon as it loads.
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);

		browser.loadUrl("file:///android_asset/idle.html");
		browser.getSettings().setBuiltInZoomControls(true);
		// The dialog shown here is dismissed by the page through stoppd, or by the catch inside
		// this method.
		startTimeConsumingTask();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_all, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		// A name such as "abc#x" is shown as "abc", the part before the first '#'; a name without
		// '#' is shown whole.
		if ((user.get("name").contains("#"))) {
			myItem.setTitle(user.get("name").split("#")[0]);
		} else {
			myItem.setTitle(user.get("name"));
		}
		return true;
	}

	/**
	 * Shows the progress dialog, then starts a thread that sleeps one second and posts an empty
	 * runnable to the UI handler. Nothing here dismisses the dialog on success; only a failure
	 * while creating or starting the thread dismisses it.
	 */
	private void startTimeConsumingTask() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("  Progress ...");
		progressDialog.show();
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (Exception ec) {
						Log.v("Main", "Idle Grid json request error---" + ec);
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							// Add code here if you want to add something to
							// your GUI after initialization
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
	 * Appends one white, centred text cell to the row; dc picks the width: 1 gives 700x90, 2 gives
	 * 40x90, and any other value gives 100x90.
	 */
	public void newgridrow(TableRow tr, String text, int dc) {

		TextView tv_vn = new TextView(this);
		tv_vn.setBackgroundColor(Color.WHITE);
		tv_vn.setTypeface(Typeface.SANS_SERIF);

		if (dc == 1) {
			tv_vn.setLayoutParams(params1);
		} else if (dc == 2) {
			tv_vn.setLayoutParams(params2);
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
	 * Requests idle data for one vehicle or for "All" and stores the response in jsonobject. ind
	 * becomes "0" only when vname equals "All" ignoring case; otherwise it stays empty. When no
	 * network is connected, the activity finishes and shows an error toast instead.
	 */
	public void Grid_rpt_idle(String vname, String dfrom, String dto,
			int adfk, int idfm, int idto, int ignch) {

		Log.v("Main", "Vname is--------idle grid--------------------------"
				+ vname);

		String ind = "";
		if (vname.equalsIgnoreCase("All")) {

			ind = "0";

		}

		// Values are concatenated as given, so vname must already have spaces encoded, as getVeh
		// does by turning "A B" into "A%20B".
		String path = "http://reports.example:8080/restapi/rpt_ideal.action?vname="
				+ vname
				+ "&dfrom="
				+ dfrom
				+ "&dto="
				+ dto
				+ "&rinterval="
				+ idfm
				+ "&rvalue="
				+ idto
				+ "&Igin="
				+ ignch
				+ "&rptyp=Individual&afk=" + adfk + "&ind=" + ind;

		Log.v("Main", "path for grid rpt idle-- " + path);
		try {
			if (isConnectingToInternet()) {

				jsonobject = webs.requestWebService(path);
			} else {
				finish();
				Toast.makeText(getApplicationContext(),
						"Internet Connection Error!", 8).show();
			}
		} catch (Exception e) {
			Log.v("Main", "Grid funooo error---" + e);
			e.printStackTrace();

		}

	}

	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void stoppd() {
			progressDialog.dismiss();
		}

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
			// Trims the selected vehicle and replaces each space with %20, so "TN 01" becomes
			// "TN%2001" for use in a URL.
			return Idlerpt.spinner2.getSelectedItem().toString().trim()
					.replaceAll(" ", "%20");
		}

		@JavascriptInterface
		public String getind() {
			// Reset on each call so the result reflects only the current selection: "" for All,
			// and "indv" for a single vehicle.
			indv = "indv";
			if (Idlerpt.spinner2.getSelectedItem().toString().trim()
					.replaceAll(" ", "%20").equalsIgnoreCase("All")) {

				indv = "";
			}
			return indv;
		}

		@JavascriptInterface
		public String getdf() {
			// Joins the from-date and from-time button labels with one space; getdt does the same
			// for the end of the range.
			return Idlerpt.btnChangeDate.getText().toString().trim() + " "
					+ Idlerpt.btnChangeTime.getText().toString().trim();
		}

		@JavascriptInterface
		public String getdt() {
			return Idlerpt.btnChangeDate1.getText().toString().trim() + " "
					+ Idlerpt.btnChangeTime1.getText().toString().trim();
		}

		@JavascriptInterface
		public String getint() {
			return Idlerpt.et_rpt_idle_from.getText().toString().trim();
		}

		@JavascriptInterface
		public String getval() {
			return Idlerpt.et_rpt_idle_to.getText().toString().trim();
		}

		@JavascriptInterface
		public String getign() {
			return String.valueOf(ign_id);
		}

		/**
		 * Replaces jsonobject with the page's report JSON; if parsing fails, the previous value is
		 * kept.
		 */
		@JavascriptInterface
		public void setval(String jsonobject1)
		{
			try {
				jsonobject = new JSONObject(jsonobject1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.err.println("++++0" + jsonobject1);
		}

		@JavascriptInterface
		public void pdf_alert() {
			createPDF(Idlerpt.spinner2.getSelectedItem().toString().trim(),
					Idlerpt.btnChangeDate.getText().toString().trim() + " "
							+ Idlerpt.btnChangeTime.getText().toString()
									.trim(),
					Idlerpt.btnChangeDate1.getText().toString().trim() + " "
							+ Idlerpt.btnChangeTime1.getText().toString()
									.trim(), "Idle Report", false);
		}

		@JavascriptInterface
		public void pdf_alert_em() {
			createPDF(Idlerpt.spinner2.getSelectedItem().toString().trim(),
					Idlerpt.btnChangeDate.getText().toString().trim() + " "
							+ Idlerpt.btnChangeTime.getText().toString()
									.trim(),
					Idlerpt.btnChangeDate1.getText().toString().trim() + " "
							+ Idlerpt.btnChangeTime1.getText().toString()
									.trim(), "Idle Report", true);
		}

		/**
		 * Opens map_alert for one report row, passing lat, lon and st; the remaining extras
		 * map_alert reads are sent as empty strings.
		 */
		@JavascriptInterface
		public void moveToNextScreen(String lat, String lon, String st) {

			Intent intent = new Intent(Grid_idle_rpt.this, map_alert.class);
			intent.putExtra("lat", String.valueOf(lat));
			intent.putExtra("lon", String.valueOf(lon));
			System.out.println("v.getid is:- " + lat + lon + st);
			intent.putExtra("st", st);
			intent.putExtra("vname", "");
			intent.putExtra("d&t", "");
			intent.putExtra("ign", "");
			intent.putExtra("sp", "");
			intent.putExtra("odo", "");
			intent.putExtra("bty", "");
			intent.putExtra("fuel", "");
			intent.putExtra("ac", "");
			intent.putExtra("add", "");
			intent.putExtra("sp_fk", "");
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			intent.putExtra("st", st);
			startActivity(intent);

		}

	}

	/**
	 * Writes a landscape A4 PDF with 50-point margins. emailatt_path also acts as the success
	 * flag: it holds the file name once built and is cleared to "" by either exception handler.
	 * The finally block closes the document, reports the outcome, and dismisses the dialog.
	 */
	private void createPDF(String vname, String dfrom, String dto,
			String pdfname, boolean mail) {

		doc = new Document(PageSize.A4.rotate(), 50, 50, 50, 50);

		String emailatt_path = "";
		try {

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("  Progress ...");
			progressDialog.show();
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + getString(R.string.app_save);
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
				Toast.makeText(getApplicationContext(), "Directory Created", Toast.LENGTH_LONG)
						.show();
			}
			// The name is pdfname followed by a 14-digit yyyyMMddHHmmss stamp from Filename_dt, so
			// files from different seconds do not collide.
			emailatt_path = pdfname + Filename_dt() + ".pdf";

			Log.v("Main", "PDF Path: file://" + path + " /" + emailatt_path);

			File file = new File(dir, emailatt_path);
			FileOutputStream fOut = new FileOutputStream(file);

			PdfWriter.getInstance(doc, fOut);

			// addText opens the document and fills it; any failure while reading the JSON reaches
			// this method as a DocumentException.
			addText(pdfname + " From : " + dfrom + "  To : " + dto, vname);

		} catch (DocumentException de) {
			Log.e("PDFCreator", "DocumentException:" + de);
			emailatt_path = "";
		} catch (IOException e) {
			Log.e("PDFCreator", "ioException:" + e);
			emailatt_path = "";
		}

		finally {
			doc.close();
			// Both failure paths assign the literal "", so this reference comparison matches them;
			// a built name is a new string and never equals it.
			if (emailatt_path == "") {
				Toast.makeText(getApplicationContext(), "Pdf not created!",
						Toast.LENGTH_LONG).show();
			} else if (!mail) {
				Toast.makeText(
						getApplicationContext(),
						"Pdf Created Successfully stored in sdcard/"
								+ getString(R.string.app_save) + "/" + emailatt_path, 30)
						.show();

			} else {
				if (emailatt_path != "") {
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);

					emailIntent.setType("application/pdf");

					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							pdfname + " From : " + dfrom + "  To : " + dto
									+ " For " + vname);

					// The attachment points to the same folder and file name that were written
					// above.
					emailIntent
							.putExtra(Intent.EXTRA_STREAM, Uri
									.fromFile(new File(Environment.getExternalStorageDirectory(),
											getString(R.string.app_save) + "/"
											+ emailatt_path)));
					startActivity(Intent.createChooser(emailIntent,
							"Send mail..."));
				}
			}

			progressDialog.dismiss();

		}

	}

	/**
	 * Adds a centred title and vehicle line, then one 14-column table row per entry in
	 * jsonobject's "vchlst1". setHeaderRows(1) repeats the header on each page, and the 'T'
	 * between the date and time parts of the start and end values becomes a space.
	 */
	private void addText(String title, String vname)
			throws DocumentException, IOException {

		Font fontH = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD);

		this.doc.open();

		// Fourteen relative widths, one per column; setWidths needs exactly as many values as the
		// table has columns.
		float[] columnWidths = { 10f, 18f, 18f, 13f, 20f, 20f, 20f, 20f, 20f,
				20f, 25f, 25f, 25f, 25f };

		Paragraph p1 = new Paragraph(new Phrase(title, fontH));
		p1.setAlignment(Element.ALIGN_CENTER);
		doc.add(p1);

		Paragraph p2 = new Paragraph(new Phrase("Vehicle Name : " + vname
				+ "\n\n", fontH));
		p2.setAlignment(Element.ALIGN_CENTER);
		doc.add(p2);
		try {
			// A null jsonobject, a missing array or a missing key throws here. The catch turns it
			// into a DocumentException, so createPDF shows "Pdf not created!".
			JSONArray jarray = jsonobject.getJSONArray("vchlst1");

			int rowCount = jarray.length();

			PdfPTable table = new PdfPTable(14);

			table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

			table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.setWidthPercentage(100f);

			table.addCell(new Phrase(new Chunk("No", fontH)));
			table.addCell(new Phrase(new Chunk("Vehicle Name", fontH)));
			table.addCell(new Phrase(new Chunk("Road", fontH)));
			table.addCell(new Phrase(new Chunk("Locality", fontH)));
			table.addCell(new Phrase(new Chunk("Town", fontH)));
			table.addCell(new Phrase(new Chunk("District", fontH)));
			table.addCell(new Phrase(new Chunk("State", fontH)));
			table.addCell(new Phrase(new Chunk("Highway", fontH)));
			table.addCell(new Phrase(new Chunk("Start Time", fontH)));
			table.addCell(new Phrase(new Chunk("End Time", fontH)));
			table.addCell(new Phrase(new Chunk("Idle(Mins)", fontH)));
			table.addCell(new Phrase(new Chunk("Lat", fontH)));
			table.addCell(new Phrase(new Chunk("Lon", fontH)));
			table.addCell(new Phrase(new Chunk("Nearest User PlaceMark", fontH)));
			table.setHeaderRows(1);
			for (int i = 0; i < (rowCount); i++) {
				JSONObject jb = (JSONObject) jarray.get(i);
				table.addCell(new Phrase(new Chunk(String.valueOf(i + 1))));
				table.addCell(new Phrase(new Chunk(jb
						.getString("vehicle_Name"))));
				table.addCell(new Phrase(new Chunk(jb.getString("road"))));
				table.addCell(new Phrase(new Chunk(jb.getString("locality"))));
				table.addCell(new Phrase(new Chunk(jb.getString("town"))));
				table.addCell(new Phrase(new Chunk(jb.getString("district"))));
				table.addCell(new Phrase(new Chunk(jb.getString("state"))));
				table.addCell(new Phrase(new Chunk(jb.getString("highway"))));
				table.addCell(new Phrase(new Chunk(jb.getString("idle_Started")
						.replace('T', ' '))));
				table.addCell(new Phrase(new Chunk(jb.getString("idle_End")
						.replace('T', ' '))));
				table.addCell(new Phrase(new Chunk(jb.getString("idle_Time"))));
				table.addCell(new Phrase(new Chunk(jb.getString("latitude"))));
				table.addCell(new Phrase(new Chunk(jb.getString("longitude"))));
				table.addCell(new Phrase(new Chunk(jb.getString("nupm"))));
			}

			table.setWidths(columnWidths);

			doc.add(table);

		} catch (Exception ec) {
			Log.v("PDF", "IdleException---" + ec.toString());
			throw new DocumentException(ec.toString());
		}

	}

	/**
	 * Builds a yyyyMMddHHmmss stamp; Calendar.MONTH counts from 0, hence the +1, so the seventh
	 * month is written as "07".
	 */
	public String Filename_dt() {

		Calendar c = Calendar.getInstance();

		String filenam_ = c.get(Calendar.YEAR) + pad(c.get(Calendar.MONTH) + 1)
				+ pad(c.get(Calendar.DAY_OF_MONTH))
				+ pad(c.get(Calendar.HOUR_OF_DAY))
				+ pad(c.get(Calendar.MINUTE)) + pad(c.get(Calendar.SECOND));
		Log.v("Main", "Date FileName:" + filenam_);
		return filenam_;
	}

	/**
	 * Left-pads one-digit values with a zero, so 5 becomes "05" while 12 stays "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**Check For Connectivity **/

	public boolean isConnectingToInternet() {
		// Returns true as soon as any network reports the CONNECTED state, and false if the
		// service or its list is null or none is connected.
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
		}
		return false;
	}

}
