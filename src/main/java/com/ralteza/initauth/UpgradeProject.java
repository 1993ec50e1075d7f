/*
 * A worker thread streams apkurl into upgrade.apk under the external cache directory. After each
 * chunk it sends a PROGRESS percentage, and once both streams are closed it sends DOWNLOADED with
 * the file. The dialog passed in is dismissed whether or not the download succeeded.
 */
package com.ralteza.initauth;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/** Downloads the update's APK, reporting to the handler that InitAuth gives it. */
class UpgradeProject {

  /**
   * InitAuth's handler matches on these values, so they must differ from its OFFER (0).
   */
  static final int PROGRESS = 1;
  static final int DOWNLOADED = 2;

  static ProgressDialog progressDialog;

  static void startupgrade(final Handler handler, final Context context, final String apkurl,
                           final ProgressDialog progressDialog) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        File apk = new File(context.getExternalCacheDir(), "upgrade.apk");
        try {
          URLConnection connection = new URL(apkurl).openConnection();
          // Taken from the response header. For a 300000-byte file, the first 8192-byte chunk
          // reports 8192*100/300000 = 2 after integer division.
          long size = connection.getContentLength();
          InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(apk);
          byte[] buffer = new byte[8192];
          long done = 0;
          int len;
          // read returns -1 at end of stream, which ends the loop.
          while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
            done += len;
            // percent, as the progress dialog's scale is 0-100
            handler.obtainMessage(PROGRESS, (int) (done * 100 / size), 0).sendToTarget();
          }
          out.close();
          in.close();
          // Sent only after the streams close, so the installer sees a complete file.
          handler.obtainMessage(DOWNLOADED, apk).sendToTarget();
        } catch (IOException e) {
          // An IOException sends no DOWNLOADED message, and any partly written file stays in the
          // cache.
          Log.w("UpgradeProject", "download of " + apkurl + " failed", e);
        }
        // Dialog.dismiss() hands itself to the main thread
        progressDialog.dismiss();
      }
    }).start();
  }
}
