/*
 * Starts the activity named by the manifest's launch intent, as a phone's launcher would, with a
 * fixed ANDROID_ID. It waits for the loading through AppCase.settle and prints the message text
 * and the menu list's rows to standard output. It asserts nothing and does not extend AppCase, so
 * the server tables are neither emptied nor seeded.
 */
package feeder.food;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Starts the app: the manifest's launcher activity under Robolectric, against the stand-in server,
 * and prints what the screen shows. Not a test: run it alone with mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "feeder-device");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws a ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> screenClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// The launch intent is passed in, so the screen's getIntent returns it as it would on a
		// phone.
		Activity screen = Robolectric.buildActivity(screenClass, launch).setup().get();
		AppCase.settle();

		System.out.println(((TextView) screen.findViewById(R.id.message)).getText());
		// Needs a menulistview on the launcher screen, as MenuScreen and FlashScreen have.
		for (String row : AppCase.rows((ListView) screen.findViewById(R.id.menulistview))) {
			System.out.println(row);
		}
	}
}
