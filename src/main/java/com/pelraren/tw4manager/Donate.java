/*
 * Confirms a donation by downloading a list of known users into the cache and checking whether any
 * line contains the name of a Google account on the device. The click handler runs doVerify on a
 * new thread because it does network and file work, and every message reaches the user through
 * postToast, which posts onto the activity's handler. On a match, the account name is passed
 * through SimpleCrypto.encrypt and saved with donate=true in the default shared preferences.
 */
package com.pelraren.tw4manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Donate extends Activity implements View.OnClickListener {
	/**
	 * Created with the activity on the UI thread, so the runnables posted to it run there; the
	 * worker thread must show Toasts through it.
	 */
	private final Handler handler = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView txView = new TextView(this);
		txView.setText("Press the button to verify with your gmail account that you donated. :)");
		ll.addView(txView);
		Button btn = new Button(this);
		btn.setText("GO");
		btn.setOnClickListener(this);
		ll.addView(btn);

		setContentView(ll);
	}


	@Override
	public void onClick(View v) {
		new Thread() {
			@Override
			public void run() {
				Donate.this.doVerify();
			}
		}.start();
	}

	private void doVerify() {
		try {
			File f = new File(getCacheDir(), "known_users");
			// An IOException from this download, or from opening or reading the file, jumps to the
			// catch at the end and shows the connection message.
			Utils.downloadFile("http://donations.example/tw4/known_users", f.getAbsolutePath());
			BufferedReader br = new BufferedReader(new FileReader(f));
			boolean verificationResult = false;
			Account[] accounts = AccountManager.get(Donate.this).getAccountsByType("com.google");
			// With no Google accounts the list is never read, and only the "no google account"
			// message appears.
			if (accounts.length != 0) {
				String accountName = null;
				while (br.ready()) {
					String line = br.readLine();
					for (Account a : accounts) {
						// This is a substring test, so a line counts as soon as it contains an
						// account name anywhere in it.
						if (line.contains(a.name)) {
							verificationResult = true;
							accountName = a.name;
							break;
						}
					}
					// stop reading at the first line matching one of the accounts
					if (verificationResult) {
						break;
					}
				}
				f.delete();
				if (verificationResult == false) {
					postToast("Could not verify your google account");
					return;
				}
				// Records whether encryption succeeded; if encrypt throws, meh is stored as false.
				boolean meh = true;
				try {
					accountName = SimpleCrypto.encrypt("PLACEHOLDER_KEY", accountName);
				} catch (Exception e) {
					meh = false;
				}
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Donate.this);
				prefs.edit().putString("abcKKTHXBAI", accountName).putBoolean("donate", true).putBoolean("meh", meh)
						.commit();
				postToast("Verified. :)");
			} else {
				postToast("no google account to verify!");
			}
		} catch (IOException e) {
			postToast("An error occured..\n Please ensure that you have a working internet connection");
		}
	}

	private void postToast(final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Donate.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
