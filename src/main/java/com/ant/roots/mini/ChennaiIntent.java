/*
 * Loads the bundled index.html into a WebView and exposes a bridge object named Android, through
 * which the page opens the other screens. Most bridge calls first read the stored primary key from
 * UserSessionManager and forward it as the KEY_PKID extra, so the session must already hold that
 * key when the page calls them. The options menu offers an about dialog and a logout item. Back
 * sends the whole task to the background instead of returning to an earlier screen.
 */
package com.ant.roots.mini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

public class ChennaiIntent extends Activity {
   
    
    
    AlertDialog alertDialog;
    UserSessionManager session;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);



        Bundle extras=getIntent().getExtras();

        if (extras!= null) {
        	 extras.getString("un");
             extras.getString("th");
             extras.getString("logi");
        }
        session = new UserSessionManager(getApplicationContext());

        WebView browser = (WebView) findViewById(R.id.webkit);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        
        // JavaScript is enabled and the bridge is added before loadUrl so that the page's script
        // can call the Android object once the page runs.
        browser.getSettings().setJavaScriptEnabled(true);

        browser.addJavascriptInterface(new WebAppInterface(this), "Android");

        //Now load the local html file with this Webview
        browser.loadUrl("file:///android_asset/index.html");
        
        browser.getSettings().setBuiltInZoomControls(true);
    }
    
    @Override
    public void onBackPressed() {
        this.moveTaskToBack(true);
        this.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.v("Main", "-----Main---" + item.getItemId());
        session.getUserDetails();

        // Items other than about and logout are passed to the framework. Both handled items fall
        // through to return true, which marks the selection as consumed.
        switch (item.getItemId()) {


            case R.id.abus:

                alertDialog = new AlertDialog.Builder(ChennaiIntent.this).create();

                TextView myView = new TextView(getApplicationContext());
                myView.setText(R.string.app_name);
                myView.setTextSize(20);

                alertDialog.setCustomTitle(myView);
                alertDialog.setMessage("         \u00a9 All Rights Reserved. \n " + R.string.app_name + ". 2015");
                alertDialog.show();
                break;

            // log Out

            case R.id.lo:
                // Logout is left entirely to UserSessionManager.logoutUser.
                session.logoutUser();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu;
        // this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);

        session.getUserDetails();

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }


    

    public  class WebAppInterface {
        
        Context mContext;
        
        
        
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
         
        }
       
        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
        
        @JavascriptInterface
        public void showDialog(String dialogMsg){
            
            final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();

            alertDialog.setTitle("JS triggered Dialog");
            alertDialog.setMessage(dialogMsg);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(mContext, "Dialog dismissed!", Toast.LENGTH_SHORT).show();
                    }
            });
            alertDialog.show();
            
        }

        @JavascriptInterface
        public void mapview(){

            HashMap<String, String> user = session.getUserDetails();
            String pkid = user.get(UserSessionManager.KEY_PKID);

            Log.v("Mwwww", pkid);


            Intent mapa = new Intent(ChennaiIntent.this, map_new1.class);
            mapa.putExtra("KEY_PKID", pkid);
            startActivity(mapa);


        }


        @JavascriptInterface
        public void alertlog(){

            HashMap<String, String> user = session.getUserDetails();
            String pkid = user.get(UserSessionManager.KEY_PKID);

            Log.v("Mwwww", pkid);


            Intent mapa = new Intent(ChennaiIntent.this, GridAlert.class);
            mapa.putExtra("KEY_PKID", pkid);
            mapa.putExtra("frm", "back");
            startActivity(mapa);


        }





        @JavascriptInterface
        public void moveTohomeScreen(){

        	HashMap<String, String> user = session.getUserDetails();
            String pkid = user.get(UserSessionManager.KEY_PKID);

        Log.v("Mwwww", pkid);



            Intent chnIntent = new Intent(ChennaiIntent.this, dash_new.class);
            chnIntent.putExtra("KEY_PKID", pkid);
            startActivity(chnIntent);
        }
        @JavascriptInterface
        public void ShowReport(){
            Intent intent = new Intent(ChennaiIntent.this, Report.class);
            startActivity(intent);
        }
        
        @JavascriptInterface
        public void ShowRoute_play(){
            Intent intent = new Intent(ChennaiIntent.this, Summaryrpt_roueplay.class);
            startActivity(intent);
        }
        
        @JavascriptInterface
        public void Show_wil(){
            Intent intent = new Intent(ChennaiIntent.this, Dash_ho.class);
            intent.putExtra("KEY_PKID", session.getUserDetails().get(UserSessionManager.KEY_PKID));
            startActivity(intent);
        }
        
    }
}
