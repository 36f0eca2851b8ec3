/*
 * Hosts a WebView that loads a bundled overspeed report page and exposes a JavaScript bridge named
 * "Android" to it. Through the bridge the page reads the user's key, the selected vehicle, the
 * date range and the interval from static widgets on Overspeedrpt. The page also hands back the
 * report JSON, dismisses the progress dialog, opens the map screen and asks for a PDF. The JSON
 * kept in the shared jsonobject field, set by setval or Grid_rpt_ovsped, is what addText turns
 * into an iText table, so a PDF request needs report data stored first. createPDF writes the file
 * under the app_save folder on external storage, then either shows its path or opens a share
 * chooser.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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

public class Grid_Ospeed extends Activity {
	
	/**
	 * Supplies the PKID sent to the page and the display name shown in the options menu.
	 */
	UserSessionManager session;
	
	WebView browser;
	
	/**
	 * Shared dialog: startTimeConsumingTask shows one for the page to dismiss through stoppd, and
	 * createPDF replaces it with its own, which it dismisses in its finally block.
	 */
	ProgressDialog progressDialog;
	Handler handler;
	/**
	 * Report data read by addText; while it is still null, addText fails and the PDF is reported
	 * as not created.
	 */
	private JSONObject jsonobject;
	
	/**
	 * Width and height pairs picked by newgridrow through its dc argument.
	 */
	public TableRow.LayoutParams params = new TableRow.LayoutParams(100, 90);
	public TableRow.LayoutParams params1 = new TableRow.LayoutParams(700, 90);
	public TableRow.LayoutParams params11 = new TableRow.LayoutParams(700, 60);
	public TableRow.LayoutParams params2 = new TableRow.LayoutParams(40, 90);
	
	/**
	 * Recreated by each createPDF call and filled by addText.
	 */
	public Document doc;
	String pathl = "";
	
	String pkid= "0";
	String indv = "indv";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid__ospeed);
		setTitle("Speed");
		
		session = new UserSessionManager(getApplicationContext());
		// Replaces the "0" default with the logged-in user's key before the page can ask for it
		// through get_fk.
		pkid = session.getUserDetails().get(UserSessionManager.KEY_PKID);

		handler = new Handler();

		// load webview		
		browser = (WebView) findViewById(R.id.webkit_o_sp);
		browser.getSettings().setJavaScriptEnabled(true);
		// Registered before loadUrl so the page's scripts can reach the bridge as window.Android
		// on this load.
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}

		browser.loadUrl("file:///android_asset/overspeed.html");
		browser.getSettings().setBuiltInZoomControls(true);

		// Leaves a progress dialog on screen until the page calls stoppd.
		startTimeConsumingTask();
	}

	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void stoppd() {
			// Dismisses whichever dialog progressDialog holds at the moment, which may be one
			// opened by createPDF.
			progressDialog.dismiss();
			
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public String get_fk(){
			return pkid;
		}

		@JavascriptInterface
		public String getVeh() {
			// Spaces become %20 so the page can put the name straight into a URL, e.g. "AB 12"
			// becomes "AB%2012".
			String vname=Overspeedrpt.spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20");
			return vname;
		}
		
		@JavascriptInterface
		public String getind() {
			// Reset on each call, so it returns "" when "All" is selected and "indv" for a single
			// vehicle.
			indv = "indv";
			
			String vname=Overspeedrpt.spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20");
			if (vname.equalsIgnoreCase("All")) {
				indv = "";
			}
			return indv;
		}
		
		@JavascriptInterface
		public String getdf() {
			// Joins the date and time button labels with %20, giving "date%20time" ready for a
			// query string.
			String fdate = Overspeedrpt.btnChangeDate.getText().toString().trim()+"%20"+Overspeedrpt.btnChangeTime.getText().toString().trim();
			return fdate;
		}
		
		@JavascriptInterface
		public String getdt() {
			String tdate=Overspeedrpt.btnChangeDate1.getText().toString().trim() + "%20" + Overspeedrpt.btnChangeTime1.getText().toString().trim();
			
			return tdate;
		}

		// keeps the report data passed from the page
		@JavascriptInterface
		public void setval(String jsonobjects) {			
			
		    try {
				// If parsing fails, the previous report data stays in place and only the stack
				// trace is printed.
				jsonobject = new JSONObject(jsonobjects);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.err.println("++++0" + jsonobjects);

		}

		@JavascriptInterface
		public void pdf_alert() {

			// Passes unencoded text with plain spaces; false means the result is only announced
			// with a toast.
			createPDF(Overspeedrpt.spinner2.getSelectedItem().toString().trim(), 
					(Overspeedrpt.btnChangeDate.getText().toString().trim()+" "+Overspeedrpt.btnChangeTime.getText().toString().trim()),
					(Overspeedrpt.btnChangeDate1.getText().toString().trim()+" "+Overspeedrpt.btnChangeTime1.getText().toString().trim()),
					"Over Speed Report",false);
	
		}
		
		@JavascriptInterface
		public void pdf_alert_em() {

			// Same as pdf_alert, but true makes createPDF open a share chooser with the file
			// attached.
			createPDF(Overspeedrpt.spinner2.getSelectedItem().toString().trim(), 
					(Overspeedrpt.btnChangeDate.getText().toString().trim()+" "+Overspeedrpt.btnChangeTime.getText().toString().trim()),
					(Overspeedrpt.btnChangeDate1.getText().toString().trim()+" "+Overspeedrpt.btnChangeTime1.getText().toString().trim()),
					"Over Speed Report",true);
			
		}

		
		@JavascriptInterface
		public String getinter() {
			return Overspeedrpt.et_rpt_ospd.getText().toString().trim();

		}
		
		@JavascriptInterface
		public void moveToNextScreen(String lat, String lon, String st){
			// Only position and status carry data; the other extras are blank, and the second puts
			// of lat, lon and st write the same values again.
			Intent i = new Intent(Grid_Ospeed.this, map_alert.class);
			 i.putExtra("lat", String.valueOf(lat));
			 i.putExtra("lon", String.valueOf(lon));
			System.out.println("v.getid is:- "+lat +lon+st);
			i.putExtra("st", st);
			i.putExtra("vname", "");
			i.putExtra("d&t", "");
			i.putExtra("ign", "");
			i.putExtra("sp", "");
			i.putExtra("odo", "");
			i.putExtra("bty", "");
			i.putExtra("fuel", "");
			i.putExtra("ac", "");
			i.putExtra("add", "");
			i.putExtra("sp_fk","");	
			i.putExtra("lat", lat);
			i.putExtra("lon", lon);
			i.putExtra("st", st);
			startActivity(i);
		}
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu_main_all, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		HashMap<String, String> user=session.getUserDetails();			
		
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		
		// A name holding "#" is shown only up to the first "#", so "abc#12" appears as "abc".
		if(user.get("name").contains("#"))
		{
			myItem.setTitle(user.get("name").split("#")[0]);
		}
		else
		{
			myItem.setTitle(user.get("name"));
		}
		
		
		 	    
	    return true;
	}
	
	/**
	 * Shows the dialog, then a background thread waits one second, logs the time between two
	 * back-to-back clock reads, and posts an empty task to the UI thread; closing the dialog is
	 * left to the page.
	 */
	private void startTimeConsumingTask() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(" Progress ...");
		progressDialog.show();
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);

					long lStartTime = System.nanoTime();
					long lEndTime = System.nanoTime();
					long difference = lEndTime - lStartTime;
					Log.v("Main", "Miliseconds---" + difference / 1000000);
				} catch (Exception ec) {

					Log.v("Main", "speed Grid json request error---" + ec);
				}

				handler.post(new Runnable() {
					public void run() {
					}
				});

			}
		};

		thread.start();
	}

	/**
	 * Adds one white, centred TextView to the row; dc 1 selects the 700-wide params, dc 2 the
	 * 40-wide params, anything else the 100-wide params.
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

		// Trailing newlines pad each cell vertically.
		tv_vn.setText(text + "\n\n\n\n\n");
		tv_vn.setGravity(Gravity.CENTER);
		tv_vn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		tv_vn.setGravity(Gravity.CENTER);
		tr.addView(tv_vn);
	}

	
	public void Grid_rpt_ovsped(String vname, String dfrom, String dto,int adfk,int ovsp) {

		Log.v("Main", "Vname is--------sum grid--------------------------" + vname);
		String ind = "";
		// ind is "0" for "All" and empty otherwise, the opposite sense to the "indv" flag returned
		// by getind.
		if (vname.equalsIgnoreCase("All")) {
			ind = "0";
		}
		String path = "http://t.fleetserver.example:8080/restapi/rpt_overspeed.action?vname=" + vname + "&dfrom=" + dfrom + "&dto=" + dto + "&rinterval=" + ovsp + "&afk=" + adfk + "&ind=" + ind;

		Log.v("Main", "path for grid rpt summ-- " + path);
		try {
			
			if (isConnectingToInternet()) {
				// Runs on the calling thread, and its result replaces any report data set earlier
				// by setval.
				jsonobject = webs.requestWebService(path);
			} else {
				// Without a connection the activity closes and a toast reports the error.
				this.finish();
				Toast.makeText(getApplicationContext(),
						"Internet Connection Error!", 8).show();
			}

		} catch (Exception e) {
			Log.v("Main", "Grid fun error---" + e);
			e.printStackTrace();
		}
		
	}

	
	/*
	 * @param vname String: Vehicle Name
	 * @param dfrom  String: Date Range From
	 * @param dto 
	 * String: Date Range To 
	 * Fun: writes the report as an A4 landscape PDF with 50pt margins;
	 * with mail set, offers the file for sending.
	 */

	private void createPDF(String vname, String dfrom, String dto, String pdfname,boolean mail) {
         	
		// A4 page turned to landscape, with 50-point margins on every side.
		doc = new Document(PageSize.A4.rotate(), 50, 50,
				50, 50);
		String emailatt_path = "";
		try {
						
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("  Progress ...");
			progressDialog.show();

			String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/"
                            + getString(R.string.app_save);
            File dir = new File(path);
            if (!dir.exists()) {
            	dir.mkdirs();
                Toast.makeText(getApplicationContext(), "Directory Created",
                                Toast.LENGTH_LONG).show();
            }
           
            // The name is the report title followed by a yyyyMMddHHmmss stamp from Filename_dt, so
            // each run gets a new file.
            emailatt_path = pdfname+Filename_dt()+ ".pdf";
            Log.v("Main", "PDF Path: file://" + path + " /" + emailatt_path);
            
            File file = new File(dir, emailatt_path);
            FileOutputStream fOut = new FileOutputStream(file);
            PdfWriter.getInstance(doc, fOut);
           
			String dt_range_con = pdfname+" From : "+ dfrom+"  To : "+dto;
            // Opens the document and writes the titles and the table; any failure lands in the
            // catches below, which clear emailatt_path.
            addText(dt_range_con,vname);

		} catch (DocumentException de) {
			Log.e("PDFCreator", "DocumentException:" + de);
			emailatt_path = "";
		} catch (IOException e) {
			Log.e("PDFCreator", "ioException:" + e);
			emailatt_path = "";
		} finally {
			// Closing completes the PDF written to fOut and runs on both success and failure.
			doc.close();
			
			// An empty name marks failure, because both catch blocks clear it.
			if (emailatt_path == "") {
				Toast.makeText(getApplicationContext(), "Pdf not created!", Toast.LENGTH_LONG).show();
			}else if(mail==false){
				
				Toast.makeText(
						getApplicationContext(),
						"Pdf Created Successfully stored in sdcard/" + getString(R.string.app_save) + "/"
								+ emailatt_path, Toast.LENGTH_LONG * 30).show();
			}else{
				if (emailatt_path != "") {

					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					emailIntent.setType("application/pdf");
					emailIntent
							.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									pdfname+" From : "
											+ dfrom + "  To : " + dto
											+ " For "+ vname);

					// Rebuilds the attachment path from the storage root and app_save, which
					// points at the same file written above.
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
					Uri.fromFile(new File(Environment.getExternalStorageDirectory(), getString(R.string.app_save) + "/" + emailatt_path)));

					startActivity(Intent.createChooser(emailIntent, "Send mail..."));

				}
			}
			// Closes the dialog opened at the start of this method in every outcome.
			progressDialog.dismiss();
		}
	}

	private void addText(String title,String vname) throws DocumentException, IOException {
		
		Font fontH = new Font(Font.FontFamily.HELVETICA, 14,Font.BOLD);
		
		doc.open();
		
		// Relative widths for the ten columns, summing to 190, so "No" gets about 10/190, roughly
		// 5% of the page width.
		float[] columnWidths1 = { 10, 18, 12, 20, 20, 20, 20, 20, 25, 25 };
		
		/*
		 * Title lines: report name with date range, then vehicle name,
		 * both centered.
		 */
				Paragraph p1 = new Paragraph(new Phrase(title,fontH));
				p1.setAlignment(Element.ALIGN_CENTER);
				doc.add(p1);
					
				Paragraph p2 = new Paragraph(new Phrase("Vehicle Name : "+vname+"\n\n",fontH));
				p2.setAlignment(Element.ALIGN_CENTER);
				doc.add(p2);
		try {
			
			// Rows come from the "vchlst1" array; a missing key or a null jsonobject throws, and
			// the catch below rethrows that.
			JSONArray jarray = jsonobject.getJSONArray("vchlst1");
			int rowCount = jarray.length();
			// The column count must match the ten header cells and the ten cells added per entry,
			// or the rows shift.
			PdfPTable table = new PdfPTable(10);

			table.getDefaultCell().setHorizontalAlignment(
					Element.ALIGN_CENTER);
			table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.setWidthPercentage(100);
					table.addCell(new Phrase(new Chunk("No", fontH)));
					table.addCell(new Phrase(new Chunk("Vehicle Name", fontH)));
					table.addCell(new Phrase(new Chunk("Date Time", fontH)));
					table.addCell(new Phrase(new Chunk("Speed", fontH)));
					table.addCell(new Phrase(new Chunk("Road", fontH)));
					table.addCell(new Phrase(new Chunk("Locality", fontH)));
					table.addCell(new Phrase(new Chunk("Town", fontH)));
					table.addCell(new Phrase(new Chunk("District", fontH)));
					table.addCell(new Phrase(new Chunk("State", fontH)));
					table.addCell(new Phrase(new Chunk("Highway", fontH)));
					
			// header row repeats on every page
			table.setHeaderRows(1);
					
			/* One row of 10 cells per entry of the vchlst1 array. */			
			
			for (int i = 0; i < rowCount; i++) {
				
				JSONObject jb = (JSONObject) jarray.get(i);
						
											
				// Row numbers start at 1, not at the array index.
				table.addCell(new Phrase((new Chunk(String.valueOf(i+1)))));
				table.addCell(new Phrase((new Chunk(jb.getString("vehicle_name")))));
				// The 'T' between date and time in position_time is shown as a space.
				table.addCell(new Phrase((new Chunk(jb.getString("position_time").replace('T', ' ')))));
				table.addCell(new Phrase((new Chunk(jb.getString("speed")))));
				table.addCell(new Phrase((new Chunk(jb.getString("road")))));
				table.addCell(new Phrase((new Chunk(jb.getString("locality")))));				
				table.addCell(new Phrase((new Chunk(jb.getString("town")))));
				table.addCell(new Phrase((new Chunk(jb.getString("district")))));
				table.addCell(new Phrase((new Chunk(jb.getString("state")))));
				table.addCell(new Phrase((new Chunk(jb.getString("highway")))));
						
							
			}

			// Applied after the cells are added, which still works because widths take effect when
			// the table is added to the document.
			table.setWidths(columnWidths1);

			doc.add(table);
			
			
		}
		 catch (Exception ec) {
			Log.v("PDF", "OverspeedException---" + ec.toString());
			// Wrapped as DocumentException so createPDF's catch clears the file name and shows
			// "Pdf not created!".
			throw new DocumentException(ec.toString());
		}

	}
	
	
	/**
	 * Returns true as soon as any network reports CONNECTED, and false if the service or its
	 * network list is null.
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

	public String Filename_dt() {
		Calendar c = Calendar.getInstance();

		// Calendar.MONTH counts from 0, so 1 is added; month, day, hour, minute and second are
		// padded to two digits, and the year is not padded.
		String filenam_ = (c.get(Calendar.YEAR)) + pad((c.get(Calendar.MONTH)) + 1) + pad(c.get((Calendar.DATE)))
				+ pad(c.get(Calendar.HOUR_OF_DAY)) + pad(c.get(Calendar.MINUTE))
				+ pad(c.get(Calendar.SECOND));
		Log.v("Main", "Date FileName:" + filenam_);
		return filenam_;

	}

	private static String pad(int c) {
		// Adds a leading zero below 10, so 7 becomes "07" while 12 stays "12".
		return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}
}
