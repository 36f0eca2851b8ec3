package com.dalmero.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DalmeRoUtils {
  private DalmeRoUtils() {
  }

  /** True on the SDK emulator, where the host's "localhost" is 10.0.2.2. */
  public static boolean isAndroidEmulator() {
    return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
        || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
        || Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("_sdk");
  }

  /** The text of a file in the app's assets/ folder (UTF-8), or "" if it cannot be read. */
  public static String readFileFromAssets(Context context, String name) {
    try {
      InputStream in = context.getAssets().open(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      return out.toString("UTF-8");
    } catch (IOException e) {
      Log.e("dalmeRo", "Could not read asset " + name, e);
      return "";
    }
  }
}
