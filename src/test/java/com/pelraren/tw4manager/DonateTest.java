/*
 * Tests of the donor check. Verify Donation is tried with no google account, with an account the
 * donations host does not know, and with the hosts stopped. A stored name that matches no account
 * on the phone is also tried. A non-donor shows as the five-entry main menu and the one header on
 * the Updater list; the last test also calls Utils.checkSD directly.
 */
package com.pelraren.tw4manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DonateTest extends AppTest {
	final Context app = RuntimeEnvironment.getApplication();

	static void verify() throws Exception {
		Main main = startMain();
		// Entry 3 of the main menu is Verify Donation (see MainTest); child 1 of Donate's content
		// view is then clicked to start the check.
		Donate donate = (Donate) tap(main, (ListView) main.findViewById(R.id.main_list), 3);
		((ViewGroup) screen(donate)).getChildAt(1).performClick();
	}

	void addGoogleAccount(String name) {
		// Robolectric's shadow AccountManager holds this account, so
		// getAccountsByType("com.google") in Utils.checkSDCard returns it.
		shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
	}

	@Test
	public void withoutAGoogleAccountThereIsNothingToVerify() throws Exception {
		verify();
		assertEquals("no google account to verify!", toast());
	}

	@Test
	public void anAccountTheHostDoesNotKnowIsRefusedAndStaysANonDonor() throws Exception {
		addGoogleAccount("someone@gmail.com");
		verify();
		assertEquals("Could not verify your google account", toast());
		// Five menu entries, Verify Donation still among them, is the non-donor menu.
		assertEquals(5, ((ListView) startMain().findViewById(R.id.main_list)).getAdapter().getCount());
	}

	@Test
	public void anUnreachableHostGivesTheNetworkError() throws Exception {
		// After stop the proxy properties still name the closed ports, so the app's request fails
		// to connect.
		web.stop();
		verify();
		assertEquals("An error occured..\n Please ensure that you have a working internet connection", toast());
	}

	@Test
	public void aStoredNameOfNoAccountOnThePhoneIsNoDonor() throws Exception {
		addGoogleAccount("someone@gmail.com");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// These values are written before Main starts, so its check reads them; meh false means
		// the stored name is compared as plain text, and it matches no account.
		prefs.edit().putString("abcKKTHXBAI", "nobody@gmail.com").putBoolean("donate", true).putBoolean("meh", false).commit();
		Main main = startMain();
		ListView menu = main.findViewById(R.id.main_list);
		assertEquals(5, menu.getAdapter().getCount());
		Updater updater = (Updater) tap(main, menu, 4);
		// The one header view on the Updater list is the donation header; UpdaterTest shows that a
		// click on row 0 opens a PayPal page.
		assertEquals(1, ((ListView) screen(updater)).getHeaderViewsCount());

		// an encrypted name is compared encrypted
		prefs.edit().putString("abcKKTHXBAI", "someone@gmail.com").putBoolean("meh", true).commit();
		// With meh true, checkSDCard encrypts each account name and compares it with this plain
		// stored name, so even the name of an account on the phone does not match.
		assertFalse(Utils.checkSD(app));
	}
}
