/*
 * Calls WebServices' static methods directly, with a plain Activity as context, and checks the
 * JSON the local server returns. Lists come back as a JSONObject with entries under the keys "0",
 * "1" and so on. values walks those keys until one is missing and collects one field from each
 * entry. The tests cover filtering by term_id or name, popular and latest order, search paging,
 * nearby freebies, voting, the offline answer, and EntityModel's image download and cache.
 */
package co.uk.zaltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.widget.ListView;

import co.uk.zaltevel.activity.LFSMainActivity;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.Localization;
import co.uk.zaltevel.util.WebServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * WebServices' calls against the stand-in, and the server rules that the screens rest on.
 */
@RunWith(StandInRunner.class)
public class WebServicesTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static List<String> values(Object answer, String field) throws Exception {
		List<String> values = new ArrayList<String>();
		JSONObject jo = (JSONObject) answer;
		// Stops at the first missing index, so an answer with no "0" key gives an empty list.
		for (int i = 0; jo.has(i + ""); i++)
			values.add(jo.getJSONObject(i + "").getString(field));
		return values;
	}

	@Test
	public void listsFilterSortAndPage() throws Exception {
		// A category by its term_id, as the menu asks, or by its name, as sortFreebies does.
		assertEquals("[Food & Drink, Food & Drink, Food & Drink, Food & Drink]",
				values(WebServices.getFreebies(activity, "0", false, "5"), "post_category").toString());
		assertEquals(values(WebServices.getFreebies(activity, "0", false, "5"), "post_name"),
				values(WebServices.getFreebies(activity, "0", false, "Food & Drink"), "post_name"));
		assertEquals("[free-coffee-station-cafe, free-chocolate-bar, free-cookbook-download, free-tea-bags]",
				values(WebServices.sortFreebies(activity, "date", "Food & Drink"), "post_name").toString());
		// Popular order is by rating, highest first, and equal ratings may sit next to each other.
		List<String> popular = values(WebServices.getFreebies(activity, "0", false, "popular"), "rating");
		for (int i = 1; i < popular.size(); i++)
			assertTrue(popular.toString(), Integer.parseInt(popular.get(i - 1)) >= Integer.parseInt(popular.get(i)));
		// Latest order is checked by plain string comparison of post_time, newest first.
		List<String> latest = values(WebServices.getFreebies(activity, "0", true, null), "post_time");
		for (int i = 1; i < latest.size(); i++)
			assertTrue(latest.toString(), latest.get(i - 1).compareTo(latest.get(i)) >= 0);
		// A search answers 10 a page and says when there is a next one.
		JSONObject first = (JSONObject) WebServices.getFreebieSearch(activity, "free", "0", null, false);
		JSONObject second = (JSONObject) WebServices.getFreebieSearch(activity, "free", "1", null, false);
		assertEquals(10, values(first, "post_id").size());
		assertEquals("yes", first.getString("next"));
		// Page "1" is the second page. It holds the other two of the twelve matches, and next is
		// "no".
		assertEquals(2, values(second, "post_id").size());
		assertEquals("no", second.getString("next"));
	}

	@Test
	public void nearbyFreebiesAreTheClosestWithStores() throws Exception {
		// The nearby call reads its position from Localization's static fields, so they are set
		// first. Only freebies with stores are expected, in the listed order.
		Localization.latitude = "53.48";
		Localization.longitude = "-2.24";
		assertEquals("[free-chocolate-bar, free-coffee-station-cafe, free-lip-balm-sample]",
				values(WebServices.getNearByCategories(activity), "post_name").toString());
	}

	@Test
	public void voteRaisesTheRatingAndUnknownPostIdIsNull() throws Exception {
		// Voting on post 106 returns its new rating, one above the rating read just before. A post
		// id the server does not know gives null.
		int before = Integer.parseInt(((JSONObject) WebServices.getFreebieByPID(activity, "106")).getJSONObject("0").getString("rating"));
		assertEquals(before + 1 + "", ((JSONObject) WebServices.voteFreebie(activity, "1", "106")).getString("rating"));
		assertNull(WebServices.getFreebieByPID(activity, "999"));
	}

	@Test
	public void offlineCallsSayNoInternet() {
		App.offline();
		// Offline, both calls return the string "no_internet" instead of a server answer.
		assertEquals("no_internet", WebServices.getFreebies(activity, "0", false, null));
		assertEquals("no_internet", WebServices.setMailChimp(activity, "offline@mail.example"));
	}

	@Test
	public void getImageDownloadsCachesAndNotifiesTheGrid() throws Exception {
		LFSMainActivity main = App.main();
		// A one-element array lets the anonymous observer set a flag that the test thread then
		// reads.
		final boolean[] notified = { false };
		((ListView) main.findViewById(R.id.list)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notified[0] = true;
			}
		});
		final EntityModel em = new EntityModel(main);
		em.entity = new JSONObject().put("image", "http://www.freebies.example/images/free-tea-bags.png");
		// getImage downloads on another thread and notifies the given adapter when it is done,
		// which trips the observer.
		em.getImage((android.widget.BaseAdapter) ((ListView) main.findViewById(R.id.list)).getAdapter(), main);
		App.waitFor(() -> notified[0]);
		assertNotNull(em.image);
		// The cache entry is the first value in the "LFS" preferences: JSON text holding the image
		// address and the saved file's fullPath, which must exist.
		String saved = main.getSharedPreferences("LFS", Context.MODE_PRIVATE).getAll().values().iterator().next().toString();
		JSONObject entry = new JSONObject(saved);
		assertEquals("http://www.freebies.example/images/free-tea-bags.png", entry.getString("featured_image"));
		assertTrue(new File(entry.getString("fullPath")).exists());
	}
}
