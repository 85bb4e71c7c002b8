/*
 * Exercises the LFSMainActivity returned by App.main(): its list rows, the sliding menu's category
 * and option rows, error dialogs on reload, list mode 1 and the newsletter prompt. Tests reach
 * menu actions through tap, which opens the menu if it is hidden and clicks the row found by its
 * key in mBaseListModels, using the static mList and mCells of SlidingMenuBaseFragment. Reloads
 * finish on another thread, so tests wait until WebServices.sFreebies is filled again before
 * asserting. LFSMainActivity.mListMode is static and outlives a test, so gridAgain puts it back to
 * 0 after each one.
 */
package co.uk.zaltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.zaltevel.activity.LFSFreebie1Activity;
import co.uk.zaltevel.activity.LFSMainActivity;
import co.uk.zaltevel.adapter.LFSFreebies1Adapter;
import co.uk.zaltevel.fragment.SlidingMenuBaseFragment;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.WebServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.FreebiesServer;

/** The main screen's list, its menu of categories and its panel options. */
@RunWith(StandInRunner.class)
public class MainScreenTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own main screen and the menu
	 * fragment found in it.
	 */
	private LFSMainActivity main = App.main();
	private SlidingMenuBaseFragment menu = (SlidingMenuBaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.sliding_menu);

	@After
	public void gridAgain() {
		LFSMainActivity.mListMode = 0;
	}

	/** Taps a menu row as the user would, with the menu shown. */
	private void tap(String row) {
		if (main.mSlidingMenu.getVisibility() != View.VISIBLE)
			main.findViewById(R.id.menu).performClick();
		// One index serves as both the cell and the list position, so mBaseListModels and mCells
		// must keep the same order.
		int position = menu.mBaseListModels.indexOf(row);
		SlidingMenuBaseFragment.mList.performItemClick(SlidingMenuBaseFragment.mCells.get(position), position, position);
	}

	private View row(int position) {
		ListView list = (ListView) main.findViewById(R.id.list);
		// Asks the adapter for a fresh row with no view to reuse, so the row can be checked
		// without the ListView laying it out.
		return list.getAdapter().getView(position, null, list);
	}

	private Intent started() {
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void listsTheLoadedFreebiesAndOpensOne() {
		View first = row(0);
		assertEquals("Free Lip Balm Sample", ((TextView) first.findViewById(R.id.tv1)).getText().toString());
		assertEquals("Free Coffee at Station Cafe", ((TextView) first.findViewById(R.id.tv2)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.iv1f).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.iv2f).getVisibility());
		// The image arrives from a background download, so the test polls until iv1 has a
		// drawable.
		App.waitFor(() -> ((ImageView) first.findViewById(R.id.iv1)).getDrawable() != null);

		// rl2 is the row's second freebie, so the details screen shows the coffee title from tv2.
		first.findViewById(R.id.rl2).performClick();
		LFSFreebie1Activity details = App.next(main, LFSFreebie1Activity.class);
		assertEquals("Free Coffee at Station Cafe", ((TextView) details.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void menuRowsReloadTheList() {
		// The menu keeps its fixed rows and most server categories but leaves out Baby and Top 20
		// Freebies, which the server does return.
		assertTrue(menu.mBaseListModels.containsAll(java.util.Arrays.asList("today_categories", "popular_categories", "all_categories",
				"Beauty", "Food & Drink", "Home & Garden")));
		assertFalse(menu.mBaseListModels.contains("Baby"));
		assertFalse(menu.mBaseListModels.contains("Top 20 Freebies"));

		tap("Home & Garden");
		assertEquals(View.GONE, main.mSlidingMenu.getVisibility());
		// After Home & Garden is chosen, the filter becomes the category's term_id "7", and the
		// first three entries of the reloaded list are checked for that category.
		App.waitFor(() -> !WebServices.sFreebies.isEmpty());
		assertEquals(5, WebServices.sFreebies.size());
		assertEquals("7", main.mFilter);
		for (EntityModel em : WebServices.sFreebies.subList(0, 3))
			assertEquals("Home & Garden", em.entity.optString("post_category"));
		int home = menu.mBaseListModels.indexOf("Home & Garden");
		// The chosen category's cell shows its marker. Choosing today hides it again as INVISIBLE,
		// so the cell keeps its layout.
		assertEquals(View.VISIBLE, SlidingMenuBaseFragment.mCells.get(home).findViewById(R.id.marker).getVisibility());

		tap("today_categories");
		App.waitFor(() -> !WebServices.sFreebies.isEmpty());
		assertTrue(main.mLatest);
		// In latest mode the first row shows its date header.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.rl_date).getVisibility());
		assertEquals(View.INVISIBLE, SlidingMenuBaseFragment.mCells.get(home).findViewById(R.id.marker).getVisibility());

		tap("popular_categories");
		App.waitFor(() -> !WebServices.sFreebies.isEmpty());
		assertTrue(WebServices.isPopular);
		assertEquals("Free Seed Packets", WebServices.sFreebies.get(0).entity.optString("post_title"));
		// Popular rows shorten the rating, with a plus in tv_points_nr and without it in
		// tv_points_nr_r.
		assertEquals("1k+", ((TextView) row(0).findViewById(R.id.tv_points_nr)).getText().toString());
		assertEquals("1k", ((TextView) row(0).findViewById(R.id.tv_points_nr_r)).getText().toString());

		tap("all_categories");
		App.waitFor(() -> !WebServices.sFreebies.isEmpty());
		assertFalse(main.mLatest || WebServices.isPopular);
		assertEquals("Free Lip Balm Sample", WebServices.sFreebies.get(0).entity.optString("post_title"));
	}

	@Test
	public void reloadErrorsShowTheirDialog() throws Exception {
		// With the server stopped, the reload shows the network dialog. The finally restarts it
		// because the runner shares that one server with every later test.
		FreebiesServer.stop();
		try {
			tap("Beauty");
			App.waitFor(() -> App.dialogText().contains(main.getString(R.string.gps_network_not_enabled)));
		} finally {
			FreebiesServer.start();
		}
		// After App.offline the same tap fails the connection check and shows the no-connection
		// dialog instead.
		App.offline();
		tap("Beauty");
		App.waitFor(() -> App.dialogText().contains("No Internet connection."));
	}

	@Test
	public void panelOptions() {
		// Each getNextStartedActivity in started() takes one queued intent, so each option's check
		// must follow its own tap.
		tap("getting_started");
		assertTrue(App.dialogText().contains(main.getString(R.string.getting_started_text)));
		tap("twitter_feed");
		assertEquals(main.getString(R.string.twitter_url), started().getDataString());
		tap("facebook_page");
		assertEquals(main.getString(R.string.facebook_url), started().getDataString());
		tap("push_notif");
		Intent settings = started();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("co.uk.zaltevel", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		tap("rate_app");
		assertEquals("market://details?id=co.uk.zaltevel", started().getDataString());
		tap("share_app");
		// share_app starts a chooser, and the share intent it wraps sits under EXTRA_INTENT.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
		tap("feedback");
		assertEquals("mailto:contact@mail.example", started().getDataString());

		tap("settings");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Item 1 of the settings dialog sets the static list mode to 1 and swaps the list's
		// adapter for LFSFreebies1Adapter.
		assertEquals(1, LFSMainActivity.mListMode);
		assertTrue(((ListView) main.findViewById(R.id.list)).getAdapter() instanceof LFSFreebies1Adapter);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void todayStartsARowForEachDay() {
		tap("today_categories");
		App.waitFor(() -> !WebServices.sFreebies.isEmpty());
		App.idle();
		ListView list = (ListView) main.findViewById(R.id.list);
		// Both freebies of the 14th share the first row, though the first shows its distance.
		assertEquals("Free Coffee at Station Cafe", text(list.getChildAt(0), R.id.tv2));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.rl2).getVisibility());
		// Paging down with a keyboard lays the list out again, over the rows that the days' breaks
		// have added.
		list.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
		App.idle();
		assertEquals(12, App.cells(list).size());
	}

	@Test
	public void listModeRows() {
		tap("settings");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		ListView list = (ListView) main.findViewById(R.id.list);
		// A freebie with stores shows its distance, one without them its category and date.
		View handCream = row(2);
		assertEquals("Beauty", text(handCream, R.id.tv2));
		assertFalse(text(handCream, R.id.tv3).isEmpty());
		// Passing handCream as the view to reuse makes the adapter rebind a used row, so a cleared
		// tv3 shows that fields from the previous freebie are reset.
		View coffee = list.getAdapter().getView(1, handCream, list);
		assertTrue(text(coffee, R.id.tv2), text(coffee, R.id.tv2).endsWith(" Miles"));
		assertEquals("", text(coffee, R.id.tv3));
		// An image address with a pound sign.
		View candle = row(7);
		App.waitFor(() -> ((ImageView) candle.findViewById(R.id.iv1)).getDrawable() != null);

		// Today: one header a day, however often a row is bound.
		tap("today_categories");
		App.waitFor(() -> !WebServices.sFreebies.isEmpty());
		// Rows 0 and 1 are bound before row 1 is bound again, so a second date header for the same
		// day would show up here.
		row(0);
		row(1);
		assertEquals(View.GONE, row(1).findViewById(R.id.rl_date).getVisibility());
	}

	@Test
	public void newsletterOption() {
		// The same address is submitted twice, so the first answer is a new subscription and the
		// second says it already exists.
		for (String answer : new String[] { "now subscribed", "already subscribed" }) {
			tap("subscribe_newsletter");
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) App.findInstance(dialog.getWindow().getDecorView(), EditText.class)).setText("news@mail.example");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			App.waitFor(() -> App.dialogText().contains(answer));
		}
		App.offline();
		tap("subscribe_newsletter");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) App.findInstance(dialog.getWindow().getDecorView(), EditText.class)).setText("news2@mail.example");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> App.dialogText().contains("No Internet connection."));
	}
}
