/*
 * Lists widget APKs in two groups with checkboxes, then downloads each checked one and replaces
 * its copy in /system/app through a root shell. Three parallel lists hold the data: groups has the
 * titles, widgets the file names for each group, and urls the download addresses at the same group
 * and child indices. The adapter keeps one checked flag per widget in a flat array, indexed from
 * the group and child position. The "apply selected" menu item walks those flags on a worker
 * thread, keeps a progress dialog updated, and remounts /system read-only when done.
 */
package com.pelraren.tw4manager;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class WidgetDownloader extends ExpandableListActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Groups, file names and URLs must be added in the same order and with equal lengths,
		// because applying reads widgets.get(a).get(b) together with urls.get(a).get(b).
		groups.add("SGS1 Widgets - by widgetfan");
		ArrayList<String> list = new ArrayList<String>();
		list.add("BuddiesNow.apk");
		list.add("SamsungWidget_CalendarClock.apk");
		list.add("SamsungWidget_FeedAndUpdate.apk");
		list.add("SamsungWidget_ProgramMonitor.apk");
		list.add(     "SamsungWidget_StockClock.apk");
		list.add("Days.apk");
		list.add("InfoAlarm.apk");
		widgets.add(list);
		
		list = new ArrayList<String>();
		list.add(     "https://forum.xda-developers.com/attachment.php?attachmentid=631154&d=1308594549");
		list.add(      "https://forum.xda-developers.com/attachment.php?attachmentid=631155&d=1308594582");
		list.add(      "https://forum.xda-developers.com/attachment.php?attachmentid=631156&d=1308594582");
		list.add(      "https://forum.xda-developers.com/attachment.php?attachmentid=631157&d=1308594582");
		list.add(     "https://forum.xda-developers.com/attachment.php?attachmentid=631158&d=1308594582");
		list.add("https://forum.xda-developers.com/attachment.php?attachmentid=631159&d=1308594602");
		list.add("https://forum.xda-developers.com/attachment.php?attachmentid=631160&d=1308594670");
		urls.add(list);
		
		groups.add("SGS2 Widgets - by clockmaker");
		
		list = new ArrayList<String>();
		list.add("TwCalendarAppWidget.apk");
		list.add("SamsungWidget_ProgramMonitor.apk");
		list.add("Days.apk");
		list.add("DualClock.apk");
		list.add("AnalogClock.apk");
		list.add("ClockPackage.apk");
		widgets.add(list);
		
		list = new ArrayList<String>();
		list.add("https://forum.xda-developers.com/attachment.php?attachmentid=687338&d=1313238042");
		list.add("https://forum.xda-developers.com/attachment.php?attachmentid=687339&d=1313238042");
		list.add("https://forum.xda-developers.com/attachment.php?attachmentid=687340&d=1313238042");
		list.add("https://forum.xda-developers.com/attachment.php?attachmentid=687341&d=1313238042");
		list.add("https://forum.xda-developers.com/attachment.php?attachmentid=687419&d=1313241400");
		list.add("https://forum.xda-developers.com/attachment.php?attachmentid=687420&d=1313241400");
		urls.add(list);
		// The adapter is created only after the lists are filled, because its constructor sizes
		// checked from widgets.
		setListAdapter(new WidgetListAdapter());

	}

	/**
	 * Filled once in onCreate and read both by the adapter and by the apply thread.
	 */
	public final ArrayList<String> groups = new ArrayList<String>();
	public final ArrayList<ArrayList<String>> widgets = new ArrayList<ArrayList<String>>();
	public final ArrayList<ArrayList<String>> urls = new ArrayList<ArrayList<String>>();

	/**
	 * Cached in each row's tag so recycled rows skip findViewById. Group rows fill only text and
	 * leave check null.
	 */
	static class ViewHolder {
		CheckBox check;

		TextView text;
	}

	public class WidgetListAdapter extends BaseExpandableListAdapter {
		
		private final boolean[] checked;
		/**
		 * Gives one slot per widget across all groups, 7 + 6 = 13 here.
		 */
		public WidgetListAdapter() {
			int i = 0;
			for (ArrayList<String> group : widgets)
				i += group.size();
			checked = new boolean[i];
		}
		public boolean[] getChecked() {
			return checked;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.widget_list_item, null);
				holder.text = ((TextView) convertView.findViewById(R.id.widget_list_item_text));
				holder.check = ((CheckBox) convertView.findViewById(R.id.widget_list_item_checkbox));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(widgets.get(groupPos).get(childPos));
			// flat index into checked across all groups
			final int pos = (groupPos > 0 ? widgets.get(groupPos - 1).size() : 0) + childPos;
			// The listener is replaced before setChecked, so restoring a recycled row writes to
			// this row's slot and not the previous row's. Example: group 1, child 2 gives 7 + 2 =
			// 9.
			holder.check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					checked[pos] = isChecked;
				}
			});
			// Restores the stored state, because a recycled checkbox may still show another row's
			// tick.
			holder.check.setChecked(checked[pos]);
			return convertView;
		}
		@Override
		public int getChildrenCount(int groupPosition) {
			return widgets.get(groupPosition).size();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}
		@Override
		public int getGroupCount() {
			return groups.size();
		}
		@Override
		public long getGroupId(int groupPosition) {
			// Every group has id 0, and hasStableIds reports false to match.
			return 0;
		}
		@Override
		public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.widgets_list_item_group, null);
				holder.text = ((TextView) convertView.findViewById(R.id.widgets_list_item_groups_text));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(groups.get(groupPos));
			return convertView;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, "apply selected");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final ProgressDialog pg = new ProgressDialog(this);
		// checked is the adapter's own array, not a copy, so it reflects the current ticks. The
		// count gives the total shown as "i/max" in the progress text.
		final boolean[] checked = ((WidgetListAdapter) getExpandableListAdapter()).getChecked();
		int count = 0;
		for (boolean cc : checked) if (cc) count++;
		final int maxCount = count;
		new Thread() {
			public void run() {
				// Remounted once before the loop and back to read-only after it, so every copy
				// happens inside one writable window.
				Utils.mountSystemRW();
				int i = 0;
				for (int a = 0 ;  a < widgets.size() ; a++) {
					for (int b = 0 ; b < widgets.get(a).size() ; b++) {
					// Uses the same flat index as getChildView, so it reads the slots the
					// checkboxes wrote.
					int pos = (a > 0 ? widgets.get(a - 1).size() : 0) + b;
					if (!checked[pos]) continue;
					i++;
					{
					final int posa = a, posb = b;
					final int posi = i;
					// The progress dialog is updated via runOnUiThread because this loop runs on
					// the worker thread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							pg.setMessage(posi + "/" + maxCount + ":  Downloading & applying " + widgets.get(posa).get(posb));
						}
					});
					}
					// The APK is downloaded to /sdcard, then the root shell removes any existing
					// copy and its .odex, copies the new file in, and deletes the download.
					// waitFor returns after the shell exits on closed input, so widgets are
					// applied one at a time. An IOException only shows a toast, and the loop moves
					// on to the next widget.
					try {
					String file = widgets.get(a).get(b);
					Utils.downloadFile(urls.get(a).get(b), "/sdcard/" + file);
					Process process = Runtime.getRuntime().exec("su");
					DataOutputStream out = new DataOutputStream(process.getOutputStream());
					out.writeBytes("busybox rm " + "/system/app/" + file + "\n");
					out.writeBytes("busybox rm " + "/system/app/" + file.replace(".apk", ".odex") + "\n");
					out.writeBytes("busybox cp " + "/sdcard/" + file + " /system/app/\n");
					out.writeBytes("busybox rm " + "/sdcard/" + file + "\n");
					out.flush();
					out.close();
					process.waitFor();
					} catch (IOException ee) {
						final String failed = widgets.get(a).get(b);
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(WidgetDownloader.this, "Error while applying " + failed, Toast.LENGTH_LONG).show();
							}
						});
					} catch (InterruptedException ee) {}
					}
					
				}
				// Reached even when some widgets failed, so /system is always remounted and the
				// dialog closed.
				Utils.mountSystemRO();
				pg.dismiss();
			}
		}.start();

		pg.show();


		return true;
	}


}
