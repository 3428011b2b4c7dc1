/*
 * Base for the app's Robolectric tests. Before each test it starts web hosts serving stubs/web and
 * deletes the root shell log; after the test it stops the hosts. startMain launches the launcher
 * activity and moves the main looper past the splash. Robolectric records started activities
 * instead of starting them, so tap and follow build the activity a screen asked for. until polls
 * while the app's threads finish, and suLog reads the commands that su logged to the file SU_LOG
 * names.
 */
package com.pelraren.tw4manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Start;
import stubs.WebHosts;

/** Runs the app from its launcher with the web hosts serving stubs/web and the root shell stand-in on PATH. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * System.getenv returns null when SU_LOG is unset, and new File(null) throws, so the class
	 * cannot load without that variable.
	 */
	static final File SU_LOG = new File(System.getenv("SU_LOG"));
	WebHosts web;

	@Before
	public void startHosts() throws Exception {
		web = new WebHosts(new File("stubs/web"));
		// The log is deleted before each test, so suLog shows only the commands of the running
		// test.
		SU_LOG.delete();
	}

	@After
	public void stopHosts() {
		web.stop();
	}

	/** Main after its splash. */
	static Main startMain() throws Exception {
		Main main = (Main) Start.launch();
		// Two seconds of looper time gets past the splash; MainTest shows the menu appears after
		// 1900 ms and by 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return main;
	}

	static void click(ListView list, int position) {
		// getChildAt counts only the rows on screen, so it matches position only while the list is
		// not scrolled; header views count as positions too.
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	/** Taps a list entry and returns the activity the tap starts. */
	static Activity tap(Activity from, ListView list, int position) throws Exception {
		click(list, position);
		return follow(from);
	}

	/** Starts the activity that the screen asked for. */
	static Activity follow(Activity from) throws Exception {
		// getNextStartedActivity takes the intent that Robolectric recorded, and Start.open builds
		// and shows that activity.
		return Start.open(shadowOf(from).getNextStartedActivity());
	}

	/** The view the activity set as its content. */
	static View screen(Activity activity) {
		// android.R.id.content is the frame that holds the view given to setContentView, so its
		// first child is that view.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Lets the app's threads and its main looper run until done holds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds with a 10 ms sleep, about ten seconds, idling the main looper each
		// round so results that worker threads post can run.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * Waits for any toast, so a toast shown earlier in the same test is returned at once.
	 */
	static String toast() throws InterruptedException {
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static List<String> suLog() {
		try {
			// No log file means su never ran, which is given as an empty list.
			return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : new ArrayList<String>();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
