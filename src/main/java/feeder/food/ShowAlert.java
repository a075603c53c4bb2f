/*
 * Builds and shows at once an AlertDialog with the given title and message, the info icon and an
 * OK button whose null listener only dismisses it; showAlertDialog hands its call to
 * showAlertDialogAdv.
 */
package feeder.food;

import android.app.AlertDialog;
import android.content.Context;

/* Alert dialogs with an OK button */
public class ShowAlert {

	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		showAlertDialogAdv(context, title, message, "info");
	}

	public void showAlertDialogAdv(Context context, String title, String message, String type) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.info)
				.setPositiveButton("OK", null)
				.show();
	}
}
