/*
 * Checks the freebie details and offer screens against the server's data, reaching them from a
 * fresh main screen as a user would. details taps a list position and takes the details activity
 * it starts; offer goes on through "Get it" to the offer page. Each waitFor covers work done off
 * the UI thread: image loading, voting and the expired-freebie report mail, which is read back
 * from FreebiesServer.mails.
 */
package co.uk.zaltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.zaltevel.activity.LFSFreebie1Activity;
import co.uk.zaltevel.activity.LFSFreebie2Activity;
import co.uk.zaltevel.activity.LFSMainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import standin.FreebiesServer;

/** A freebie's details and its offer page, opened from the main list. */
@RunWith(StandInRunner.class)
public class FreebieTest {
	/**
	 * JUnit makes a new instance for each test, so every test walks through splash, skipped
	 * sign-up and main screen again.
	 */
	private final LFSMainActivity main = App.main();

	private LFSFreebie1Activity details(int index) {
		// No "search" extra is sent, so the index is a position in WebServices.sFreebies.
		main.clickedOnFreebie(index);
		return App.next(main, LFSFreebie1Activity.class);
	}

	private LFSFreebie2Activity offer(int index) {
		LFSFreebie1Activity details = details(index);
		details.findViewById(R.id.get_it).performClick();
		return App.next(details, LFSFreebie2Activity.class);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void detailsShowTheFreebieItsStoresAndTakeAVote() {
		LFSFreebie1Activity details = details(1);
		View root = details.getWindow().getDecorView();
		assertEquals("Free Coffee at Station Cafe", text(root, R.id.title));
		assertEquals("Food & Drink", text(root, R.id.category));
		String texts = App.texts(root);
		// Matches the "name - distance\naddress\nphone" row that showStores builds; the distance
		// depends on the device's position, so only its " Miles" ending is checked.
		assertTrue(texts, texts.contains("Station Cafe King's Cross - ") && texts.contains(" Miles\nEuston Rd, London N1 9AL\n020 7837 1234"));
		assertTrue(texts, texts.contains("Station Cafe Victoria"));
		App.waitFor(() -> ((ImageView) details.findViewById(R.id.image)).getDrawable() != null);

		int rating = Integer.parseInt(text(root, R.id.rating));
		details.findViewById(R.id.thumbs_up).performClick();
		// For a rating of 5 this waits for "6": the int sum is taken before the string
		// concatenation.
		App.waitFor(() -> text(root, R.id.rating).equals(rating + 1 + ""));
		details.findViewById(R.id.back).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void offerPageLoadsTheOfferWithItsPromoCode() {
		LFSFreebie2Activity offer = offer(0);
		WebView web = (WebView) offer.findViewById(R.id.wv);
		assertEquals("http://www.freebies.example/go/free-lip-balm-sample", shadowOf(web).getLastLoadedUrl());
		assertEquals("LIPS4FREE", ((EditText) offer.findViewById(R.id.edt_copy_code)).getText().toString());
		offer.findViewById(R.id.btn_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) offer.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("LIPS4FREE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Blanking the page first shows that the rp button loads the offer URL again rather than
		// keeping the last page.
		web.loadUrl("about:blank");
		offer.findViewById(R.id.rp).performClick();
		assertEquals("http://www.freebies.example/go/free-lip-balm-sample", shadowOf(web).getLastLoadedUrl());

		// A freebie with an Android offer URL and no promo code.
		LFSFreebie2Activity other = offer(2);
		assertEquals("http://www.freebies.example/go/free-hand-cream?app=android", shadowOf((WebView) other.findViewById(R.id.wv)).getLastLoadedUrl());
		// Without a promo code the copy row is hidden and the title is shown.
		assertEquals(View.GONE, other.findViewById(R.id.rl_copy).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.title).getVisibility());
	}

	@Test
	public void shareOffersTheInstalledApps() {
		LFSFreebie2Activity offer = offer(0);
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		// Registers an app that answers text/plain sends, so share has an installed target to
		// address.
		shadowOf(offer.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		offer.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(offer).getNextStartedActivity();
		// The share intent sits inside the chooser, aimed at the registered package, with title,
		// page URL and a "via" suffix.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", share.getPackage());
		assertEquals("Free Lip Balm Sample http://www.freebies.example/free-lip-balm-sample/ via @ExampleDeals", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void actionSheetOpensCopiesSendsAndReports() {
		LFSFreebie2Activity offer = offer(2);
		String url = "http://www.freebies.example/go/free-hand-cream?app=android";
		offer.findViewById(R.id.as).performClick();
		// One sheet view serves every step below, including the second report after going offline.
		View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		sheet.findViewById(R.id.open).performClick();
		Intent open = shadowOf(offer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(url, open.getDataString());
		sheet.findViewById(R.id.copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) offer.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		sheet.findViewById(R.id.print).performClick();
		Intent print = shadowOf(offer).getNextStartedActivity();
		assertEquals(Uri.parse(url), print.getParcelableExtra(Intent.EXTRA_STREAM));

		sheet.findViewById(R.id.report).performClick();
		App.button(AlertDialog.BUTTON_POSITIVE).performClick();
		// Checks that the last mail holds this freebie's slug, as mails from earlier reports may
		// already be in the list.
		App.waitFor(() -> FreebiesServer.mails.size() > 0 && FreebiesServer.mails.get(FreebiesServer.mails.size() - 1).get("text").contains("free-hand-cream"));
		Map<String, String> mail = FreebiesServer.mails.get(FreebiesServer.mails.size() - 1);
		assertEquals("Expired Freebie", mail.get("subject"));
		// Lets any dialog come up before checking that a successful report shows no OK message.
		App.idle();
		assertFalse(App.dialogText().contains("OK"));

		// Both network types are now disconnected, so the same report ends in the no-connection
		// message.
		App.offline();
		sheet.findViewById(R.id.report).performClick();
		App.button(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> App.dialogText().contains("No Internet connection."));
	}
}
