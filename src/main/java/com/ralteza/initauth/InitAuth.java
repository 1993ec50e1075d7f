/*
 * A worker thread reads the update server's JSON answer and compares its versionCode with the
 * installed one. If the server's is higher, it posts an OFFER message to a handler on the main
 * looper, which shows the dialog. That same handler later receives UpgradeProject's PROGRESS and
 * DOWNLOADED messages, so the three message codes must stay distinct. On DOWNLOADED the handler
 * hands the APK file to the system's package viewer.
 */
package com.ralteza.initauth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/** Asks the update server (meta-data UPGRADE_URL) for a newer version and offers it. */
public class InitAuth {

  /**
   * Value 0 keeps it apart from UpgradeProject.PROGRESS (1) and DOWNLOADED (2), since all three
   * are switched on in one handler.
   */
  private static final int OFFER = 0;

  private final Context context;

  /**
   * Bound to the main looper, so the dialog, the progress updates and the activity start all run
   * on the UI thread, whichever thread sends the message.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case OFFER:
          offer((UpgradeInfo) msg.obj);
          break;
        case UpgradeProject.PROGRESS:
          // arg1 carries a percentage from 0 to 100. The static UpgradeProject.progressDialog must
          // hold the shown dialog by the time any PROGRESS message arrives.
          UpgradeProject.progressDialog.setProgress(msg.arg1);
          break;
        case UpgradeProject.DOWNLOADED:
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(Uri.fromFile((File) msg.obj), "application/vnd.android.package-archive");
          // Needed because context may not be an Activity, and starting an activity from a
          // non-activity context requires a new task.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
          break;
      }
    }
  };

  public InitAuth(Context context) {
    this.context = context;
  }

  public void checkUpgrade() {
    // Android forbids network access on the main thread, so the check runs here and only reports
    // back through the handler.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          PackageManager pm = context.getPackageManager();
          String url = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
              .metaData.getString("UPGRADE_URL");
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          InputStream in = connection.getInputStream();
          // The "\A" delimiter makes Scanner return the whole body as one token. An empty body
          // throws NoSuchElementException, which is caught below.
          JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
          in.close();
          // A missing versionCode or apkurl key, or one of the wrong type, throws JSONException
          // and no offer is made.
          UpgradeInfo info = new UpgradeInfo(answer.getInt("versionCode"), answer.getString("apkurl"));
          // The test is strictly greater: server 3 against installed 2 offers the update, while 2
          // against 2 does nothing.
          if (info.getVersionCode() > pm.getPackageInfo(context.getPackageName(), 0).versionCode) {
            handler.obtainMessage(OFFER, info).sendToTarget();
          }
        } catch (Exception e) {
          // Every failure ends here, with an info log and no dialog: absent meta-data, timeout,
          // HTTP error or bad JSON.
          Log.i("InitAuth", "no update: " + e);
        }
      }
    }).start();
  }

  /**
   * Runs on the main thread via the handler. The negative button has no listener, so it only
   * dismisses the dialog.
   */
  private void offer(UpgradeInfo info) {
    new AlertDialog.Builder(context)
        .setTitle("发现新版本")
        .setMessage("盒子伴侣有新版本，是否下载更新？")
        .setPositiveButton("更新", new UpgradeClickListener(context, handler, info))
        .setNegativeButton("取消", null)
        .create()
        .show();
  }
}
