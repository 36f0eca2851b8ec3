/*
 * Shows vehicle alerts for the logged-in user, keyed by the user id read from the session. At
 * start-up a vehicle list is fetched into spinner2. Choosing a vehicle fetches a second list into
 * spinner1. Choosing from that list loads a local HTML page into the WebView, and the page calls
 * back through the "Android" bridge to fetch alert JSON, read the current selections, build a PDF
 * report (saved or handed to an email chooser) or open a map screen. The shared jsonobject holds
 * the latest alert data, written by Grid_rpt_alt or setval and read by grddlg and createPDF.
 */
package com.ant.roots.mini;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.os.StrictMode;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NewApi suppression covers calls such as setAllowUniversalAccessFromFileURLs, which run only
 * behind the SDK version checks in onCreate.
 */
@SuppressLint("NewApi")
public class GridAlert extends Activity {
	/**
	 * Holds the most recent alert response or page-supplied JSON. It stays null until Grid_rpt_alt
	 * succeeds or setval parses a value, and createPDF checks for that null.
	 */
	private JSONObject jsonobject;
	TableLayout table;
	public Document doc ;
	/**
	 * Static, so each new instance of this activity replaces the references. Both the listeners
	 * and the bridge methods read the current selections through them.
	 */
	public static Spinner spinner1,spinner2;
	/**
	 * Width and height in pixels for the message cell (params1) and the row-number cell (params2).
	 * Every row shares these objects, so changing one affects all cells built from it.
	 */
	public TableRow.LayoutParams params1 = new TableRow.LayoutParams(1000,90);
	public TableRow.LayoutParams params11 = new TableRow.LayoutParams(1000,60);
	public  TableRow.LayoutParams params2= new TableRow.LayoutParams(40,90);
	
	Dialog dialog;
	Handler handler;
	String pathl="";
	ProgressDialog progressDialog;
	
	String pkid="0";
	
	UserSessionManager session;
	String KEY_PKID="";

	WebView browser;
	
	/**
	 * Defaults to "back", so the back key behaves normally unless the launching intent supplies
	 * "frm".
	 */
	String frm= "back";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid_alert);

		// Allowing everything on the thread policy lets the blocking requestWebService calls in
		// the spinner loaders run on the UI thread, where onCreate and the listeners call them.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		setTitle("Alert");
		// Shown until the page finishes loading, which hides it through onPageFinished, or until
		// the page calls stoppd.
		progressDialog = new ProgressDialog(GridAlert.this);
		progressDialog.setMessage("Loading ....");
		progressDialog.show();
		
		browser = (WebView) findViewById(R.id.webkital);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		browser.getSettings().setJavaScriptEnabled(true);
		// Exposes the public @JavascriptInterface methods of WebAppInterface to page scripts under
		// the name "Android".
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		browser.getSettings().setSupportZoom(true);
		browser.getSettings().setBuiltInZoomControls(true);
		
		

		session= new UserSessionManager(getApplicationContext()); 
		HashMap<String, String> user = session.getUserDetails();
		// Kept as a string, and it must parse as an int, because every request path and bridge
		// call runs Integer.parseInt on it.
		pkid=user.get(UserSessionManager.KEY_PKID);

		handler = new Handler();

		spinner1 = (Spinner) findViewById(R.id.spinner_alt);
		spinner2 = (Spinner) findViewById(R.id.spinner_alt_veh);
		addItemsOnSpinner2();
		

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		// Uses the longer screen side, so the wide message column does not depend on orientation.
		// For example, a 720x1280 screen gives 1280, which is more than 1000, so params1 becomes
		// 1280x90.
		if(height>width){
			width=height;
		}
		if(width>1000){
			int swidth=width-1000;
			params1 = new TableRow.LayoutParams(width,90);
		}
		// When a vehicle changes, the page is cleared and spinner1 is refilled for that vehicle.
		// That refill in turn drives the spinner1 listener below.
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				Log.v("Main", "tt"+spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20")+"  aufk="+Integer.parseInt(pkid));
				browser.loadUrl("about:blank"); // the vehicle chosen before keeps no list here (a vehicle without alerts loads none)
				addItemsOnSpinner1();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.v("Main", "Nothing Changed");
			}
		});
		spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				progressDialog.show();
				// A fresh WebViewClient is set on each selection so that the progress dialog just
				// shown is hidden once the asset page has loaded.
				browser.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						progressDialog.hide();
					}
				});
				browser.loadUrl("file:///android_asset/222.html");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Log.v("Main", "Nothing Changed");
			}
		});
		
		// Extras arrive only when another component starts this screen with them. "frm" then
		// decides the back-key behaviour.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			frm = extras.getString("frm");
		}

	}

	@Override
	public void onBackPressed() {
		System.err.println("" + frm + "++++++++++++++++++++++++++++++");
		// When the screen was opened with "GCM", back starts ChennaiIntent instead of finishing
		// this activity. Any other value, such as the default "back", uses the normal behaviour.
		if (frm.equalsIgnoreCase("GCM")) {
			Intent chnIntent = new Intent(GridAlert.this, ChennaiIntent.class);
			startActivity(chnIntent);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_all, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
	    HashMap<String, String> user = session.getUserDetails();
		MenuItem myItem = menu.findItem(R.id.show_menu_log);
		
		// A stored name like "abc#12" is shown as "abc", the part before the first '#'. Names
		// without '#' are shown whole.
		if((user.get("name").contains("#"))){
			myItem.setTitle(user.get("name").split("#")[0]);
		}else{
			myItem.setTitle(user.get("name"));
		}
	    return true;
	}
	/**
	 * Shows a new progress dialog, then on a worker thread waits one second and runs Grid_rpt_alt
	 * for the selected vehicle. Any exception from it is only logged.
	 */
	private void startTimeConsumingTask(final View view) {
		progressDialog = new ProgressDialog(GridAlert.this);
		progressDialog.setMessage("  loading ...");
		progressDialog.show();
		try {
			Thread thread = new Thread() {
				public void run() {
					try {
						Thread.sleep(1000);
						Grid_rpt_alt(spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20"),Integer.parseInt(pkid));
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
	 * Rebuilds the on-screen table from the "alm" array in jsonobject. Row 0 is kept and every
	 * later row is removed first, so repeated calls do not stack rows.
	 */
	public void grddlg(){
		try{
			Log.v("Main", "path for grid rpt alert-1==== "+table.getChildCount());
			try { 
				// Index 1 is always removed, because children shift down after each removal.
				while(table.getChildCount()>1)   { 
					table.removeViewAt(1);
				}
			}catch(Exception ecd){
				Log.v("Main", "Exection in remove row---"+ecd.toString());
			}
			JSONObject jb;
			
			// Compares the string form of "alm", so an empty array "[]" (length 2) is skipped. A
			// missing key throws and ends in the catch.
			if(jsonobject.getString("alm").length()>2){
				JSONArray jarray = jsonobject.getJSONArray("alm");
				for (int i = 0; i < jarray.length(); i++) {
					jb = (JSONObject) jarray.get(i);
					String rowNo = String.valueOf(i+1);
					String msg = jb.getString("msg").trim();

					TableRow tr = new TableRow(this);
					params1.setMargins(1, 1, 1, 1);
					params2.setMargins(1, 1, 1, 1);
					newgridrow( tr, rowNo , 0);
					newgridrow( tr, msg , 1);
					table.addView(tr);
				}
				
			}else{
				Log.v("Main", "Empty List");
			}
		}catch (Exception ec) {
			Log.v("Main", "Grid fun fff error---" + ec);
			progressDialog.dismiss();
		}
	}
	
	/**
	 * dc selects the layout: 1 gives the wide message cell (params1), any other value gives the
	 * 40-pixel number cell (params2).
	 */
	public void newgridrow(TableRow tr,String text,int dc){
		TextView tv_vn = new TextView(this);
		tv_vn.setBackgroundColor(Color.WHITE);
		tv_vn.setTypeface(Typeface.SANS_SERIF);
		if(dc==1){
			tv_vn.setLayoutParams(params1); 
		}else{
			tv_vn.setLayoutParams(params2); 
		}
		// The five trailing newlines make each cell taller, which pads every row.
		tv_vn.setText(text+"\n\n\n\n\n"); 
		tv_vn.setGravity(Gravity.CENTER); 
		tv_vn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		tr.addView(tv_vn);
	}
	
	/**
	 * Fetches alert JSON for one vehicle into jsonobject. Callers pass the name with spaces
	 * already replaced by %20.
	 */
	public void Grid_rpt_alt(String vname,int adfk){
		String ind="";
		// ind is "0" only for the name "All", compared ignoring case, and is empty otherwise.
		if(vname.equalsIgnoreCase("All")){
			ind="0";
		}
		String path = "http://t.tracking.example:8080/restapi/sms_alert.action?vname="+vname+"&aufk="+adfk+"&ind="+ind;
		Log.v("Main", vname.toString().trim()+"path is----------------------------------"+path);
		try{
			// The request runs only when some network reports CONNECTED. Otherwise jsonobject
			// keeps its previous value and a toast is shown.
			if(isConnectingToInternet()){
				jsonobject = webs.requestWebService(path);
			}else{
				Toast.makeText(getApplicationContext(), "Internet Connection Error!", 8)
				.show();
			}
		}catch(Exception e){
			Log.v("Main", "Grid Alert error---"+e);
			e.printStackTrace();
		}
		
	}

	
    /** For Spinner */
	
	public void addItemsOnSpinner2() {
		// Fills spinner2 from the "rvehlst" array, each element as its string form. Any failure,
		// including a non-numeric pkid or a missing key, is logged and leaves the spinner
		// unfilled.
		try{
			List<String> list = new ArrayList<String>();
			
			String path="http://t.tracking.example:8080/restapi/sum_veh.action?per=02&ufk="+Integer.parseInt(pkid);
			Log.v("Main", "path for spinner2" +path );
			JSONObject jo=webs.requestWebService(path);
			JSONArray jarray = jo.getJSONArray("rvehlst");
			for (int i = 0; i < jarray.length(); i++) {
				list.add(jarray.get(i).toString());
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(dataAdapter);
		}catch(Exception ex){
			Log.v("Main", "Exception in spinner-"+ex);
		}
	}
	
	/**
	 * Refills spinner1 with the "rvehlst" list fetched for the vehicle currently selected in
	 * spinner2. A failure leaves the old adapter in place.
	 */
	public void addItemsOnSpinner1() {
		try{
			List<String> list = new ArrayList<String>();
			
			String path="http://t.tracking.example:8080/restapi/sum_veh_al.action?ufk="+Integer.parseInt(pkid)+"&vname="+spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20");
			Log.v("Main", "path for spinner1" +path );
			JSONObject jo=webs.requestWebService(path);
			JSONArray jarray = jo.getJSONArray("rvehlst");
			for (int i = 0; i < jarray.length(); i++) {
				list.add(jarray.get(i).toString());
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner1.setAdapter(dataAdapter);
		}catch(Exception ex){
			Log.v("Main", "Exception in spinner-"+ex);
		}
		
	}
	
	
	/** For PDF */
	
	private void createPDF(final String vname,String pdfname,boolean mail) {
		// Writes the "vchlst1" records to an A4 PDF on external storage. With mail true it offers
		// the file to an email chooser instead of toasting the saved path. The outer finally
		// always dismisses the dialog, including when a missing "vchlst1" key throws
		// JSONException.
		FileOutputStream fOut = null;
		String path="",filenam="",emailatt_path="";
		try { 
			
			progressDialog = new ProgressDialog(GridAlert.this);
			progressDialog.setMessage("  loading ...");
			progressDialog.show();
			// Requires data and a non-empty list: "[]" has length 2, so an empty array leads to
			// the "No records" toast.
			if(jsonobject!=null && jsonobject.getString("vchlst1").length()>2){
				doc = new Document(PageSize.A4);

				try {
					path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getString(R.string.app_save);
					File dir = new File(path);
					if(!dir.exists()){   
						dir.mkdirs();   
						Toast.makeText(getApplicationContext(), "Directory Created", Toast.LENGTH_LONG).show();
					}
					// Names the file from the title and a timestamp, for example AlertReport
					// followed by fourteen digits, so repeated exports normally get distinct
					// files.
					filenam=pdfname+Filename_dt()+".pdf";
					emailatt_path=filenam;
					Log.v("Main", "PDF Path: file://"+path+" /"+filenam);
					File file = new File(dir, filenam);

					fOut = new FileOutputStream(file);

					PdfWriter.getInstance(doc, fOut);
					
					addText(pdfname,vname);
					
				} catch (DocumentException de) {
					Log.v("Main", "DocumentException:" + de);
					// Clearing the attachment name marks the run as failed, and the finally block
					// turns that into the "not created" toast.
					emailatt_path="";
				} catch (IOException e) {
					Log.v("Main", "ioException:" + e);
					emailatt_path="";
				}
				finally {
					// Closing the document here also finishes output on the success path. The
					// branches below then pick failure, email or saved-file feedback.
					doc.close();
					if(emailatt_path==""){
						Toast.makeText(getApplicationContext(), "Pdf not created!", Toast.LENGTH_LONG).show();
					}else if(mail==true){
						if(emailatt_path!=""){
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("application/pdf");
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,pdfname+" For "+vname);
							emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(path, emailatt_path)));
							startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						}
					}else{
						Toast.makeText(getApplicationContext(), "Pdf Created Successfully stored in sdcard/"+getString(R.string.app_save)+"/"+emailatt_path, 30).show();
					}
				}

			}else{
				Toast.makeText(getApplicationContext(), "No records to create PDF! ", 8).show();
			}
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			progressDialog.dismiss();
		}

	}
	
	/**
	 * Must run after PdfWriter.getInstance has bound doc to a stream, because it opens the
	 * document before adding content. Every failure is rethrown as DocumentException so createPDF
	 * treats it as a failed file.
	 */
	private void addText(String title,String vname) throws DocumentException {
		Font fontH=new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD);
		
		try{
			doc.open();
			// Relative widths over seven columns total 820, so the message column gets 300/820,
			// about 37% of the page width.
			float[] columnWidths = new float[]{20f, 100f, 100f, 100f, 300f, 100f, 100f};
			
			Paragraph p1 = new Paragraph(new Phrase(title, fontH));
			p1.setAlignment(Paragraph.ALIGN_CENTER);
			doc.add(p1);
			
			Paragraph p2 = new Paragraph(new Phrase("Vehicle Name : "+vname+"\n\n", fontH));
			p2.setAlignment(Paragraph.ALIGN_CENTER);
			doc.add(p2);
			
			JSONArray jarray = jsonobject.getJSONArray("vchlst1");
			JSONObject jb;
			int rowCount=jarray.length();
			
			PdfPTable table = new PdfPTable(7);
			table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
			table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.setWidthPercentage(100);
			table.addCell(new Phrase(new Chunk("No", fontH)));
			table.addCell(new Phrase(new Chunk("Vehicle Name", fontH)));
			table.addCell(new Phrase(new Chunk("Alert Type", fontH)));
			table.addCell(new Phrase(new Chunk("Date Time", fontH)));
			table.addCell(new Phrase(new Chunk("Message", fontH)));
			table.addCell(new Phrase(new Chunk("Mobile Number", fontH)));
			table.addCell(new Phrase(new Chunk("Email Id", fontH)));
			// Marks the first row as a header, so the column titles repeat on each page the table
			// spans.
			table.setHeaderRows(1);
			for (int i = 0; i < rowCount; i++) {
				jb = (JSONObject) jarray.get(i);
				// Rows are numbered from 1. The cells follow the header order, with keys vname,
				// alert_type, dt, msg, mobile and email, and a missing key aborts the whole table.
				table.addCell(new Phrase(new Chunk(String.valueOf(i+1) )));
				table.addCell(new Phrase(new Chunk(jb.getString("vname").toString()) ));
				table.addCell(new Phrase(new Chunk(jb.getString("alert_type").toString()) ));
				table.addCell(new Phrase(new Chunk(jb.getString("dt").toString()) ));
				table.addCell(new Phrase(new Chunk(jb.getString("msg").toString()) ));
				table.addCell(new Phrase(new Chunk(jb.getString("mobile").toString()) ));
				table.addCell(new Phrase(new Chunk(jb.getString("email").toString()) ));
			}
			table.setWidths(columnWidths);
			doc.add(table);
		}catch(Exception ec){
			Log.v("Main", "AlertException---"+ec.toString());
			throw new DocumentException(ec.toString());
		}
		
	}

	/**
	 * Builds the year followed by a two-digit month, day, 24-hour hour, minute and second, with no
	 * separators. Calendar.MONTH counts from zero, hence the +1.
	 */
	public String Filename_dt(){
		Calendar c = Calendar.getInstance();
		int day =c.get(Calendar.DATE);
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		String cur_time= year+pad(month)+pad(day)+pad(hour)+pad(min)+pad(sec);
		Log.v("Main", "Date FileName:"+cur_time);
		return cur_time;
	}

	/**
	 * Pads single digits with one leading zero, so 7 gives "07" and 12 stays "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the service or
	 * the info array is null, or when none is connected.
	 */
	public boolean isConnectingToInternet() {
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
	 /**
	  * Bridge methods called from page script on the WebView's script thread. Most of them read
	  * spinner2 or spinner1 and expect a selection to exist.
	  */
	 public class WebAppInterface {
		    Context mContext;

		    /** Instantiate the interface and set the context */
		    WebAppInterface(Context c) {
		        mContext = c;
		    }
		    WebAppInterface() {
		    }
		    /** Creates the alert report PDF from the web page */
		    @JavascriptInterface
		    public void showToast(String toast) {
		    	// Does the same as pdf_alert.
		    	createPDF(spinner2.getSelectedItem().toString().trim(),"AlertReport",false);
		    	

		    }
		    /**
		     * Fetches alert JSON for the selected vehicle into jsonobject synchronously on the
		     * calling thread.
		     */
		    @JavascriptInterface
		    public void load_al(){
		    	Grid_rpt_alt(spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20"),Integer.parseInt(pkid));
		    }
		    /**
		     * Replaces the shared alert data with JSON sent by the page. On a parse error the
		     * previous value stays.
		     */
		    @JavascriptInterface
		    public void setval(String jsonobject1){
		    	try {
					jsonobject=new JSONObject(jsonobject1);
		    	
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	System.err.println("++++0"+jsonobject1);
		    }
		    
		    @JavascriptInterface
		    public void pdf_alert(){
		    	createPDF(spinner2.getSelectedItem().toString().trim(),"AlertReport",false);
		    }
		    
		    @JavascriptInterface
		    public void pdf_alert_em(){
		    	createPDF(spinner2.getSelectedItem().toString().trim(),"AlertReport",true);
		    }
		    /**
		     * Reads the user id from the session again on each call and also caches it in
		     * KEY_PKID.
		     */
		    @JavascriptInterface
			public String getValue() {
				HashMap<String, String> user = session.getUserDetails();
				KEY_PKID=user.get(UserSessionManager.KEY_PKID);
				return KEY_PKID;
			}
		    @JavascriptInterface
			public String getVeh_val() {
				return spinner2.getSelectedItem().toString().trim().replaceAll(" ", "%20");
			}
		    @JavascriptInterface
			public String getVeh_val_al() {
				return spinner1.getSelectedItem().toString().trim().replaceAll(" ", "%20");
			}
		    /**
		     * Lets the page hide the loading dialog itself.
		     */
		    @JavascriptInterface
			public void stoppd() {
				progressDialog.hide();
			}
		    /**
		     * Opens the map screen with the given coordinates and status. All the other extras are
		     * sent as empty strings.
		     */
		    @JavascriptInterface
			public void moveToNextScreen(String lat, String lon,String st ) {
				Intent intent = new Intent(GridAlert.this,map_alert.class);
				
				intent.putExtra("lat",String.valueOf(lat));
				intent.putExtra("lon",String.valueOf(lon));
				System.out.println("v.getid is:- "+lat+lon+st);
				intent.putExtra("st",st);
				intent.putExtra("vname","");
				intent.putExtra("d&t","");
				intent.putExtra("ign","");
				intent.putExtra("sp","");
				intent.putExtra("odo","");
				intent.putExtra("bty","");
				intent.putExtra("fuel","");
				intent.putExtra("ac","");
				intent.putExtra("add","");
				intent.putExtra("sp_fk","");
				
				
				// These later puts overwrite the earlier lat, lon and st extras, so the map screen
				// receives the values exactly as passed.
				intent.putExtra("lat",lat);
				intent.putExtra("lon",lon);
				
				intent.putExtra("st",st);
				startActivity(intent);
	  
	    	}
		    
	    }
}
