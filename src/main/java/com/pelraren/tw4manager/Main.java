/*
 * Shows a logo splash, then after a delay swaps in the main layout: a gallery of cached theme
 * pictures above a menu list. The menu's entries depend on Utils.checkSD. With true there are four
 * items and no donation entry; with false there are five. The click listener therefore switches on
 * positions separately for each case and must stay in step with ListAdapter's titles.
 * Main.mContext is a static application context set in the delayed runnable before setupListeners
 * attaches the click listener, so item clicks always see it assigned. The gallery shows cache
 * files whose names contain "pic", which Themes writes when it refreshes its list.
 */
package com.pelraren.tw4manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class Main extends Activity {
	public class ListAdapter extends BaseAdapter {
		final String[] titles;

		public ListAdapter() {
			// When checkSD is true the list has four titles. When it is false, "Verify Donation"
			// is inserted at index 3 and the update entry moves to index 4.
			if (Utils.checkSD(Main.this)) {
				titles = new String[4];
				titles[0] = "Themes";
				titles[1] = "Widgets";
				titles[2] = "Tutorials";
				titles[3] = "Check for Updates & Uninstall";
			} else {
				titles = new String[5];
				titles[0] = "Themes";
				titles[1] = "Widgets";
				titles[2] = "Tutorials";
				titles[3] = "Verify Donation";
				titles[4] = "Check for Updates & Uninstall";
			}
		}


		public int getCount() {
			return titles.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.main_list, null);
				holder = new ViewHolder();
				holder.tx = (TextView) convertView.findViewById(R.id.main_list_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tx.setText(titles[position]);
			return convertView;
		}
	}


	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private final String[] images;

		public ImageAdapter(Context c) {
			mContext = c;
			File f = Main.this.getCacheDir();
			final ArrayList<String> local = new ArrayList<String>(20);

			// The filter always returns false, so the array listFiles returns is discarded. The
			// call is used only to visit every cache entry and collect matching paths, and it
			// stops adding once 21 are held.
			f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.getName().contains("pic") && local.size() < 21) {
						local.add(pathname.getAbsolutePath());
					}
					return false;
				}
			});

			this.images = local.toArray(new String[0]);

		}

		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);

			// Each call builds a fresh ImageView and decodes the image from disk; convertView is
			// never reused.
			i.setImageDrawable(Drawable.createFromPath(images[position]));
			i.setLayoutParams(new Gallery.LayoutParams(150, 200));
			i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			return i;
		}

		/**
		 * Returns the scale of a child based on it's position. This should return a value 0 > n <= 1 and will affect the
		 * size of the child.
		 * 
		 * @param focused Is the child currently in focus?
		 * @param offset The offset from the center (in positions).
		 * @return The scale.
		 */
		public float getScale(boolean focused, int offset) {
			/* Formula: 1 / (2 ^ |offset|) */
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}

	static class ViewHolder {
		public TextView tx;
	}

	public static Context mContext;
	private final Handler handler = new Handler();

	private static final int ACTIVITY_CREATE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.fr4gg0r);
		setContentView(iv);
		// The splash stays up for 0 ms when checkSD is true and 2000 ms otherwise; for example,
		// false keeps the logo on screen for two seconds before the menu appears.
		int delay = Utils.checkSD(this) ? 0 : 2000;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setContentView(R.layout.main);
				Main.mContext = getApplicationContext();
				Gallery newsGallery = (Gallery) findViewById(R.id.newsGallery);
				newsGallery.setSpacing(15);
				newsGallery.setGravity(Gravity.CENTER_VERTICAL);
				newsGallery.setAnimationDuration(500);
				newsGallery.setAdapter(new ImageAdapter(Main.this));
				setupListeners();
			}
		}, delay);
	}

	public void setupListeners() {
		ListView lv = (ListView) findViewById(R.id.main_list);
		lv.setAdapter(new ListAdapter());
		lv.setOnItemClickListener(mainListListener);
	}

	private AdapterView.OnItemClickListener mainListListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView av, View v, int position, long l) {
			// The same position opens different screens depending on checkSD: with true, 3 opens
			// Updater; with false, 3 opens Donate and 4 opens Updater.
			if (Utils.checkSD(Main.this)) {
				switch (position) {
				case 0:
					// Themes is started for a result with ACTIVITY_CREATE, while the other entries
					// use plain startActivity.
					Intent i = new Intent(mContext, Themes.class);
					startActivityForResult(i, ACTIVITY_CREATE);
					break;
				case 1:
					startActivity(new Intent(Main.mContext, WidgetDownloader.class));
					break;
				case 3:
					startActivity(new Intent(Main.mContext, Updater.class));
					break;
				}
			} else {
				switch (position) {
				case 0:
					Intent i = new Intent(mContext, Themes.class);
					startActivityForResult(i, ACTIVITY_CREATE);
					break;
				case 1:
					startActivity(new Intent(Main.mContext, WidgetDownloader.class));
					break;
				case 3:
					startActivity(new Intent(Main.mContext, Donate.class));
					break;
				case 4:
					startActivity(new Intent(Main.mContext, Updater.class));
					break;
				}
			}
		}
	};

}
