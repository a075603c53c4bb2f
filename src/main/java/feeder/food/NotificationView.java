package feeder.food;

import android.app.Activity;

/* Opened from a notification */
public class NotificationView extends Activity {
}
