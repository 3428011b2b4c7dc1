/*
 * Lists downloadable themes stored in a local SQLite table, lets the user open a theme's
 * description page or download its zip, and refreshes the table from a remote semicolon-separated
 * list. Background threads never touch views: they set runnableCode (plus status and maxStatus)
 * and call runOnUiThread(this), so run() acts as a dispatcher that shows a toast, updates the
 * progress dialog or restarts the activity. A refresh deletes and refills the table, downloads
 * icons into the cache as pic0, pic1 and so on, then restarts so onCreate rebuilds the adapter
 * from the database. themesList holds one five-string row per theme, indexed by TITLE through
 * DESCRIPTION_URL.
 */
package com.pelraren.tw4manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class Themes extends Activity implements Runnable, QuickAction.OnActionItemClickListener {
	private static final String DB_NAME = "themes";
	private static final String THEMES_TABLE = "themes";
	/**
	 * These codes are written to runnableCode and read by run(). They share one value space with
	 * OK, ERROR and ERROR_LIST, so every value must stay distinct.
	 */
	private static final int RESTART_ACTIVITY = 5;
	private static final int STATUS_PARSING = 3;
	private static final int STATUS_LOADING_PICS = 4;

	private static final int ERROR = 1;
	private static final int ERROR_LIST = 2;
	private static final int OK = 0;
	/**
	 * Indexes into each inner themesList row, following the column order getThemes reads.
	 */
	private static final int TITLE = 0;
	private static final int DESCRIPTION = 1;
	private static final int URL = 2;
	private static final int ZIPNAME = 3;
	private static final int DESCRIPTION_URL = 4;

	private class ThemeListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private final ArrayList<Drawable> icons;

		public ThemeListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// themesList must already be assigned before this adapter is built, as onCreate
			// ensures. Its size is only a capacity hint here, because getThemes fills it
			// afterwards.
			icons = new ArrayList<Drawable>(themesList.size());
			getThemes();
		}

		/**
		 * Reads every table row into themesList and icons in the same order, so icons.get(i)
		 * belongs to themesList.get(i). The table is created if missing, so a first launch shows
		 * an empty list instead of failing the query.
		 */
		public void getThemes() {
			SQLiteDatabase db = openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + THEMES_TABLE
					+ " (title TEXT, description TEXT, url TEXT, zipName TEXT, descriptionUrl TEXT, iconPath TEXT);");
			Cursor c = db.query(THEMES_TABLE, null, null, null, null, null, null);
			while (c.moveToNext()) {
				final ArrayList<String> local = new ArrayList<String>(5);
				themesList.add(local);
				local.add(c.getString(0));
				local.add(c.getString(1));
				local.add(c.getString(2));
				local.add(c.getString(3));
				local.add(c.getString(4));
				// Column 5 is an icon file name inside the cache dir, such as pic0, written by the
				// refresh's UPDATE.
				icons.add(Drawable.createFromPath(getCacheDir() + "/" + c.getString(5)));
			}
			c.close();
			db.close();
		}

		public int getCount() {
			return themesList.size();
		}

		public Object getItem(int position) {
			return themesList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.content_row, null);

				holder = new ViewHolder();

				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.discription = (TextView) convertView.findViewById(R.id.discription);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.icon.setImageDrawable(icons.get(position));
			holder.title.setText(themesList.get(position).get(TITLE));
			holder.discription.setText(themesList.get(position).get(DESCRIPTION));

			return convertView;
		}

		private class ViewHolder {
			ImageView icon;
			TextView title;
			TextView discription;
		}
	}

	/**
	 * runnableCode, status and maxStatus are written by worker threads and read by run() on the UI
	 * thread.
	 */
	private int runnableCode, selectedPosition, status, maxStatus;
	public ArrayList<ArrayList<String>> themesList;
	private ProgressDialog pg;

	private SharedPreferences prefs;

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.themes);

		// The "count" saved by the last refresh only sets the initial capacity of themesList.
		prefs = getSharedPreferences(THEMES_TABLE, MODE_PRIVATE);
		int count = prefs.getInt("count", 0);

		final ListView listView = (ListView) findViewById(R.id.contentList);
		themesList = new ArrayList<ArrayList<String>>(count);

		final ActionItem viewItem = new ActionItem();

		viewItem.setTitle("View");
		viewItem.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_view));
		final ActionItem downloadItem = new ActionItem();

		downloadItem.setTitle("Download");
		downloadItem.setIcon(getResources().getDrawable(R.drawable.kontak));

		// Action indices follow the order in which items are added: 0 is View and 1 is Download,
		// which is what onItemClick(int) expects.
		final QuickAction quickAction = new QuickAction(this);

		quickAction.addActionItem(viewItem);
		quickAction.addActionItem(downloadItem);

		quickAction.setOnActionItemClickListener(this);

		listView.setAdapter(new ThemeListAdapter(this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int pos, long arg3) {
				// Remembered so that the QuickAction callback knows which theme its action applies
				// to.
				selectedPosition = pos;
				quickAction.show(arg1);
			}
		});
	}

	private void downloadTheme(final int position) {
		final File dir = new File("/sdcard/.TW4Themes/");
		final File f = new File(dir, themesList.get(position).get(ZIPNAME));
		final ProgressDialog pg = new ProgressDialog(Themes.this);
		pg.setMessage("Downloading to /sdcard/.TW4Themes/");
		new Thread() {
			public void run() {
				try {
					// A zip name that resolves outside the themes folder is turned into an
					// IOException, so it reaches the same ERROR toast as a failed download.
					if (!isInsideDir(dir, f)) {
						throw new IOException("Invalid theme file name");
					}

					Utils.downloadFile(themesList.get(position).get(URL), f.getAbsolutePath());
					runnableCode = OK;
					runOnUiThread(Themes.this);
				} catch (IOException e) {
					e.printStackTrace();
					runnableCode = ERROR;
					runOnUiThread(Themes.this);
				}
				pg.dismiss();
			}
		}.start();
		pg.show();
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve "..", so a zip name of "../a.zip" becomes /sdcard/a.zip and
		// fails the test. The trailing separator stops a sibling folder such as
		// /sdcard/.TW4ThemesX from passing the prefix check.
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	public void onItemClick(int pos) {
		if (pos == 0) {
			String url = themesList.get(selectedPosition).get(DESCRIPTION_URL);
			// This is null when the list gave "null" for the field, because that column is then
			// never put into the row.
			if (url != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		} else {
			downloadTheme(selectedPosition);
		}
	}

	public void run() {
		switch (runnableCode) {
		case OK:
			Toast.makeText(this, "Sucessfully downloaded", Toast.LENGTH_LONG).show();
			break;
		case ERROR:
			Toast.makeText(this, "Error while downloading theme!", Toast.LENGTH_LONG).show();
			break;
		case ERROR_LIST:
			Toast.makeText(this, "Error while fetching latest themes list!", Toast.LENGTH_LONG).show();
			break;
		case STATUS_PARSING:
			pg.setMessage("Parsing list..");
			break;
		case STATUS_LOADING_PICS:
			pg.setMessage("Loading images.. " + status + "/" + maxStatus);
			break;
		// Relaunching with the same intent and finishing this instance reloads the adapter from
		// the freshly filled table.
		case RESTART_ACTIVITY:
			startActivity(getIntent());
			finish();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Refresh themes list").setIcon(android.R.drawable.arrow_down_float);
		return true;
	}

	/**
	 * Any menu item starts a refresh; only one item is ever added.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		pg = new ProgressDialog(this);
		pg.setMessage("Fetching latest themes list..");
		new Thread() {
			public void run() {
				File f = new File(getCacheDir(), "themesList");
				try {
					Utils.downloadFile("http://themes.example/android/TW45/themesList", f.getAbsolutePath());
					runnableCode = STATUS_PARSING;
					runOnUiThread(Themes.this);

					BufferedReader br = new BufferedReader(new FileReader(f));
					SQLiteDatabase db = openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
					// All rows are removed first, so the table reflects only the latest list.
					db.delete(THEMES_TABLE, null, null);
					String[] strings;
					ContentValues cv = new ContentValues();
					int count = 0;
					while (br.ready()) {
						// Each line is title;description;url;zipName;descriptionUrl;iconUrl. For
						// example, "A;B;u;a.zip;null;p" inserts A with no descriptionUrl. split
						// drops trailing empty strings, so a line with an empty last field yields
						// five parts and is skipped.
						strings = br.readLine().split(";");
						if (strings.length == 6) {
							count++;
							cv.clear();
							cv.put("title", strings[0]);
							cv.put("description", strings[1]);
							cv.put("url", strings[2]);
							cv.put("zipName", strings[3]);
							if (!strings[4].equals("null")) {
								cv.put("descriptionUrl", strings[4]);
							}
							db.insert(THEMES_TABLE, null, cv);
						}
					}
					br.close();
					runnableCode = STATUS_LOADING_PICS;
					maxStatus = count;
					// Saved so the next onCreate can size themesList.
					getSharedPreferences(THEMES_TABLE, MODE_PRIVATE).edit().putInt("count", count).apply();
					status = 0;
					runOnUiThread(Themes.this);
					// A second pass over the same file fetches icons. It runs after every row
					// exists, so each UPDATE has a row to match.
					br = new BufferedReader(new FileReader(f));
					while (br.ready()) {
						strings = br.readLine().split(";");
						// Rows whose icon field is "null" are skipped before status++. The shown
						// progress can therefore end below maxStatus: three rows with one null
						// icon finish at 2/3.
						if (strings.length != 6 || strings[5].equals("null")) {
							continue;
						}
						try {
							// The file is named from the running counter, so the n-th icon
							// attempted becomes pic plus n, and its row is found by url. A failed
							// icon is logged, leaves iconPath unset and still advances status.
							Utils.downloadFile(strings[5], getCacheDir().getAbsolutePath() + "/pic" + status);
							db.execSQL("UPDATE " + THEMES_TABLE + " SET iconPath=? WHERE url=?;",
									new Object[] { "pic" + status, strings[2] });
						} catch (IOException e) {
							e.printStackTrace();
						}
						status++;
						runOnUiThread(Themes.this);
					}
					br.close();
					db.close();
					pg.dismiss();
					runnableCode = RESTART_ACTIVITY;
					runOnUiThread(Themes.this);
				} catch (IOException e) {
					e.printStackTrace();
					runnableCode = ERROR_LIST;
					runOnUiThread(Themes.this);
					pg.dismiss();
				}
			}
		}.start();
		pg.show();
		return true;
	}

}
