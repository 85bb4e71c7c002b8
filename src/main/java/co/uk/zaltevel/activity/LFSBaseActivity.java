package co.uk.zaltevel.activity;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. A FragmentActivity, so the main screen can hold the menu fragment.
 */
public class LFSBaseActivity extends FragmentActivity {
	/**
	 * Shows a message with an OK button that only closes it.
	 */
	protected void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
}
