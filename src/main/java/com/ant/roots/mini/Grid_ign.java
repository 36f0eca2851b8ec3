/*
 * Hosts a WebView that loads a local ignition report page and exposes a JavaScript bridge named
 * "Android" to it. The page reads the session key, the selected vehicle and the date and time
 * range from static widgets on ign_rpt through the bridge, and sends report JSON back through
 * setval. The bridge also triggers PDF export (saved or mailed), route replay and map screens.
 * createPDF reads the shared jsonobject field and writes a ten-column iText table to external
 * storage. progressDialog is shared: startTimeConsumingTask and createPDF each create one, and the
 * page's stoppd call or the end of createPDF dismisses it.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Grid_ign extends Activity{

	/**
	 * Report data shared by the bridge and the PDF writer. setval or Grid_rpt_ovsped replace it
	 * whole, and addText expects a "vchlst1" array inside it.
	 */
	private JSONObject jsonobject;

	WebView browser;

	Handler handler;
	ProgressDialog progressDialog;
	UserSessionManager session;

	/**
	 * Fixed pixel sizes for cells built by newgridrow: params1 is used for dc 1, params2 for dc 2,
	 * and params for any other value.
	 */
	public TableRow.LayoutParams params = new TableRow.LayoutParams(100,90);
	public TableRow.LayoutParams params1 = new TableRow.LayoutParams(700,90 );
	public TableRow.LayoutParams params11 = new TableRow.LayoutParams(700,60);
	public TableRow.LayoutParams params2 = new TableRow.LayoutParams(40,90);
	
	String pathl="";
	/**
	 * Built fresh on each createPDF call. addText opens it and createPDF's finally block closes
	 * it.
	 */
	public Document doc;
	/**
	 * pkid is loaded from the session in onCreate and handed to the page by get_fk. indv is
	 * rewritten on every getind call.
	 */
	String pkid="0",indv="indv";
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grid__ospeed);
		
	
		setTitle("Ignition");
		session = new UserSessionManager(getApplicationContext()); 

        // Read before the page loads so that get_fk already has a value when the page's scripts
        // ask for it.
        pkid=session.getUserDetails().get(UserSessionManager.KEY_PKID);
		handler = new Handler();
		browser = (WebView) findViewById(R.id.webkit_o_sp);
		
		browser.getSettings().setJavaScriptEnabled(true);
		// Registered before loadUrl so the page's scripts can call Android.* as soon as they run.
		browser.addJavascriptInterface(new WebAppInterface(this), "Android");
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
		    browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
		    }
		
		browser.loadUrl("file:///android_asset/ign_rpt.html");

		browser.getSettings().setBuiltInZoomControls(true); 
        startTimeConsumingTask();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_all, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu item shows the user name cut at the first '#', so "abc#12" is shown as "abc".
		HashMap<String, String> user = session.getUserDetails();
		 MenuItem myItem = menu.findItem(R.id.show_menu_log);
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
	 * Shows the dialog on the UI thread, then starts a thread that waits one second, logs a timing
	 * and posts an empty Runnable back. The dialog stays up until the page calls stoppd.
	 */
	private void startTimeConsumingTask() {
		progressDialog = new ProgressDialog(Grid_ign.this);
		progressDialog.setMessage(" Progress ...");
		progressDialog.show();
		Thread thread = new Thread() {
		        public void run() {
		                try {
		                        sleep(1000);
		                        progressDialog.show();
		                        long lStartTime = System.nanoTime();
		                        
		                      	  long lEndTime = System.nanoTime();

		                  	       long difference = lEndTime - lStartTime;
		                  	       Log.v("Main", "Miliseconds---" + difference/1000000);
		                } catch (Exception ec) {
		                        Log.v("Main", "speed Grid json request error---"+ec);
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
	 * Appends a white, centred TextView to tr. dc picks the size: 1 gives 700x90, 2 gives 40x90
	 * and anything else gives 100x90. The five appended newlines pad the text downward.
	 */
	public void newgridrow(TableRow tr, String text, int dc)
    {
		 TextView tv_vn = new TextView(this);
 	     tv_vn.setBackgroundColor(Color.WHITE);
 	     tv_vn.setTypeface(android.graphics.Typeface.SANS_SERIF);
 	     if(dc==1)
 	    	 tv_vn.setLayoutParams(params1);
 	     else if(dc==2)
 	    	 tv_vn.setLayoutParams(params2);
 	     else
 	    	 tv_vn.setLayoutParams(params);
 	     tv_vn.setText(text+"\n\n\n\n\n");
 	     tv_vn.setGravity(Gravity.CENTER);
 	     tv_vn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
 	     tv_vn.setGravity(Gravity.CENTER);
 	     tr.addView(tv_vn);
    }

	/**
	 * Fetches report JSON synchronously into jsonobject, but only when isConnectingToInternet
	 * finds a network. Otherwise it finishes the activity and shows a toast. A vname of "Select"
	 * (any case) sends rptyp=0, and any other vname sends it empty. Exceptions are only logged,
	 * leaving jsonobject as it was.
	 */
	public void Grid_rpt_ovsped(String vname, String dfrom,String dto, String sw, String ew)
	{
	
        Log.v("Main","Vname is--------sum grid--------------------------" + vname );
          
        String ind ="";
        if(vname.equalsIgnoreCase("Select"))
        	ind="0"; 
      
		// Arguments are inserted unencoded, so spaces must already be written as %20.
		String path = "http://t.fleet.example:8080/restapi/rpt_overspeed.action?vname_rpt="+vname+"&dfrom="+dfrom+"&dto="+dto+"&rptwaypoint_start="+sw+"&rptwaypoint_end="+ew+"&rptyp="+ind;
		Log.v("Main", "path for grid rpt summ-- "+path);
		
		      
		try{
			if(isConnectingToInternet())
				 jsonobject = webs.requestWebService(path);  
			 else
			 {
				 finish();   
				 Toast.makeText(getApplicationContext(), "Internet Connection Error!", 8).show();
			 }  

		} catch(Exception e){
			Log.v("Main", "Grid fun error---"+e);
			e.printStackTrace();
		}
		
	
	}
	
	/**
	 * Writes the report as a PDF file under the app_save folder on external storage. It then shows
	 * a result toast, or when mail is true opens a send chooser with the file attached.
	 */
	private void createPDF(String vname, String dfrom,String dto, String pdfname, boolean mail)
	{

		// Create new Document object
		doc= new Document(PageSize.A4.rotate(),50, 50, 50, 50); 
		String emailatt_path = "";
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("  Progress ...");
			progressDialog.show();
			
		    String path=Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+ getString(R.string.app_save);

			File dir = new File(path);
			if(!dir.exists())
			{
				dir.mkdirs();
					
				Toast.makeText(getApplicationContext(), "Directory Created", Toast.LENGTH_LONG).show();	
			}

			 // The file name is pdfname followed by the 14-digit stamp from Filename_dt and
			 // ".pdf".
			 emailatt_path = pdfname+Filename_dt()+".pdf";
			Log.v("Main", "PDF Path: file://"+path + " /"+emailatt_path);
			File file = new File(dir, emailatt_path);
			FileOutputStream fOut = new FileOutputStream(file);

			// Step 2 we create a writer that listens to the document and directs a PDF-Stream to a file
			PdfWriter.getInstance(doc, fOut);

			addText(pdfname+" From : "+ dfrom+"  To : "+ dto, vname);
		} catch (DocumentException de) {
			Log.e("PDFCreator", "DocumentException:" + de);
			// An empty path marks failure; the finally block reads it to choose the failure toast.
			emailatt_path = "";
		} catch (IOException e) {
			Log.e("PDFCreator", "ioException:" + e);
			emailatt_path = "";
		}
		finally 
		{
			// Always runs, so doc is closed even after an exception. An empty path gives the
			// failure toast, mail opens the ACTION_SEND chooser with a file Uri built from the
			// same folder and name, and otherwise a success toast names the path.
			doc.close();
			if(emailatt_path=="")
				Toast.makeText(getApplicationContext(), "Pdf not created!", Toast.LENGTH_LONG).show();
			else if(mail)
			{
				if(emailatt_path!="")
				{  
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("application/pdf");
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, pdfname+" From : "+ dfrom+"  To : "+ dto+" For "+vname);
					emailIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(Environment.getExternalStorageDirectory(), getString(R.string.app_save)+"/"+emailatt_path)) );
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));    
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(),"Pdf Created Successfully stored in sdcard/"+getString(R.string.app_save)+"/"+emailatt_path, 30).show();
			}
			progressDialog.dismiss();

		}

	}
	/**
	 * Opens doc and adds a centred title and vehicle line, then one table row per element of
	 * "vchlst1". Each row is filled from the fields id, vname, stime, sodo, sloc, etime, eodo,
	 * eloc, ttime and dist. setHeaderRows(1) repeats the heading row on every page. Any failure,
	 * including a null jsonobject or a missing key, is rethrown as DocumentException, so createPDF
	 * reports that no PDF was made.
	 */
	private void addText(String title, String vname) throws DocumentException, IOException{

		Font fontH = new Font(Font.FontFamily.HELVETICA, 14, Font.BOLD);
		doc.open();
		 // Relative widths that sum to 190, so S.No gets 10/190, about 5% of the table width, and
		 // each 20 column gets about 10.5%.
		 float[] columnWidths = new float[] {10,18,12,20,20,20,20,20,25,25};
		
		Paragraph p1 = new Paragraph(new Phrase(title,fontH));
		p1.setAlignment(Element.ALIGN_CENTER);
		doc.add(p1);
		
		Paragraph p2 = new Paragraph(new Phrase("Vehicle Name : "+vname+"\n\n",fontH));
		p2.setAlignment(Element.ALIGN_CENTER);
		doc.add(p2);
		
		JSONArray jarray;
		try {
			jarray = jsonobject.getJSONArray("vchlst1");
			 int rowCount= jarray.length();
				PdfPTable table=new PdfPTable(10);
				
				table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
				table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);
				table.setWidthPercentage(100f);
				table.addCell(new Phrase(new Chunk("S.No",fontH)));
				table.addCell(new Phrase(new Chunk("Vehicle Name",fontH)));
				table.addCell(new Phrase(new Chunk("Start Time",fontH)));
				table.addCell(new Phrase(new Chunk("Starting ODO",fontH)));
				table.addCell(new Phrase(new Chunk("Starting Location",fontH)));
				table.addCell(new Phrase(new Chunk("End Time",fontH)));
				table.addCell(new Phrase(new Chunk("Ending ODO",fontH)));
				table.addCell(new Phrase(new Chunk("Ending Location",fontH)));
				table.addCell(new Phrase(new Chunk("Travelled Time",fontH)));
				table.addCell(new Phrase(new Chunk("Distance Travelled",fontH)));
	
				table.setHeaderRows(1);
				for(int i=0;i<rowCount;i++)
				{
					JSONObject jb = (JSONObject) jarray.get(i);
					table.addCell(new Phrase(new Chunk(jb.getString("id"))));
					table.addCell(new Phrase(new Chunk(jb.getString("vname"))));
					// Replacing 'T' with a space prints a date-time written with a T separator in
					// its usual spaced form.
					table.addCell(new Phrase(new Chunk(jb.getString("stime").replace('T', ' '))));
					table.addCell(new Phrase(new Chunk(jb.getString("sodo"))));
					table.addCell(new Phrase(new Chunk(jb.getString("sloc"))));
					table.addCell(new Phrase(new Chunk(jb.getString("etime").replace('T', ' '))));
					table.addCell(new Phrase(new Chunk(jb.getString("eodo"))));
					table.addCell(new Phrase(new Chunk(jb.getString("eloc"))));
					table.addCell(new Phrase(new Chunk(jb.getString("ttime").replace('T', ' '))));
					table.addCell(new Phrase(new Chunk(jb.getString("dist"))));
				}
				// The array must have exactly ten entries to match the PdfPTable(10) column count.
				table.setWidths(columnWidths);
					doc.add(table);
			
		} catch (Exception ec) {
			Log.v("PDF", "OverspeedException---"+ec.toString());
			throw new DocumentException(ec.toString());
		}
		
	}

	
	/**
	 * Builds year, month, day, hour, minute and second as a digit stamp. Calendar.MONTH counts
	 * from zero, hence the +1.
	 */
	public String Filename_dt()
	{
		Calendar c = Calendar.getInstance();
		String filenam_=c.get(Calendar.YEAR)+"" + pad(c.get(Calendar.MONTH)+1) + pad(c.get(Calendar.DAY_OF_MONTH))  
		+ pad(c.get(Calendar.HOUR_OF_DAY)) + pad(c.get(Calendar.MINUTE)) + pad(c.get(Calendar.SECOND)) ;
		Log.v("Main", "Date FileName:"+filenam_);
		return filenam_;
	}
	/**
	 * Pads to two digits: pad(7) gives "07" and pad(12) gives "12".
	 */
	private static String pad(int c)
	{
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	/**
	 * Returns true once any network reports CONNECTED. It returns false when the service or the
	 * list is null, or when none are connected.
	 */
	public boolean isConnectingToInternet(){
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                  .getSystemService(Context.CONNECTIVITY_SERVICE);
          if (connectivity != null) 
          {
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
	public class WebAppInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	    @JavascriptInterface
		public void stoppd()
		{
			// Dismisses whichever dialog progressDialog currently holds, normally the one shown by
			// startTimeConsumingTask.
			progressDialog.dismiss();
		}
	    @JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		} 

	    @JavascriptInterface
	    public String get_fk()
	    {
        	return pkid;
	    }
        @JavascriptInterface
		public String getVeh() {
			// Returns the selected vehicle with spaces turned into %20 for use in a URL, so "Truck
			// 12" becomes "Truck%2012".
			return ign_rpt.spinner2.getSelectedItem().toString().trim().replaceAll(" ","%20");
		} 
        @JavascriptInterface
		public String getind() {
	        	// Returns "" when the selection is "all" (any case) and "indv" otherwise, storing
	        	// the result in the indv field as well.
	        	indv="indv";
	        	
	        	if(ign_rpt.spinner2.getSelectedItem().toString().trim().replaceAll(" ","%20").equalsIgnoreCase("all"))
	        	 indv="";
	        	
			return indv;
		}
	 @JavascriptInterface
		public String getdf() {
		
			// Joins the from-date and from-time button texts with %20 so the page can place them
			// directly in a query string.
			return ign_rpt.btnChangeDate.getText().toString().trim()+"%20"+ign_rpt.btnChangeTime.getText().toString().trim();
		}
	 @JavascriptInterface
		public String getdt() {
			
			return ign_rpt.btnChangeDate1.getText().toString().trim()+"%20"+ign_rpt.btnChangeTime1.getText().toString().trim()  ;
		}

	 @JavascriptInterface
		public void setval(String jsonobject1) {
			try {
				jsonobject=new JSONObject(jsonobject1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.err.println("++++0"+jsonobject1);
		}	
     @JavascriptInterface
	public void pdf_alert()
	{
			// Uses plain spaces between date and time here because the values go into the PDF
			// title rather than a URL. mail is false, so the file is only saved.
			createPDF(ign_rpt.spinner2.getSelectedItem().toString().trim(), ign_rpt.btnChangeDate.getText().toString().trim()+" "+ign_rpt.btnChangeTime.getText().toString().trim(),ign_rpt.btnChangeDate1.getText().toString().trim()+" "+ign_rpt.btnChangeTime1.getText().toString().trim(), "Ignition Report",false);
	}

	 @JavascriptInterface
		public void pdf_alert_em()
		{
				// Same as pdf_alert, but with mail set to true, which opens the send chooser after
				// saving.
				createPDF(ign_rpt.spinner2.getSelectedItem().toString().trim(), ign_rpt.btnChangeDate.getText().toString().trim()+" "+ign_rpt.btnChangeTime.getText().toString().trim(),ign_rpt.btnChangeDate1.getText().toString().trim()+" "+ign_rpt.btnChangeTime1.getText().toString().trim(), "Ignition Report",true);
		}

        /**
         * Reformats both dates from yyyy-MM-dd HH:mm:ss to MM/dd/yyyy HH:mm, turns spaces into
         * %20, and starts maprouteplay. If a date fails to parse, only the stack trace is printed
         * and no screen opens.
         */
        @JavascriptInterface
		public void sum_rpl(String df, String dt, String vn)
	      {
	    	  
	    	  try{
	    	Log.v("Main","show clicked"+df+dt+vn);
		      Intent intent = new Intent(Grid_ign.this, maprouteplay.class);
		     	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
           	    SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yyyy HH:mm");
           	    Date fromDate=formatter.parse(df);
                String formattedDate = formatter1.format(fromDate);
           	  
                Date toDate=formatter.parse(dt);
                String formattedDate1 = formatter1.format(toDate);
		      intent.putExtra("dfrom", formattedDate.toString().replaceAll(" ","%20"));
		      intent.putExtra("dto", formattedDate1.toString().replaceAll(" ","%20"));
		      intent.putExtra("vname", vn.replaceAll(" ","%20"));
		      System.err.println("++"+df+"++"+dt+"++"+vn);
		      
		     startActivity(intent);   

	       
	    	  }catch(Exception e)
	    	  {
	    		  e.printStackTrace();
	    	  }
	      }

        @JavascriptInterface
        public void moveToNextScreen(String lat,String lon,String st) {
            Intent intent = new Intent(Grid_ign.this, map_alert.class);
            intent.putExtra("lat", String.valueOf(lat));
			intent.putExtra("lon",String.valueOf(lon));
			System.out.println("v.getid is:- "+lat+lon+st);
			intent.putExtra("st",st);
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
}
