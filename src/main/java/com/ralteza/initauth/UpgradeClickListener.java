/*
 * Answers a dialog button click by opening a non-cancellable horizontal progress dialog and then
 * starting the APK download through UpgradeProject, passing it that dialog and the handler.
 */
package com.ralteza.initauth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.example.hdpopt.R;

class UpgradeClickListener implements DialogInterface.OnClickListener {

  private final Context context;
  private final Handler handler;
  private final UpgradeInfo uInfo;

  UpgradeClickListener(Context context,
                       Handler handler,
                       UpgradeInfo uInfo) {
    this.context = context;
    this.handler = handler;
    this.uInfo = uInfo;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {

    // The dialog is stored in UpgradeProject's static field, so it is shared with that class and
    // replaced on every click.
    UpgradeProject.progressDialog = new ProgressDialog(new ContextThemeWrapper(context,
        R.style.UpgradeDialog));
    UpgradeProject.progressDialog.setTitle("  正在下载更新包，请稍候……");
    UpgradeProject.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    // Progress set on this dialog is read against a 0–100 scale.
    UpgradeProject.progressDialog.setMax(100);
    UpgradeProject.progressDialog.setCanceledOnTouchOutside(false);
    UpgradeProject.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Consuming the back key's non-repeat events keeps the user from dismissing the dialog
        // mid-download.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
          return true;
        }
        return false;
      }
    });
    UpgradeProject.progressDialog.show();
    // The dialog is already showing when the download starts with the URL taken from uInfo.
    UpgradeProject.startupgrade(handler, context, uInfo.getApkurl(), UpgradeProject.progressDialog);
  }
}
