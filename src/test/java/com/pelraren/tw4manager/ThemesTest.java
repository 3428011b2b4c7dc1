/*
 * Tests of the Themes screen, run against the sample themes list or against a list a test serves
 * from a temporary folder. refreshedThemes runs the refresh from Themes' options menu, waits for
 * it to finish or fail, and opens Themes again to see the result. choose taps a row and then an
 * action in the popup the tap opens: 0 is view and 1 is download. The tests check the rows, the
 * news gallery, the view intent, the saved zip, the refusal of a zip name that leaves the themes
 * folder, and the error for a missing list.
 */
package com.pelraren.tw4manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.WebHosts;

public class ThemesTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Refreshes the list from Themes' menu, then opens Themes again. */
	static Themes refreshedThemes(Main main) throws Exception {
		ListView menu = main.findViewById(R.id.main_list);
		Themes themes = (Themes) tap(main, menu, 0);
		// Menu item 0 is the refresh; Themes either finishes, or shows a toast on the error path,
		// so the wait ends on either.
		shadowOf(themes).clickMenuItem(0);
		until(() -> themes.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		// A new Themes is opened because the one that ran the refresh may have finished.
		return (Themes) tap(main, menu, 0);
	}

	/** Serves a themes list of the test's own instead of the sample. */
	void serveThemesList(String list) throws Exception {
		// The hosts in use are stopped first; the new ones, on new ports, then set the proxy
		// properties to themselves.
		web.stop();
		File dir = new File(folder.getRoot(), "http/themes.example/android/TW45");
		dir.mkdirs();
		// With null the folder holds no themesList, so the host answers 404 for it.
		if (list != null) {
			Files.write(new File(dir, "themesList").toPath(), list.getBytes());
			// Ocean.zip is copied in so that a download from the served list still finds a file.
			Files.copy(new File("stubs/web/http/themes.example/android/TW45/Ocean.zip").toPath(), new File(dir, "Ocean.zip").toPath());
		}
		web = new WebHosts(folder.getRoot());
	}

	static void choose(Themes themes, int theme, int action) {
		ListView list = themes.findViewById(R.id.contentList);
		list.performItemClick(list.getChildAt(theme), theme, theme);
		// Robolectric keeps the latest PopupWindow shown; the children of its content view are the
		// actions in the order they were added.
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.getChildAt(action).performClick();
	}

	@Test
	public void refreshFillsTheListAndTheNewsGallery() throws Exception {
		Themes themes = refreshedThemes(startMain());
		ListView list = themes.findViewById(R.id.contentList);
		// Three rows come from the sample list; the check i != 1 says that the second row has no
		// icon and the other two do.
		assertEquals(3, list.getAdapter().getCount());
		String[][] rows = { { "Dark Glass", "Dark dock and glass icons" }, { "Plain Light", "A light theme without extras" },
				{ "Ocean", "Blue gradients and round icons" } };
		for (int i = 0; i < rows.length; i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.title)).getText());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.discription)).getText());
			assertEquals(i != 1, ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
		}
		Gallery gallery = startMain().findViewById(R.id.newsGallery);
		// The main screen's news gallery shows two pictures once the refresh has run.
		assertEquals(2, gallery.getAdapter().getCount());
	}

	@Test
	public void viewOpensTheDescriptionAndDownloadSavesTheZip() throws Exception {
		Themes themes = refreshedThemes(startMain());
		// Row 0 with action 0 opens the theme's description page with an ACTION_VIEW intent.
		choose(themes, 0, 0);
		Intent view = shadowOf(themes).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://themes.example/android/TW45/DarkGlass.html", view.getDataString());

		// The file is deleted first, so a true result from zip.delete() at the end proves that
		// this download wrote it.
		File zip = new File("/sdcard/.TW4Themes/Ocean.zip");
		zip.delete();
		choose(themes, 2, 1);
		assertEquals("Sucessfully downloaded", toast());
		assertTrue(zip.delete());
	}

	@Test
	public void aZipNameOutsideTheThemesFolderIsRefused() throws Exception {
		// The fourth field, the zip name, climbs out of the themes folder with ../; the test
		// expects the download to fail and leave no /sdcard/Ocean.zip.
		serveThemesList("Escape;x;http://themes.example/android/TW45/Ocean.zip;../Ocean.zip;null;null\n");
		Themes themes = refreshedThemes(startMain());
		choose(themes, 0, 1);
		assertEquals("Error while downloading theme!", toast());
		assertFalse(new File("/sdcard/Ocean.zip").exists());
	}

	@Test
	public void aListTheHostLacksGivesTheErrorToast() throws Exception {
		serveThemesList(null);
		refreshedThemes(startMain());
		assertEquals("Error while fetching latest themes list!", toast());
	}
}
