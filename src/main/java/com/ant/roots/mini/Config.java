package com.ant.roots.mini;

public interface Config {
    
    // used to share GCM regId with application server - using php app server
    public static final String YOUR_SERVER_URL =  "http://203.0.113.10/gcm/register.php"; 
    
      // Google project id
    public  static final String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID"; 
            /**
     * Tag used on log messages.
     */
    public static final String TAG = "Roots";

    public static final String DISPLAY_MESSAGE_ACTION =
            "com.ant.roots.miniE";

    public static final String EXTRA_MESSAGE = "message";
   
    
    
    }
