/*
 * Stand-in for the phone, for the start command: Robolectric hosts the app. It brings up the web hosts serving
 * stubs/web, starts the activity that the manifest names as launcher, and prints what the main screen shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.pelraren.tw4manager.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Starts the launcher activity from its launcher intent; it shows its splash until the looper moves on. */
	public static Activity launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Creates, starts and shows the activity that the intent names. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start and resume and shows the window at once on this thread, where a
		// phone's system drives those steps and honours the intent's flags.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		WebHosts web = new WebHosts(new File("stubs/web"));
		Activity main = launch();
		System.out.println("splash shown: " + main.getClass().getSimpleName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Gallery gallery = main.findViewById(R.id.newsGallery);
		System.out.println("news gallery: " + gallery.getAdapter().getCount() + " pictures");
		ListView list = main.findViewById(R.id.main_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView entry = list.getAdapter().getView(i, null, list).findViewById(R.id.main_list_text);
			System.out.println("menu: " + entry.getText());
		}
		web.stop();
	}
}
