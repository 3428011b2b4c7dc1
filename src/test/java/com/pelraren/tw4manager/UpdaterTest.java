/*
 * Tests of the Updater screen, a list whose row 0 is the non-donor header. The rows after it are
 * clicked by position: 1 the changelog, 2 and 3 the launcher installs, 4 the manager's own update
 * check, 5 uninstall and 7 removal of the old launcher. The install rows raise a dialog whose
 * buttons choose an install as an app or into /system. The /system paths are checked through the
 * su log. installLauncher puts a package record for samsung.tw4.nextgen in Robolectric's package
 * manager, so uninstall sees it as an ordinary app or a system app.
 */
package com.pelraren.tw4manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.WebHosts;

public class UpdaterTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Updater updater;
	ListView list;

	void openUpdater() throws Exception {
		Main main = startMain();
		updater = (Updater) tap(main, (ListView) main.findViewById(R.id.main_list), 4);
		list = (ListView) screen(updater);
	}

	static AlertDialog installDialog() throws InterruptedException {
		// ProgressDialog is an AlertDialog as well, so it is excluded; this waits past the fetch
		// progress to the install choice.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the looper lets the work the click posted run before the test reads the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void installLauncher(int flags) {
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = "samsung.tw4.nextgen";
		launcher.applicationInfo = new ApplicationInfo();
		launcher.applicationInfo.packageName = launcher.packageName;
		// Flags 0 make an ordinary app and FLAG_SYSTEM a system app; the uninstall test uses both.
		launcher.applicationInfo.flags = flags;
		shadowOf(updater.getPackageManager()).installPackage(launcher);
	}

	@Test
	public void changelogAndTheHeaderOpenTheirPages() throws Exception {
		openUpdater();
		assertEquals(1, list.getHeaderViewsCount());
		click(list, 1);
		assertEquals("http://tw4updates.example/tw4/changelog", shadowOf(updater).getNextStartedActivity().getDataString());
		click(list, 0);
		assertEquals("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID",
				shadowOf(updater).getNextStartedActivity().getDataString());
	}

	@Test
	public void aNewerStableVersionIsDownloadedAndInstalledAsAnApp() throws Exception {
		openUpdater();
		click(list, 2);
		// The positive button installs as an app: the APK is downloaded from the HTTPS host and
		// handed to the package installer with an ACTION_VIEW intent.
		press(installDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent install = shadowOf(updater).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file:///sdcard/download/TW4Launcher.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved APK must match the file the host serves, byte for byte.
		File apk = new File("/sdcard/download/TW4Launcher.apk");
		assertArrayEquals(Files.readAllBytes(new File("stubs/web/https/tw4updates.example/tw4/TW4Launcher.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		apk.delete();
	}

	@Test
	public void aSystemInstallationCopiesTheLauncherIntoSystemApp() throws Exception {
		openUpdater();
		click(list, 2);
		// The neutral button on row 2 and the positive button on row 3 each remount /system
		// read-write and copy their APK into /system/app, as the log shows.
		press(installDialog(), AlertDialog.BUTTON_NEUTRAL);
		click(list, 3);
		press(installDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("mount -o remount,rw /system", "busybox cp /sdcard/download/TW4Launcher.apk /system/app/",
				"mount -o remount,rw /system", "busybox cp /sdcard/download/TW4Launcher_cm.apk /system/app/"), suLog());
		new File("/sdcard/download/TW4Launcher.apk").delete();
		new File("/sdcard/download/TW4Launcher_cm.apk").delete();
	}

	@Test
	public void aManagerVersionNotNewerIsUpToDate() throws Exception {
		openUpdater();
		click(list, 4);
		assertEquals("Your version is up 2 date!", toast());
		assertFalse(new File("/sdcard/download/TW4Manager.apk").exists());
	}

	@Test
	public void anAnswerTheHostLacksGivesTheErrorToast() throws Exception {
		web.stop();
		// The new hosts serve an empty temporary folder, so every request gets 404.
		web = new WebHosts(folder.getRoot());
		openUpdater();
		click(list, 2);
		assertEquals("Error while fetching informations..", toast());
	}

	@Test
	public void uninstallSendsTheIntentForAnAppAndRemovesASystemApp() throws Exception {
		openUpdater();
		// An ordinary app is removed through the system's ACTION_DELETE intent for its package.
		installLauncher(0);
		click(list, 5);
		Intent uninstall = shadowOf(updater).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:samsung.tw4.nextgen", uninstall.getDataString());

		// The same package is installed again with FLAG_SYSTEM; uninstall now runs through su
		// instead of an intent.
		installLauncher(ApplicationInfo.FLAG_SYSTEM);
		click(list, 5);
		// suLog returns the whole log, so the ACTION_DELETE case above ran no su commands.
		assertEquals(Arrays.asList("mount -o remount,rw /system", "busybox rm /system/app/TW4Launcher.apk",
				"busybox rm /system/app/TW4Launcher_cm.apk", "pm uninstall samsung.tw4.nextgen"), suLog());
	}

	@Test
	public void removeOldAndSaveLogGiveTheShellTheirCommands() throws Exception {
		openUpdater();
		// Row 7 removes the old launcher; menu item 0 then saves logcat to /mnt/sdcard/log.txt,
		// and until waits for its command because the commands may be logged after the click
		// returns.
		click(list, 7);
		shadowOf(updater).clickMenuItem(0);
		until(() -> suLog().contains("logcat -d -f /mnt/sdcard/log.txt"));
		assertEquals(Arrays.asList("mount -o remount,rw /system", "busybox rm /system/app/TW4Launcher.apk",
				"pm uninstall com.sec.android.app.twlauncher", "rm /mnt/sdcard/log.txt", "logcat -d -f /mnt/sdcard/log.txt"),
				suLog());
	}
}
