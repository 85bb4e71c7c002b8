package co.uk.zaltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.zaltevel.activity.LFSMainActivity;
import co.uk.zaltevel.activity.LFSSignUp;
import co.uk.zaltevel.activity.LFSSplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;

/** Steps through the app as a user would, from its start. */
final class App {
	/** Lets the main looper and the background work run for a moment. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The activity that from starts next, created as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Takes both networks that WebServices looks at down, for the rest of the test. */
	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type = 0; type < 2; type++)
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
	}

	static LFSSplashActivity splash() {
		return Robolectric.buildActivity(LFSSplashActivity.class).setup().get();
	}

	static LFSSignUp signUp() {
		return next(splash(), LFSSignUp.class);
	}

	/** The main screen, reached by skipping the sign-up. */
	static LFSMainActivity main() {
		LFSSignUp signUp = signUp();
		signUp.findViewById(R.id.tv_skip).performClick();
		button(Dialog.BUTTON_POSITIVE).performClick();
		return next(signUp, LFSMainActivity.class);
	}

	/** A button of the latest alert dialog. */
	static View button(int which) {
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
	}

	/** The visible texts of the latest dialog, one per line, or "" when none is showing. */
	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}

	/** The first view of the given type in the tree, or null. */
	static View findInstance(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findInstance(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The titles that a grid shows, binding its rows in turn as scrolling down does. */
	static List<String> cells(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			for (int[] cell : new int[][] { { R.id.rl1, R.id.tv1 }, { R.id.rl2, R.id.tv2 } })
				if (row.findViewById(cell[0]).getVisibility() == View.VISIBLE)
					titles.add(((TextView) row.findViewById(cell[1])).getText().toString());
		}
		return titles;
	}

	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.isShown() && view instanceof TextView)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}
}
