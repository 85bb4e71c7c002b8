/*
 * Tests LFSSearchView, which open adds to the sliding menu, found there by its tag "s", after
 * clicking the menu and search bar. Typing or submitting fills WebServices.sFreebieSearches, and
 * the result list becomes visible once they are shown. results collects their post_ids and skips
 * entries without an entity, such as the closing marker. The tests cover paging on scroll, a
 * submitted search replacing a pending one, the no-results message and the no-connection dialog.
 */
package co.uk.zaltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import co.uk.zaltevel.activity.LFSFreebie1Activity;
import co.uk.zaltevel.activity.LFSMainActivity;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.WebServices;
import co.uk.zaltevel.view.LFSSearchView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The search panel that the menu's search bar opens. */
@RunWith(StandInRunner.class)
public class SearchTest {
	private final LFSMainActivity main = App.main();
	private LFSSearchView search;

	private void open() {
		main.findViewById(R.id.menu).performClick();
		main.findViewById(R.id.search1).performClick();
		search = (LFSSearchView) main.mSlidingMenu.findViewWithTag("s");
		// Robolectric's activity reports only the focus that it is told of.
		shadowOf(main).setCurrentFocus(main.getWindow().getDecorView().findFocus());
	}

	private EditText field() {
		return (EditText) search.findViewById(R.id.set);
	}

	private Set<String> results() {
		Set<String> ids = new HashSet<String>();
		for (EntityModel em : WebServices.sFreebieSearches)
			if (em.entity != null)
				ids.add(em.entity.optString("post_id"));
		return ids;
	}

	@Test
	public void threeLettersSearchPageOnScrollAndOpenAResult() {
		open();
		field().setText("fre");
		App.waitFor(() -> search.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		// The first page holds ten results and ends with the "last" marker, which marks that more
		// can be fetched.
		assertEquals(10, results().size());
		assertEquals("last", WebServices.sFreebieSearches.getLast().markerName);

		// The next page continues the search made, even with the field edited since.
		field().setText("zzz");
		ListView list = (ListView) search.findViewById(R.id.list);
		// Selecting the last row and then reporting an idle scroll asks for the next page. Twelve
		// entries with no marker at the end mean two results were added and the marker removed.
		list.setSelection(list.getAdapter().getCount() - 1);
		App.idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		App.waitFor(() -> results().size() == 12);
		assertFalse("last".equals(WebServices.sFreebieSearches.getLast().markerName));
		assertEquals(12, WebServices.sFreebieSearches.size());

		// Opens the twelfth result. The details screen carries the search flag and shows that
		// result's title.
		search.clickedOnFreebie(11);
		LFSFreebie1Activity details = App.next(main, LFSFreebie1Activity.class);
		assertTrue(details.getIntent().getBooleanExtra("search", false));
		assertEquals(WebServices.sFreebieSearches.get(11).entity.optString("post_title"),
				((android.widget.TextView) details.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aSubmittedSearchReplacesOneStillRunning() throws Exception {
		open();
		field().setText("fre");
		// The automatic search has its answer, not yet shown, when the user searches for another word.
		Thread.sleep(1000);
		field().setText("lip");
		field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		App.waitFor(() -> search.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		App.idle();
		// Only post 101 is left, so nothing from the earlier automatic search was shown over the
		// submitted one.
		assertEquals("[101]", results().toString());
	}

	@Test
	public void todaysSearchShowsEveryFreebie() {
		main.showFreebies("today");
		open();
		field().setText("fre");
		App.waitFor(() -> search.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		// With the main list switched to today, the search list still lays out 12 cells, one per
		// matching freebie.
		assertEquals(12, App.cells((ListView) search.findViewById(R.id.list)).size());
	}

	@Test
	public void searchActionNoResultsClearAndCancel() {
		open();
		field().setText("zz");
		field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		App.waitFor(() -> search.findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
		assertEquals("No results found.", ((android.widget.TextView) search.findViewById(R.id.no_results)).getText().toString());

		// sx empties the field, and cancel removes the search view from the menu.
		search.findViewById(R.id.sx).performClick();
		assertEquals("", field().getText().toString());
		search.findViewById(R.id.cancel).performClick();
		assertNull(main.mSlidingMenu.findViewWithTag("s"));
	}

	@Test
	public void noConnectionShowsItsDialog() {
		open();
		// Going offline before typing makes the automatic search end on the no-connection dialog.
		App.offline();
		field().setText("tea");
		App.waitFor(() -> App.dialogText().contains("No Internet connection."));
	}
}
