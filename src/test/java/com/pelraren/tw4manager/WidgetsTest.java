/*
 * Tests of WidgetDownloader, an expandable list of two widget groups with a checkbox on each
 * child. The second test checks two widgets, runs menu item 1 and reads the su log. For each
 * checked widget, in group order, the log shows the old apk and odex removed from /system/app, the
 * downloaded apk copied in and then deleted from /sdcard. All of it runs between one remount
 * read-write and one remount read-only.
 */
package com.pelraren.tw4manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class WidgetsTest extends AppTest {

	static WidgetDownloader openWidgets() throws Exception {
		Main main = startMain();
		return (WidgetDownloader) tap(main, (ListView) main.findViewById(R.id.main_list), 1);
	}

	@Test
	public void listsBothGroupsWithACheckboxEach() throws Exception {
		WidgetDownloader widgets = openWidgets();
		ExpandableListView list = widgets.getExpandableListView();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		// Only group 1's header text is checked.
		assertEquals("SGS2 Widgets - by clockmaker", ((TextView) adapter.getGroupView(1, false, null, list)).getText());
		assertEquals(7, adapter.getChildrenCount(0));
		assertEquals(6, adapter.getChildrenCount(1));
		// getChildView with a null convertView builds a fresh row, so an unchecked box is the
		// default state.
		CheckBox check = adapter.getChildView(1, 5, true, null, list).findViewById(R.id.widget_list_item_checkbox);
		assertEquals(false, check.isChecked());
	}

	@Test
	public void applySelectedInstallsExactlyTheCheckedWidgets() throws Exception {
		WidgetDownloader widgets = openWidgets();
		ExpandableListView list = widgets.getExpandableListView();
		// Clicking the boxes checks child 1 of group 0 and child 3 of group 1; the log shows these
		// are CalendarClock and DualClock.
		list.getExpandableListAdapter().getChildView(0, 1, false, null, list).findViewById(R.id.widget_list_item_checkbox).performClick();
		list.getExpandableListAdapter().getChildView(1, 3, false, null, list).findViewById(R.id.widget_list_item_checkbox).performClick();
		shadowOf(widgets).clickMenuItem(1);
		// The remount read-only is the last command, so once it is logged the whole install has
		// run.
		until(() -> suLog().contains("mount -o remount,ro /system"));
		assertEquals(Arrays.asList("mount -o remount,rw /system",
				"busybox rm /system/app/SamsungWidget_CalendarClock.apk",
				"busybox rm /system/app/SamsungWidget_CalendarClock.odex",
				"busybox cp /sdcard/SamsungWidget_CalendarClock.apk /system/app/",
				"busybox rm /sdcard/SamsungWidget_CalendarClock.apk",
				"busybox rm /system/app/DualClock.apk",
				"busybox rm /system/app/DualClock.odex",
				"busybox cp /sdcard/DualClock.apk /system/app/",
				"busybox rm /sdcard/DualClock.apk",
				"mount -o remount,ro /system"), suLog());
		File apk = new File("/sdcard/DualClock.apk");
		// WebHosts appends ?query to the path to find the file, so the query string is part of
		// this file name; the saved apk must match it byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/web/https/forum.xda-developers.com/attachment.php?attachmentid=687341&d=1313238042").toPath()),
				Files.readAllBytes(apk.toPath()));
		// Files under /sdcard stay between tests, so the downloads are removed here.
		apk.delete();
		new File("/sdcard/SamsungWidget_CalendarClock.apk").delete();
	}
}
