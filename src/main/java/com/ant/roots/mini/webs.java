package com.ant.roots.mini;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class webs {
  /**
   * Number of milliseconds to wait for establishing connection.
   */
  private static final int CONNECTION_TIMEOUT = 5000000;

  /**
   * Number of milliseconds to wait for data.
   */
  private static final int DATARETRIEVAL_TIMEOUT = 900000;

  /**
   * Requests the URI provided as a string expecting a JSON response. This is a
   * simple service client that should work fine for example service responses.
   * If the service case is more complicated, use apache's HttpClient.
   * 
   * @param serviceUrl
   *            - base URI for the service. Can contain query params.
   * @return JSON response returned by the service.
   */
  public static JSONObject requestWebService(String serviceUrl) {
    disableConnectionReuseIfNecessary();

    HttpURLConnection urlConnection = null;
    try {
      // create connection
      URL urlToRequest = new URL(serviceUrl);
      urlConnection = (HttpURLConnection) urlToRequest.openConnection();
      urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
      urlConnection.setReadTimeout(DATARETRIEVAL_TIMEOUT);

      int statusCode = urlConnection.getResponseCode();

    // handle response
     
      System.err.println("----error:--");
      
      System.err.println(statusCode);
      InputStream in = new BufferedInputStream(
          urlConnection.getInputStream());
      return new JSONObject(getResponseText(in));
    } catch (MalformedURLException muex) {
      // bad URL, check exception class if further handling required
    } catch (SocketTimeoutException toex) {
      // data retrieval or connection timed out
    } catch (IOException ioex) {
      // could not read response body
      // (could not create input stream)
    } catch (JSONException jsonex) {
      // response body is no valid JSON string
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return null;
  }

  /**
   * Required for pre-Froyo devices. On older Android versions HTTP connections
   * are pooled which can result in errors (especially IO bound error cases).
   */
  private static void disableConnectionReuseIfNecessary() {
    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
      System.setProperty("http.keepAlive", "false");
    }
  }

  /**
   * Reads from an input stream into a string until it reaches the end. The
   * input stream is not closed.
   */
  private static String getResponseText(InputStream inStream) {
    Scanner s = new Scanner(inStream).useDelimiter("\\A");
    return s.hasNext() ? s.next() : "";
  }
}
