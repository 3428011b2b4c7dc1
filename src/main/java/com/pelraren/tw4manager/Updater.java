/*
 * Shows a list of launcher and manager actions: open the changelog, check for and install a newer
 * APK, uninstall the launcher, or remove an older launcher package through a root shell. A tap on
 * a download item first calls getUrlFor, which sets appFile and manager. A worker thread then
 * fetches the version file, compares it with the installed versionCode, and calls download.
 * download posts install(position) back to the UI thread, and install ends in installApk,
 * sometimes after an AlertDialog whose buttons come back through onClick and usedDialog. position,
 * manager, appFile and pg are written on the UI thread before the worker starts and read by it
 * afterwards.
 */
package com.pelraren.tw4manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Updater extends Activity implements OnClickListener , Runnable {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The click handler depends on this order: 0 changelog, 1 to 3 downloads, 4 uninstall, 5
		// is only a reminder with no action, and 6 removes the old package.
		String[] contents = new String[]{"Changelog", "Latest stable version" , "latest cyanogenmod version", "TW4 Manager" , "Uninstall" , "Don't forget to backup you homescreen before updating the launcher!" , "remove old tw4.5"};
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, contents);
		ListView lv = new ListView(this);
		setContentView(lv);
		// The same sdcard flag later decides whether clicked positions are shifted down by one, so
		// header and shift always agree.
		sdcard = Utils.checkSDCard(null, this);
		if (!sdcard) lv.addHeaderView(Utils.getAdView(this));
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				// the ad header shifts all items by one
				if (!sdcard) position--;
				// This can only happen when the header exists: clicking the header gives position
				// 0, which the shift turns into -1.
				if (position == -1) {openInBrowser("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"); return;}
				// Kept so that download can later pass it to install, which chooses the install
				// path from it.
				Updater.this.position = position;
				// For 1 to 3, getUrlFor runs on the UI thread before the worker starts, so appFile
				// and manager are already set when the worker reads them.
				if (position == 0) openInBrowser("http://tw4updates.example/tw4/changelog");
				else if (position < 4) getDownloadUrlAndVersion(getUrlFor(position));
				else if (position == 4) uninstall();
				else if (position == 6) uninstallOld();
			}
		});
		
	}

	/**
	 * Index of the last tapped item after the header shift; only 1 to 3 reach install.
	 */
	int position;
	private boolean sdcard=false;

	/**
	 * The /system remount comes before the shell commands, because the rm targets /system/app.
	 */
	private void uninstallOld() {
		String cmds = "" +
				"busybox rm /system/app/TW4Launcher.apk\n" +
				"pm uninstall com.sec.android.app.twlauncher\n" +
				"";
		Utils.mountSystemRW();
		Utils.execInSuShell(cmds);
	}

	private void uninstall() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo("samsung.tw4.nextgen", 0);
			// A package flagged as a system app gets its /system APKs deleted as root and is then
			// pm-uninstalled. Any other install goes to the platform uninstall screen. If the
			// package is not installed, NameNotFoundException is swallowed and nothing happens.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				String cmds = "" +
					   "busybox rm /system/app/TW4Launcher.apk\n" +
					   "busybox rm /system/app/TW4Launcher_cm.apk\n" +
					   "pm uninstall samsung.tw4.nextgen\n" +
					   "";
				Utils.mountSystemRW();
				Utils.execInSuShell(cmds);
			}
			else {
				Uri packageURI = Uri.parse("package:samsung.tw4.nextgen");
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
			}

		} catch (NameNotFoundException e) {
		}	
		

	}

	private void openInBrowser(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}


	/**
	 * Maps a list index to its version endpoint and target file. manager is reset on every call,
	 * so only index 3 compares against this app's own version.
	 */
	private String getUrlFor(int which) {	
		String name = null, url = null;
		manager = false;
		switch (which) {
		case 1:name = "TW4Launcher.apk";
			url = "https://tw4updates.example/tw4/stable";
			break;
		case 2:name = "TW4Launcher_cm.apk";
			url = "https://tw4updates.example/tw4/cm";
			break;
		case 3:name = "TW4Manager.apk";
			manager = true;
			url = "https://tw4updates.example/tw4/manager";
			break;
		}
		// Example: which 2 gives /sdcard/download/TW4Launcher_cm.apk.
		appFile = new File("/sdcard/download/", name);
		return url;
	}

	/**
	 * Stored in usedDialog so the one shared onClick can tell which dialog's buttons were pressed.
	 */
	public static final int DIALOG_CM = 0, DIALOG_NORMAL = 1;
	private ProgressDialog pg;
	public int usedDialog;
	private boolean manager;
	private File appFile;
	/**
	 * Created on the UI thread when the activity is built, so runnables posted from worker threads
	 * run on the main thread.
	 */
	private final Handler handler = new Handler();


	private void getDownloadUrlAndVersion(final String url) {
		// The dialog is not cancelable, so it stays up until the worker dismisses it on every exit
		// path.
		pg = new ProgressDialog(this);
		pg.setMessage("Fetching informations...");
		pg.setCancelable(false);
		new Thread() {
			public void run() {
				try {
					URL apiUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
					connection.setRequestMethod("GET"); 
					connection.setDoOutput(false);
					connection.connect(); 

					// first line: latest version code, second line: download url
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// The response is expected to have two lines. If the second is missing,
					// result[1] is null and download receives null.
					String[] result = {reader.readLine(), reader.readLine()};
					reader.close();
					connection.disconnect();

					// If the package is not installed, NameNotFoundException skips the comparison
					// and downloads straight away, as for a fresh install.
					try {
						int myVersion;
						// manager (set by getUrlFor) decides whether this app or the launcher
						// supplies the installed version.
						if (manager) myVersion = getPackageManager().getPackageInfo("com.pelraren.tw4manager", 0).versionCode;
						else myVersion = getPackageManager().getPackageInfo("samsung.tw4.nextgen", 0).versionCode;
						Log.e("version", myVersion+"");
						// Example: server 12 and installed 12 gives the up-to-date toast; server
						// 13 goes on to download. Non-numeric text throws NumberFormatException,
						// which the outer catch turns into the error toast.
						int latestVersion = Integer.parseInt(result[0]); 
						if (latestVersion <= myVersion) {
							postToast("Your version is up 2 date!");
							pg.dismiss();
							return;
						}
						download(result[1]);
					} catch (NameNotFoundException e) {
						download(result[1]);				
					}
					pg.dismiss();
				} catch (Exception e) {pg.dismiss(); postToast("Error while fetching informations..");e.printStackTrace();}
			}
		}.start();
		pg.show();
	}

	/**
	 * which is the stored position. Index 3 always goes to the package installer. An installed
	 * launcher is reinstalled where it already lives, judged by FLAG_SYSTEM. If it is missing, the
	 * user chooses: the cm build offers only /system or cancel, the normal build offers data or
	 * /system. Always returns false.
	 */
	private boolean install(int which) {
		if (which == 3) installApk(false);
		else {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo("samsung.tw4.nextgen", 0);
			installApk((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
		} catch (NameNotFoundException e) {
			if (which == 2) {
				usedDialog = DIALOG_CM;
				new AlertDialog.Builder(this)
				.setTitle("Install location")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("The cyanogenmod version can only be installed on /system and adds the feature to kill running app" +
						"like the settings app does. This will require root and busybox. If you want a normal " +
						"installation, choose the normal version.")
				.setPositiveButton("/system installation", Updater.this)
				.setNegativeButton("cancel", this).show();
			}
			else {
				usedDialog = DIALOG_NORMAL;
				new AlertDialog.Builder(this)
				.setTitle("Install location")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("Do you want to install the launcher as normal app on /data/app/" +
						" or on /system/app (requires root), which gives you the ability to delete apps")
						.setPositiveButton("normal installation", this)
						.setNeutralButton("/system installation", this).show();
			}
		}
		}
		return false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Normal dialog: positive installs normally and neutral installs to /system. cm dialog:
		// only positive installs, and cancel just closes it.
		if (usedDialog == DIALOG_NORMAL) {
			dialog.dismiss();
			installApk(which == DialogInterface.BUTTON_NEUTRAL);
		}
		else {
			dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE) installApk(true);
		}

	}


	private void installApk(final boolean systemApp) {
		// A normal install hands the downloaded file to the package installer. A /system install
		// copies it into /system/app as root.
		if (!systemApp) {
			Intent promptInstall = new Intent(Intent.ACTION_VIEW)
			.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
			startActivity(promptInstall);
		}
		else {
			Utils.mountSystemRW();
			String cmds = "" +
					"busybox cp " + appFile.getAbsolutePath() + " /system/app/\n" +
					"";
			Utils.execInSuShell(cmds);
		}

	}


	/**
	 * Runs on the worker thread, so every UI change is posted through handler. install is posted
	 * rather than called directly because it starts activities and shows dialogs.
	 */
	private void download(final String url) {
		// Creates /sdcard/download/ if it does not exist, so downloadFile has a directory to write
		// into.
		appFile.getParentFile().mkdirs();
		handler.post(new Runnable() {
			public void run() {
				pg.setMessage("Downloading latest version...");
			}
		});
		try {
			Utils.downloadFile(url, appFile.getAbsolutePath());
			handler.post(new Runnable() {
				public void run() {
					install(position);
				}
			});
			pg.dismiss();	
		} catch (MalformedURLException e) {e.printStackTrace(); pg.dismiss(); postToast("error: " + e.getMessage());}
		catch (IOException e) { e.printStackTrace(); pg.dismiss(); postToast("error: " + e.getMessage());}
	}

	/**
	 * Can be called from any thread, because the Toast is always built on the main thread.
	 */
	private void postToast(final String msg) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(Updater.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "save log to sdcard").setIcon(android.R.drawable.ic_menu_upload);		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item triggers this, and a new thread is used because starting su and the sleep
		// below both block.
		new Thread(this).start();
		return true;
	}

	@Override
	public void run() {
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream out = new DataOutputStream(process.getOutputStream());
			out.writeBytes("rm /mnt/sdcard/log.txt\n");
			out.writeBytes("logcat -d -f /mnt/sdcard/log.txt\n");
			out.flush();
			// The shell gets no completion signal, so the 500 ms wait gives it time to run both
			// commands before its input is closed and the process destroyed.
			Thread.sleep(500);
			out.close();
			process.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
