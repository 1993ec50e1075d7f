package com.ralteza.initauth;

/** The update server's answer: the newest version and where its APK is. */
class UpgradeInfo {

  private final int versionCode;
  private final String apkurl;

  UpgradeInfo(int versionCode, String apkurl) {
    this.versionCode = versionCode;
    this.apkurl = apkurl;
  }

  int getVersionCode() {
    return versionCode;
  }

  String getApkurl() {
    return apkurl;
  }
}
