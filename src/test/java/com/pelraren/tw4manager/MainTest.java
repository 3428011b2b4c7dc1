/*
 * Checks the start of the app and its main menu. The launcher activity first shows the fr4gg0r
 * splash image, and the menu list exists only once between 1900 and 2000 ms of looper time have
 * passed. The test then checks the five entries' titles in order and that entries 0, 1, 3 and 4
 * start their screens.
 */
package com.pelraren.tw4manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import stubs.Start;

public class MainTest extends AppTest {

	@Test
	public void startShowsSplashThenTheNonDonorMenu() throws Exception {
		Main main = (Main) Start.launch();
		ImageView splash = (ImageView) screen(main);
		assertEquals(R.drawable.fr4gg0r, shadowOf(splash.getDrawable()).getCreatedFromResId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, main.findViewById(R.id.main_list));
		// No list at 1900 ms and a list at 2000 ms puts the switch between the two; startMain's
		// two seconds rely on this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = main.findViewById(R.id.main_list);
		String[] entries = { "Themes", "Widgets", "Tutorials", "Verify Donation", "Check for Updates & Uninstall" };
		assertEquals(entries.length, list.getAdapter().getCount());
		for (int i = 0; i < entries.length; i++) {
			// getView with a null convertView builds each row from the adapter, not from what the
			// list shows on screen.
			assertEquals(entries[i], ((TextView) list.getAdapter().getView(i, null, list)).getText());
		}
	}

	@Test
	public void menuOpensEachScreen() throws Exception {
		Main main = startMain();
		ListView list = main.findViewById(R.id.main_list);
		assertTrue(tap(main, list, 0) instanceof Themes);
		assertTrue(tap(main, list, 1) instanceof WidgetDownloader);
		assertTrue(tap(main, list, 3) instanceof Donate);
		assertTrue(tap(main, list, 4) instanceof Updater);
	}
}
