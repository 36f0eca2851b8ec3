/*
 * Shows a route summary report in a WebView that loads a local HTML page and talks to it through a
 * JavaScript bridge registered as "Android". The page pulls the session key, the vehicle choice
 * and the from/to date-times through the bridge, which reads them from static widgets on
 * Summaryrpt, and pushes the report JSON back through setval. That stored JSON feeds both PDF
 * export, which writes a landscape A4 file to external storage and can hand it to a share chooser,
 * and the route replay launch. A progress dialog opened in onCreate stays up until the page calls
 * stoppd.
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
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast")
public class Grid_summ_rpt extends Activity{
	/**
	 * WebView that hosts the summary page; the bridge methods also touch it, so it must be set
	 * before the page loads.
	 */
	WebView browser;

	/**
	 * iText document rebuilt on every export; createPDF creates it and addText opens and fills it.
	 */
	public Document doc;

	UserSessionManager session;

	ProgressDialog progressDialog;

	Handler handler;

	/**
	 * Fixed cell sizes in pixels (width, height) chosen by newgridrow through its dc argument.
	 */
	public TableRow.LayoutParams params=new TableRow.LayoutParams(100,90);
	public TableRow.LayoutParams params1=new TableRow.LayoutParams(700,90);
	public TableRow.LayoutParams params11=new TableRow.LayoutParams(700,60);
	public TableRow.LayoutParams params2=new TableRow.LayoutParams(40,90);
	/**
	 * Report JSON held for PDF export; it stays null until the page calls setval or Grid_rpt_summ
	 * succeeds, and addText then fails.
	 */
	private JSONObject jsonobject;
	String pathl="";
	/**
	 * Defaults to "0" but is replaced in onCreate with the logged-in user's key, which the page
	 * reads through get_fk.
	 */
	String pkid="0";
	/**
	 * Reused by getind, which resets it on each call so an earlier "All" choice does not stick.
	 */
	String indv="indv";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid_summ_rpt);
		this.setTitle("Route Summary");
		session = new UserSessionManager(getApplicationContext());
		// Reads the key before the page loads, so get_fk never returns a stale value.
		pkid=session.getUserDetails().get(UserSessionManager.KEY_PKID);

		handler=new Handler();
		browser=(WebView) findViewById(R.id.webkit_sum);
		browser.getSettings().setJavaScriptEnabled(true);
		// The bridge must be attached before loadUrl so the page script can find window.Android
		// when it first runs.
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		browser.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		} 
		browser.loadUrl("file:///android_asset/sum.html");
		browser.getSettings().setBuiltInZoomControls(true);
		// Shows the progress dialog that the page later dismisses through stoppd.
		startTimeConsumingTask();
	}

	/**
	 * Methods the page calls by name on window.Android; each reads shared activity state or the
	 * static Summaryrpt widgets.
	 */
	public class WebAppInterface {
		Context mContext;
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void stoppd() {
			// Closes the dialog from startTimeConsumingTask or createPDF, whichever assigned
			// progressDialog last.
			progressDialog.dismiss();
			browser.getSettings().setBuiltInZoomControls(true);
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
			// Encodes spaces for use in a URL, for example "Truck 12" becomes "Truck%2012".
			return  Summaryrpt.spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20");

		}
		@JavascriptInterface
		public String getind() {
			indv="indv";
			// Gives an empty flag when every vehicle is chosen and "indv" for a single vehicle, so
			// the page can pick its query mode.
			if(Summaryrpt.spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20").equalsIgnoreCase("All"))
			{indv="";}
			return  indv;
		}

		@JavascriptInterface
		public String getdf() {
			// Joins the from-date and from-time text with an encoded space, ready to drop into a
			// query string.
			return Summaryrpt.btnChangeDate.getText().toString().trim()+"%20"+Summaryrpt.btnChangeTime.getText().toString().trim();
		}
		@JavascriptInterface
		public String getdt() {
			return Summaryrpt.btnChangeDate1.getText().toString().trim()+"%20"+Summaryrpt.btnChangeTime1.getText().toString().trim();
		}
		@JavascriptInterface
		public void setval(String jsonobject1) {
			try {
				// On bad JSON the previous jsonobject is kept and only the stack trace is printed.
				jsonobject=new JSONObject(jsonobject1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.err.println("++++0"+jsonobject1);
		}
		@JavascriptInterface
		public void pdf_alert() {
			// Same arguments as pdf_alert_em except mail is false, so the PDF is saved and a toast
			// reports its location.
			createPDF(Summaryrpt.spinner2.getSelectedItem().toString().trim(),Summaryrpt.btnChangeDate.getText().toString().trim()+" "+Summaryrpt.btnChangeTime.getText().toString().trim(),
					Summaryrpt.btnChangeDate1.getText().toString().trim()+" "+Summaryrpt.btnChangeTime1.getText().toString().trim(), "Summary Report", false);
		}
		@JavascriptInterface
		public void pdf_alert_em() {
			createPDF(Summaryrpt.spinner2.getSelectedItem().toString().trim(),Summaryrpt.btnChangeDate.getText().toString().trim()+" "+Summaryrpt.btnChangeTime.getText().toString().trim(),
					Summaryrpt.btnChangeDate1.getText().toString().trim()+" "+Summaryrpt.btnChangeTime1.getText().toString().trim(), "Summary Report", true);
		}
		@JavascriptInterface
		public void sum_rpl(String df,String dt,String vn) {
			try {
				Log.v("Main","show clicked");

				Intent intent=new Intent(Grid_summ_rpt.this,maprouteplay.class);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yyyy HH:mm");
				Date fromDate = formatter.parse(df);
				// Rewrites the time as MM/dd/yyyy HH:mm, dropping seconds, and spaces then become
				// %20 before being passed as extras.
				String formattedDate = formatter1.format(fromDate);
				Date toDate = formatter.parse(dt);
				String formattedDate1 = formatter1.format(toDate);
				intent.putExtra("dfrom", formattedDate .toString().replaceAll(" ", "%20"));
				intent.putExtra("dto", formattedDate1 .toString().replaceAll(" ", "%20"));
				intent.putExtra("vname", vn.replaceAll(" ", "%20"));
				System.err.println("++"+df+"++"+dt+"++"+vn);
				startActivity(intent);
			}catch (Exception e) {
				e.printStackTrace();

			}
		}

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
		final MenuItem myItem = menu.findItem(R.id.show_menu_log);
		// A stored name such as "abc#12" shows only "abc", the part before the first "#".
		if(user.get("name").contains("#"))
			myItem.setTitle(user.get("name").split("#")[0]);
		else
			myItem.setTitle(user.get("name"));
		return true;
	}
	/**
	 * Shows the dialog immediately; the thread only sleeps one second and posts an empty runnable,
	 * so dismissal is left to stoppd.
	 */
	private void startTimeConsumingTask() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(" Progress ...");
		progressDialog.show();
		try{
			Thread t1 = new Thread() { 
				@Override
				public void run() {
					try { 
						sleep(1000); 
					} catch (Exception ec) {
						Log.v("Main","Idle Grid json request error---"+ec);
					}
					handler.post(new Runnable() { 
						public void run() {
						}
					}); 
				} 
			}; 
			t1.start(); 
		} catch(Exception e) {
			Log.v("Main","Grid funee error---" + e);
			progressDialog.dismiss();
		}
	}
	/**
	 * Adds one centred white text cell to the row: dc 1 gives a 700-wide cell, dc 2 a 40-wide
	 * cell, anything else 100 wide.
	 */
	public void newgridrow(TableRow tr,String text,int dc) {
	TextView tv_vn = new TextView(this);
		tv_vn.setBackgroundColor(Color.WHITE);
		tv_vn.setTypeface(Typeface.SANS_SERIF);
		if(dc==1){ tv_vn.setLayoutParams(params1);} 
		else if(dc==2){ tv_vn.setLayoutParams(params2);} 
		else {tv_vn.setLayoutParams(params);}
		// The trailing blank lines pad the text vertically inside the fixed 90-pixel cell height.
		tv_vn.setText(text+"\n\n\n\n\n");
		tv_vn.setGravity(Gravity.CENTER);
		tv_vn.setInputType(InputType.TYPE_CLASS_TEXT	| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		tv_vn.setGravity(Gravity.CENTER);
		tr.addView(tv_vn);
	}


	/**
	 * Fetches the summary JSON synchronously and stores it in jsonobject; the caller must not be
	 * on a thread that cannot block.
	 */
	public void Grid_rpt_summ(String vname,String dfrom,String dto, int adfk) {


		Log.v("Main","Vname is--------sum grid--------------------------"+vname);
		// ind is "0" only for "All"; any single vehicle sends it empty.
		String ind="";if(vname.equalsIgnoreCase("All")){ind="0";}
		String path="http://api.example:8080/restapi/rpt_route_sum.action?vname="+vname+"&dfrom="+dfrom+"&dto="+dto+"&aufk="+adfk+"&ind="+ind;
		Log.v("Main","path for grid rpt summ-- "+path);

		try {
			if(isConnectingToInternet()){
				jsonobject=webs.requestWebService(path);}
			else{finish();
			Toast.makeText(getApplicationContext(), "Internet Connection Error!",8).show();}
		} catch (Exception e) {
			Log.v("Main","Grid fun error---" + e);
			e.printStackTrace();
		}




	}
	/**
	 * Builds the PDF, then either shares it (mail true) or reports where it was saved; an empty
	 * emailatt_path marks failure.
	 */
	private void createPDF(String vname,String dfrom,String dto,String pdfname,boolean mail) {
		doc = new Document(PageSize.A4.rotate(), 50, 50, 50, 50);
		String emailatt_path="";
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("  Progress ...");
			progressDialog.show();
			// Output folder sits under external storage, named by the app_save string resource,
			// and is created on first use.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/" + getString(R.string.app_save);
			File dir = new File(path);
			if(!dir.exists())
			{dir.mkdirs();Toast.makeText(getApplicationContext(), "Directory Created", Toast.LENGTH_LONG).show();}
			// The name is the title plus a per-second timestamp, so two exports in the same second
			// write to the same file.
			emailatt_path=pdfname+Filename_dt()+".pdf";
			Log.v("Main","PDF Path: file://" + path +" /"+emailatt_path);
			File file = new File(dir, emailatt_path);
			FileOutputStream fOut = new FileOutputStream(file);

			// Binding the writer must happen before addText opens the document, or nothing reaches
			// the file.
			PdfWriter.getInstance(doc, fOut);
			addText(pdfname+" From : "+dfrom+"  To : "+dto,vname);	          

		} catch (DocumentException de) {
			Log.e("PDFCreator", "DocumentException:" + de);
			emailatt_path="";
		} catch (IOException e) {
			Log.e("PDFCreator", "ioException:" + e);
			emailatt_path="";
		}
		finally{
			// Runs on success and failure alike so the stream is flushed and the dialog dismissed
			// in every case.
			doc.close();
			if(emailatt_path==""){Toast.makeText(getApplicationContext(), "Pdf not created!", Toast.LENGTH_LONG).show();}
			else if(mail){
				if(emailatt_path!=""){
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("application/pdf");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, pdfname+" From : "+dfrom+"  To : "+dto+" For "+vname);
					// Rebuilds the same path used for writing so the share intent points at the
					// file just created.
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), getString(R.string.app_save)+"/"+emailatt_path)));
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));}}
			else{ Toast.makeText(getApplicationContext(), "Pdf Created Successfully stored in sdcard/"+getString(R.string.app_save)+"/"+emailatt_path,30).show();}
			progressDialog.dismiss();
		}
	}
	/**
	 * Opens the document and writes the title, vehicle line, a one-cell totals table and a
	 * nine-column trip table from jsonobject.
	 */
	private void addText(String title,String vname)throws DocumentException,
	IOException {
		Font fontH = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD);
		doc.open();
		// Relative widths for the nine trip columns in header order, so the two address columns
		// get the most room.
		float[] columnWidths = {10, 18, 40,18, 40,12,12,10,10};
		Paragraph p1 = new Paragraph(new Phrase(title, fontH));
		p1.setAlignment(Paragraph.ALIGN_CENTER);
		doc.add(p1);
		Paragraph p2 = new Paragraph(new Phrase("Vehicle Name : "+vname +"\n\n",fontH));
		p2.setAlignment(Paragraph.ALIGN_CENTER);
		doc.add(p2);
		try {

			PdfPTable totalsTable = new PdfPTable(1);
			// vchlst1 holds one object per trip; a missing key or a null jsonobject throws and is
			// rethrown below.
			JSONArray jarray=jsonobject.getJSONArray("vchlst1");
			int rowCount=jarray.length();
			totalsTable.setWidthPercentage(100);
			PdfPCell totalsCell = new PdfPCell(new Phrase(new Chunk("Total Distance Traveled          : "
					+ jsonobject.getString("dist") +" Kms  \n\n"
					+ "Total Idle Time                         : "
					+ jsonobject.getString("idl") +" Minutes\n\n"
					+ "Total Running Time                : "
					+ jsonobject.getString("run") + " Minutes\n\n"
					+ "Total Idle with ING ON Time  : "
					+ jsonobject.getString("idli") + " Minutes\n\n"
					+ "Total AC With Running Time: "
					+ jsonobject.getString("acr") + " Minutes\n\n"
					+ "Total AC with ING ON Time  : "
					+ jsonobject.getString("aci") + " Minutes\n\n"
					+"Starting Odometer :"+jsonobject.getString("sodo")+"Kms\n\n"
					+"Ending Odometer:"+jsonobject.getString("eodo")+" Kms\n\n",fontH)));
			totalsTable.addCell(totalsCell);
			doc.add(totalsTable);

			PdfPTable table = new PdfPTable(9);

			table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
			table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE	);

			table.setWidthPercentage(100);
			table.addCell(new Phrase(new Chunk("No",fontH)));
			table.addCell(new Phrase(new Chunk("Vehicle Name",fontH)));
			table.addCell(new Phrase(new Chunk("Start Time",fontH)));
			table.addCell(new Phrase(new Chunk("Starting Address",fontH)));
			table.addCell(new Phrase(new Chunk("End Time",fontH)));
			table.addCell(new Phrase(new Chunk("Ending Address",fontH)));
			table.addCell(new Phrase(new Chunk("Running",fontH)));
			table.addCell(new Phrase(new Chunk("Idle",fontH)));
			table.addCell(new Phrase(new Chunk("AC",fontH)));
			// Marks the first row as header so it repeats on every page of a long table.
			table.setHeaderRows(1);
			for (int i = 0;i < rowCount; i++) {
				JSONObject jb = (JSONObject) jarray.get(i);
				table.addCell(new Phrase(new Chunk(String.valueOf(i+1))));
				table.addCell(new Phrase(new Chunk(jb.getString("vehicle_Name"))));
				// Replaces the ISO 'T' separator with a space for readability.
				table.addCell(new Phrase(new Chunk(jb.getString("start_Time").replace('T', ' '))));
				table.addCell(new Phrase(new Chunk(jb.getString("start_Address"))));
				table.addCell(new Phrase(new Chunk(jb.getString("end_Time").replace('T', ' '))));
				table.addCell(new Phrase(new Chunk(jb.getString("end_Address"))));
				table.addCell(new Phrase(new Chunk(jb.getString("ignition"))));
				table.addCell(new Phrase(new Chunk(jb.getString("idle"))));
				table.addCell(new Phrase(new Chunk(jb.getString("ac"))));
			}
			table.setWidths(columnWidths);
			doc.add(table);
		} catch (Exception ec) {
			Log.v("PDF", "SummaryException---" + ec.toString());
			// Any failure, JSON or null included, becomes a DocumentException so createPDF records
			// the export as failed.
			throw new DocumentException(ec.toString());
		}
	}

	/**
	 * Produces a 14-digit stamp: four-digit year, then month, day, hour, minute and second each
	 * padded to two digits.
	 */
	public String Filename_dt(){String filenam_="";
	// Calendar months start at 0, hence the +1 so January prints as "01".
	Calendar c = Calendar.getInstance();filenam_=""+c.get(Calendar.YEAR)+pad(c.get(Calendar.MONTH)+1)+pad(c.get(Calendar.DAY_OF_MONTH))+
	pad(c.get(Calendar.HOUR_OF_DAY))+pad(c.get(Calendar.MINUTE))+pad(c.get(Calendar.SECOND));
	Log.v("Main","Date FileName:"+filenam_); return filenam_;}
	/**
	 * Left-pads single digits, so 7 becomes "07" while 12 stays "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	/**
	 * Returns true as soon as any network reports CONNECTED; no network or a null service gives
	 * false.
	 */
	public boolean isConnectingToInternet(){
		ConnectivityManager connectivity = 
				(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (connectivity != null) 
		{NetworkInfo[] info = connectivity.getAllNetworkInfo(); 
		if (info != null) 
			for (int i = 0; i < info.length; i++) 
				if (info[i].getState() == NetworkInfo.State.CONNECTED)
				{
					return true;
				}
		} 
		return false; 
	}}
