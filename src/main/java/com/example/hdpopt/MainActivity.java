/*
 * Turns a rooted device into a host for a bundle of background services unpacked under /data/opt,
 * driving everything through su shell commands. onCreate checks for root, then a worker thread
 * runs checkLink. It compares the app's version with the one recorded in a log file name,
 * reinstalls the bundle when needed, then patches the boot script. The worker reports progress
 * only through mHandler, which runs on the UI thread and maps message codes to dialogs: 2 opens
 * the progress dialog, 3 updates its text, 1 closes it and asks for a reboot, and 0 shows the
 * address and checks the lighttpd process.
 */
package com.example.hdpopt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralteza.initauth.InitAuth;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

public class MainActivity extends Activity {
	private TextView loadTip;
	private TextView ipTip;
	private TextView bgTip;
	private ProgressBar loadBar;
	private RelativeLayout mainBg;
	private Handler mHandler;
	private ProgressDialog p_dialog;
	/**
	 * The three root states cache the result of isRootSystem in a static field, so the su search
	 * runs at most once per process while it reports Unknow.
	 */
	private static final int kSystemRootStateUnknow = -1;
	private static final int kSystemRootStateDisable = 0;
	private static final int kSystemRootStateEnable = 1;
	private static int systemRootState = kSystemRootStateUnknow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mainBg = (RelativeLayout) findViewById(R.id.mainBg);
		loadBar = (ProgressBar) findViewById(R.id.loadBar);
		loadTip = (TextView) findViewById(R.id.loadTip);
		ipTip = (TextView) findViewById(R.id.ipTip);
		bgTip = (TextView) findViewById(R.id.bgTip);
		// The handler is created on the UI thread, so messages sent from the worker thread are
		// handled there, in the order they were sent.
		mHandler = new MyHandler();

		mainBg.setVisibility(View.VISIBLE);

		// Without root, every later step would fail, so the only path is a dialog whose button
		// finishes the activity.
		if (!isRootSystem()) {
			AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("温馨提示")
					.setMessage("本机没有Root(盒子伴侣必须运行在已Root的机器上)")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			dialog.show();
		} else {

			loadBar.setVisibility(View.VISIBLE);
			loadTip.setVisibility(View.VISIBLE);

			// checkLink blocks on many su commands, so it runs off the UI thread.
			// InitAuth.checkUpgrade runs at the same time on this thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					checkLink();
				}
			}).start();

			InitAuth init = new InitAuth(this);
			init.checkUpgrade();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent's onResume/onPause pair marks the session boundaries for this
		// activity.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Runtime.exec splits the string on whitespace and runs it without a shell. Only standard
	 * output is read, and each line gets a trailing "\n". Any exception is printed and whatever
	 * was read so far is returned, so a failed command usually yields "".
	 */
	private String do_exec(String command) {
		String s = "";
		try {
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				s += line + "\n";
			}
			in.close();
			p.destroy();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return s;
	}

	/**
	 * Returns the first non-loopback IPv4 address found across all interfaces, in enumeration
	 * order. It returns null when there is none or when the interfaces cannot be listed.
	 */
	private String getIpInfo() {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(inetAddress
									.getHostAddress())) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.v("", ex.toString());
		}
		return null;
	}

	/**
	 * Reads the stream line by line into one string, appending "\n" to each line. It stops quietly
	 * at the first IOException.
	 */
	private static String streamToString(InputStream is) {
		String s = "";
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		try {
			String line = null;
			while ((line = in.readLine()) != null) {
				s += line + "\n";
			}
		} catch (IOException e) {

			e.printStackTrace();
		}

		return s;
	}

	/**
	 * The handler builds three dialogs on every message and shows at most one of them, chosen by
	 * msg.what.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// The positive button first links busybox as killall, because the killall calls that
			// follow rely on that link.
			AlertDialog ad = new AlertDialog.Builder(MainActivity.this)
					.setTitle("温馨提示")
					.setMessage("盒子伴侣已保持在后台运行服务,是否关闭服务")
					.setPositiveButton("关闭",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									do_exec("su -c ln -s /system/bin/busybox /system/bin/killall");
									System.out
											.println("=========qqqqqaaayyy"
													+ do_exec("su -c killall lighttpd"));
									do_exec("su -c killall vsftpd");
									do_exec("su -c killall aria2c");
									do_exec("su -c killall transmission-daemon");

								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();

			AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("温馨提示")
					.setMessage("请重启机器完成安装")
					.setPositiveButton("重启",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									do_exec("su -c reboot");
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();

			// rDialog is final so the worker Runnable in case 0 can capture it and show it later.
			final AlertDialog rDialog = new AlertDialog.Builder(
					MainActivity.this).setTitle("温馨提示").setMessage("盒子伴侣服务未开启，请重启开启")
					.setPositiveButton("重启", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							do_exec("su -c reboot");
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();


			switch (msg.what) {

			case 0:

				mainBg.setVisibility(View.VISIBLE);

				// A null address means no non-loopback IPv4 interface was found, so no URL can be
				// shown.
				if (getIpInfo() == null) {
					ipTip.setText("未连接网络");
				} else {
					ipTip.setText("在同网电脑打开http://" + getIpInfo() + "可实现:");

					// Listing processes needs su and would block, so it runs on a new thread. The
					// dialog must be shown on the UI thread, hence runOnUiThread. If the process
					// output does not contain "lighttpd", the reboot prompt appears.
					new Thread(new Runnable() {
						@Override
						public void run() {
							do_exec("su -c mount -o rw,remount /dev/block/platform/msm_sdcc.1/by-name/system1 /system");
							
							String lig=do_exec("su -c ps lighttpd");
							
							System.out.println("=========qqqqqaaa"+lig);
							
							System.out.println("=========qqqqqvvxx"+do_exec("su -c ls"));

							if(!lig.contains("lighttpd")){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										rDialog.show();
									}
								});
							}
						}
					}).start();

					bgTip.setText(getString(R.string.m_tip));
				}

				break;

			case 1:

				mainBg.setVisibility(View.VISIBLE);

				// p_dialog is set only by case 2, so the check keeps a run that skipped
				// installation from failing here.
				if (p_dialog != null) {
					p_dialog.dismiss();
				}

				ipTip.setText("在同网电脑打开http://" + getIpInfo() + "可实现:");

				dialog.show();

				break;
			case 2:
				p_dialog = ProgressDialog.show(MainActivity.this, "温馨提示",
						"盒子伴侣 服务安装中", true);

				// The text size is changed before show() is called a second time on the
				// already-shown dialog.
				setDialogFontSize(p_dialog, 30);
				p_dialog.show();

				break;
			case 3:
				System.out.println("==========xxyyyy");

				// Case 3 updates the progress text sent by install. Message 2 is always queued
				// before any 3, so p_dialog normally exists by then.
				if (p_dialog != null) {
					p_dialog.setMessage((String) msg.obj);
				}

				break;

			}

		}

	}

	private void setDialogFontSize(Dialog dialog, int size) {
		Window window = dialog.getWindow();
		View view = window.getDecorView();
		setViewFontSize(view, size);
	}

	/**
	 * Walks the view tree depth-first and sets every TextView leaf to the given size.
	 * setTextSize(float) uses scaled-pixel units, so 30 means 30sp. Any exception while walking a
	 * ViewGroup silently stops the descent into it.
	 */
	private void setViewFontSize(View view, int size) {
		if (view instanceof ViewGroup) {
			try {
				ViewGroup viewGroup = (ViewGroup) view;
				int count = viewGroup.getChildCount();
				for (int i = 0; i < count; i++) {
					setViewFontSize(viewGroup.getChildAt(i), size);
				}
				return;
			} catch (Exception e) {
			}
		} else if (view instanceof TextView) {
			TextView textview = (TextView) view;
			textview.setTextSize(size);
		}

	}

	private void checkLink() {
		try {
			// The log directory holds a marker file named hdpopt_<version>_.log written by
			// install. Its name is the only record of which version was installed, and an empty
			// listing means none.
			String res = do_exec("su -c ls /data/opt/log");
			String ver = getLastVer(res);
			System.out.println("-------installver" + ver);
			if (ver.equals("")) {
				mHandler.sendEmptyMessage(2);
				install();
			} else {
				// Reinstall only when the running app version is strictly newer. For example, app
				// "1.3" against logged "1.2" reinstalls, while equal versions send message 0.
				if (compareVersions(getVersionName(), ver)) {
					mHandler.sendEmptyMessage(2);
					install();
				} else {
					mHandler.sendEmptyMessage(0);
				}

			}
			// checkInit runs after either branch, so the boot script is checked even when no
			// install was needed. Any exception here, including from getVersionName, ends the
			// check silently.
			checkInit();
		} catch (Exception e) {

		}

	}

	/**
	 * /system is remounted read-write before install-recovery.sh is read or changed. /data/opt is
	 * handed to the app's uid because copyFile writes as the app, not as root.
	 */
	private void checkInit() {

		do_exec("su -c mount -o rw,remount /dev/block/platform/msm_sdcc.1/by-name/system1 /system");
		String install_shell = do_exec("su -c cat /system/etc/install-recovery.sh");
		do_exec("su -c chown " + getApplicationInfo().uid + " /data/opt ");
		// An empty result means the script is missing or unreadable, so my_add.sh is run to create
		// or extend it.
		if (install_shell.equals("")) {
			copyFile(MainActivity.this, "my_add.sh", "/data/opt/my_add.sh");
			do_exec("su -c sh /data/opt/my_add.sh");
		} else {
			if (install_shell.contains("/data/opt/optware-init")
					&& !install_shell.contains("#!/system/bin/sh")) {

				copyFile(MainActivity.this, "my_add.sh", "/data/opt/my_add.sh");
				do_exec("su -c sh /data/opt/my_add.sh");
			}
		}

		// The script is read again after the possible my_add.sh run. testjk.sh runs only if the
		// script still has no optware-init entry.
		String res = do_exec("su -c cat /system/etc/install-recovery.sh");

		if (!res.contains("/data/opt/optware-init")) {
			copyFile(MainActivity.this, "testjk.sh", "/data/opt/testjk.sh");
			do_exec("su -c sh /data/opt/testjk.sh");
		}

		do_exec("su -c chmod 755 /system/etc/install-recovery.sh ");

	}

	private void install() {
		System.out.println("-------install");
		try {
			// The busybox links for wget and tar must exist before the tar extraction below.
			do_exec("su -c mount -o rw,remount /dev/block/platform/msm_sdcc.1/by-name/system1 /system");
			do_exec("su -c ln -s /system/bin/busybox /system/bin/wget");
			do_exec("su -c ln -s /system/bin/busybox /system/bin/tar");
			// /data/opt is wiped and recreated, then chowned to the app's uid so that copyFile can
			// write into it.
			do_exec("su -c rm -R /data/opt");
			do_exec("su -c mkdir -p /data/opt");
			do_exec("su -c chown " + getApplicationInfo().uid + " /data/opt ");
			// Each progress text is posted as message 3 before its step starts, so the dialog
			// names the step in progress.
			mHandler.obtainMessage(3, "安装中--复制安装文件opt_1.2.tar").sendToTarget();
			copyFile(MainActivity.this, "opt_1.2.tar", "/data/opt/opt_1.2.tar");
			mHandler.obtainMessage(3, "安装中--解压opt_1.2.tar").sendToTarget();
			do_exec("su -c tar xvf /data/opt/opt_1.2.tar -C /data/opt/");
			mHandler.obtainMessage(3, "安装中--更改配置文件").sendToTarget();
			do_exec("su -c rm /data/opt/opt_1.2.tar");
			copyFile(MainActivity.this, "nsswitch.conf",
					"/data/opt/nsswitch.conf");
			copyFile(MainActivity.this, "passwd", "/data/opt/passwd");
			copyFile(MainActivity.this, "resolv.conf", "/data/opt/resolv.conf");
			copyFile(MainActivity.this, "copy.sh", "/data/opt/copy.sh");
			do_exec("su -c sh /data/opt/copy.sh");
			do_exec("su -c chmod -R 755 /data/opt");
			do_exec("su -c chmod  644 /system/etc/nsswitch.conf");
			do_exec("su -c chmod  644 /system/etc/passwd");
			do_exec("su -c chmod  644 /system/etc/resolv.conf");
			do_exec("su -c  chown root  /data/opt/etc/vsftpd.conf");
			do_exec("su -c  chown root  /data/opt/optware-init.sh");
			do_exec("su -c mkdir -p /data/opt/log");
			// The marker file name embeds the version between underscores, which is the format
			// getLastVer parses on the next start.
			do_exec("su -c touch /data/opt/log/hdpopt_" + getVersionName()
					+ "_.log");
			// Message 1 is sent only after every step above. An exception skips the remaining
			// steps and this message.
			mHandler.sendEmptyMessage(1);
		} catch (Exception e) {

		}

	}

	/**
	 * For a directory, each direct child is chowned to root, and rec also descends into
	 * subdirectories. For a plain file, only that file is chowned.
	 */
	public void chownFile(File file, Boolean rec) {
		if (file.isDirectory()) {
			File[] f = file.listFiles();
			System.out.println(file.getParent() + File.separator
					+ file.getName());
			for (int i = 0; i < f.length; i++) {
				do_exec("su -c chown root " + f[i].getAbsolutePath());
				if (rec) {
					chownFile(f[i], rec);
				}
			}
		}
		if (file.isFile()) {
			do_exec("su -c chown root " + file.getAbsolutePath());
			System.out.println(file.getParent() + File.separator
					+ file.getName());
		}
	}

	private String getVersionName() throws Exception {
		return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	}

	// Extracts the version between the first pair of underscores, e.g. "hdpopt_1.2_.log"
	private String getLastVer(String res) {

		String version = "";
		// The non-greedy group stops at the second underscore. For "hdpopt_1.2_.log\n" it captures
		// "1.2", and with several log files the first one listed wins.
		Pattern pattern = Pattern.compile("(?:_)(.*?)(?:_)");
		Matcher matcher = pattern.matcher(res);
		System.out.println("rsssexxxxxxxxxxx" + res);
		if (matcher.find()) {
			System.out.println("rexxxxxxxx" + matcher.group(1));
			version = matcher.group(1);
		} else {
			version = "";
		}
		return version;
	}

	/**
	 * Copies an asset to an absolute path in 1024-byte chunks, overwriting any existing file. It
	 * returns false if opening, creating or writing throws an IOException.
	 */
	public boolean copyFile(Context context, String source, String dest) {
		boolean bRet = false;
		File file;
		InputStream stream;
		int len;
		FileOutputStream fos;
		try {
			stream = context.getAssets().open(source);

			file = new File(dest);
			file.createNewFile();

			fos = new FileOutputStream(file);
			byte[] temp = new byte[1024];

			while ((len = stream.read(temp)) > 0) {
				fos.write(temp, 0, len);
			}
			fos.close();
			stream.close();
			bRet = true;
		} catch (IOException e) {

			e.printStackTrace();
		}

		return bRet;
	}

	public static boolean isRootSystem() {
		if (systemRootState == kSystemRootStateEnable) {
			return true;
		} else if (systemRootState == kSystemRootStateDisable) {
			return false;
		}
		// Only checks that a file named su exists in one of these directories. It does not run su,
		// and the first hit sets the cached state.
		String[] kSuSearchPaths = { "/system/bin/", "/system/xbin/",
				"/system/sbin/", "/sbin/", "/vendor/bin/" };
		try {
			for (int i = 0; i < kSuSearchPaths.length; i++) {
				File file = new File(kSuSearchPaths[i] + "su");
				if (file != null && file.exists()) {
					systemRootState = kSystemRootStateEnable;
					return true;
				}
			}
		} catch (Exception e) {

		}
		systemRootState = kSystemRootStateDisable;
		return false;
	}

	/**
	 * Returns true only when newVersion is strictly greater. Hyphens become dots, and the two
	 * versions are split on dots and padded with "0" to equal length. For example, "1.3" against
	 * "1.2.1" becomes [1,3,0] against [1,2,1], and 3>2 gives true.
	 */
	public static boolean compareVersions(String newVersion, String oldVersion) {
		if (newVersion.equals(oldVersion)) {
			return false;
		}
		String s = newVersion.replaceAll("-", "\\.");
		String s1 = oldVersion.replaceAll("-", "\\.");
		String[] sNewVersion = s.split("\\.");
		String[] sOldVersion = s1.split("\\.");
		ArrayList<String> newVersionArray = new ArrayList<String>();
		ArrayList<String> oldVersionArray = new ArrayList<String>();
		newVersionArray.addAll(Arrays.asList(sNewVersion));
		oldVersionArray.addAll(Arrays.asList(sOldVersion));
		// Pad the shorter version with zeros so both have the same length
		if (newVersionArray.size() > oldVersionArray.size()) {
			int difference = newVersionArray.size() - oldVersionArray.size();
			for (int i = 0; i < difference; i++) {
				oldVersionArray.add("0");
			}

		} else {
			int difference = oldVersionArray.size() - newVersionArray.size();
			for (int i = 0; i < difference; i++) {
				newVersionArray.add("0");
			}

		}

		int index = 0;
		Iterator<String> iterator = newVersionArray.iterator();
		while (iterator.hasNext()) {
			String newPart = iterator.next();
			String oldPart = oldVersionArray.get(index);
			// A part that is not an integer falls back to case-insensitive string order. For
			// example, "2b" against "2a" compares as strings and returns true.
			try {
				int newVer = Integer.parseInt(newPart);
				int oldVer = Integer.parseInt(oldPart);
				if (newVer > oldVer) {
					return true;
				}
				if (newVer < oldVer) {
					return false;
				}
				index++;
			} catch (Exception exception) {
				exception.printStackTrace();
				int result = newPart.compareToIgnoreCase(oldPart);
				if (result < 0) {
					return false;
				}
				if (result > 0) {
					return true;
				}
				index++;
			}
		}
		// All parts were equal, for example "1.2" against "1.2.0" after padding, so the new
		// version is not newer.
		return false;
	}

}
