package com.dalmero.util;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

/**
 * Downloaded stylesheets, images and fonts, one file per URL under the app's cache folder. A
 * file's modification time is the asset's Last-Modified date. Without an Application nothing is
 * cached: contains answers false and put, clearCache and deleteCachedAsset do nothing.
 */
public final class DalmeRoAssetCache {
  private DalmeRoAssetCache() {
  }

  private static File folder(Application application) {
    return new File(application.getCacheDir(), "dalmero");
  }

  /** The file that holds (or would hold) the asset; null without an Application. */
  public static File fileForAsset(Application application, String url) {
    if (application == null) {
      return null;
    }
    return new File(folder(application), UUID.nameUUIDFromBytes(url.getBytes()).toString());
  }

  public static boolean contains(Application application, String url) {
    return application != null && fileForAsset(application, url).exists();
  }

  /** Stores data for url with lastModified (now if null) as the file's modification time. */
  public static void put(Application application, String url, byte[] data, Date lastModified) throws IOException {
    if (application == null) {
      return;
    }
    folder(application).mkdirs();
    File file = fileForAsset(application, url);
    FileOutputStream out = new FileOutputStream(file);
    try {
      out.write(data);
    } finally {
      out.close();
    }
    file.setLastModified(lastModified != null ? lastModified.getTime() : System.currentTimeMillis());
  }

  public static void put(Application application, String url, StringBuilder css, Date lastModified) throws IOException {
    put(application, url, css.toString().getBytes("UTF-8"), lastModified);
  }

  public static void clearCache(Application application) {
    if (application != null && folder(application).listFiles() != null) {
      for (File file : folder(application).listFiles()) {
        file.delete();
      }
    }
  }

  public static void deleteCachedAsset(Application application, URL url) {
    if (application != null) {
      fileForAsset(application, url.toString()).delete();
    }
  }
}
