/*
 * Static helpers for the donor check, a banner view for non-donors, a plain HTTP download to a
 * file, and commands run as root. checkSDCard reads a donate flag, a stored name and the meh flag
 * from shared preferences. It compares the name, plain or encrypted with SimpleCrypto under SEED,
 * against the google accounts on the phone. The /system remount helpers and other callers go
 * through execInSuShell, which writes command lines to the standard input of su.
 */
package com.pelraren.tw4manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
	// the seed Donate encrypts the donor's account name with
	private static final String SEED = "PLACEHOLDER_KEY";

	/**
	 * Passing null makes checkSDCard use the default shared preferences.
	 */
	public static boolean checkSD(Context c) {
		return checkSDCard(null, c);
	}

	/**
	 * Is the user a donor? Donate stores the verified account name; it has to match a google account on this phone.
	 * 
	 * @param prefs the preferences Donate writes to, or null for the default ones
	 */
	public static boolean checkSDCard(SharedPreferences prefs, Context c) {
		if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String stored = prefs.getString("abcKKTHXBAI", null);
		// Both the donate flag and a stored name are needed; without either the method returns
		// before it asks AccountManager for accounts.
		if (!prefs.getBoolean("donate", false) || stored == null) return false;
		// meh picks the form of the stored name: true means it holds the hex from
		// SimpleCrypto.encrypt of the account name, false means the plain name.
		boolean meh = prefs.getBoolean("meh", false);
		// One matching google account is enough; with no google accounts the loop does not run and
		// the result is false.
		for (Account a : AccountManager.get(c).getAccountsByType("com.google")) {
			try {
				if (stored.equals(meh ? SimpleCrypto.encrypt(SEED, a.name) : a.name)) return true;
			} catch (Exception e) {
				// An account whose encryption throws is skipped, and the loop goes on with the
				// next one.
				e.printStackTrace();
			}
		}
		return false;
	}

	public static View getAdView(Context c) {
		TextView tx = new TextView(c);
		tx.setText("Like the TW4 Manager? Tap here to donate and this header is gone.");
		tx.setTextColor(Color.WHITE);
		tx.setBackgroundColor(Color.rgb(0, 90, 160));
		tx.setPadding(16, 16, 16, 16);
		return tx;
	}

	public static void downloadFile(String url, String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status but 200 throws with the code and the URL in the message, a 206 or a 3xx
			// the connection does not follow included.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " for " + url);
			}
			File f = new File(path);
			// Missing parent folders are created; a bare file name has no parent, so getParentFile
			// returns null and this line throws.
			f.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(f);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream and 0 only for an empty buffer, so the test
			// > 0 ends the loop at the end of the body.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} finally {
			connection.disconnect();
		}
	}

	public static void mountSystemRW() {
		// The trailing newline ends the command line for the shell; execInSuShell sends the text
		// exactly as given.
		execInSuShell("mount -o remount,rw /system\n");
	}

	public static void mountSystemRO() {
		execInSuShell("mount -o remount,ro /system\n");
	}

	/** Runs the commands, one a line, in a root shell and waits for it to finish. */
	public static void execInSuShell(String cmds) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream out = new DataOutputStream(process.getOutputStream());
			out.writeBytes(cmds);
			// Closing the stream gives the shell end of input, so it exits after the last line;
			// without this, waitFor would wait forever.
			out.close();
			// The shell's exit code is not read: only a failure to start su or an interrupt
			// reaches the catch blocks, and these print the stack trace instead of throwing.
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
