/*
 * Drives the main screen: it registers itself in WebServices.sMain, adds the menu fragment into
 * mSlidingMenu and shows the freebies through an adapter chosen by the static mListMode. Menu
 * choices arrive in showFreebies, which either opens an outside page, a dialog or a setting, or
 * sets mLatest, mFilter and WebServices.isPopular and starts GetFreebies. GetFreebies reads those
 * fields in the background, rebuilds WebServices.sFreebies from the answer and calls showList to
 * put a fresh adapter on the list. A "post_id" extra instead fetches that one freebie and opens
 * its offer page.
 */
package co.uk.zaltevel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import co.uk.zaltevel.R;
import co.uk.zaltevel.adapter.LFSFreebies0Adapter;
import co.uk.zaltevel.adapter.LFSFreebies1Adapter;
import co.uk.zaltevel.fragment.SlidingMenuBaseFragment;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.Localization;
import co.uk.zaltevel.util.StringUtils;
import co.uk.zaltevel.util.WebServices;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Main screen: the freebies list, grid (mListMode 0) or list (mListMode 1), and the sliding menu
 * of categories and panel options, which the menu button shows and hides.
 */
public class LFSMainActivity extends LFSBaseActivity {
	/** Today's freebies are shown, newest first with date headers. */
	public boolean mLatest;
	/** The server's filter for the list shown: a category's term_id, "popular" or null for all. */
	public String mFilter;
	/**
	 * Static, so the chosen layout outlives this activity within the process; 0 is grid and 1 is
	 * list, matching the item positions of the settings dialog.
	 */
	public static int mListMode = 0;
	public ViewGroup mSlidingMenu;
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		WebServices.sMain = this;
		// Starts with no popular filter, in step with mFilter being null.
		WebServices.isPopular = false;
		mList = (ListView) findViewById(R.id.list);
		mSlidingMenu = (ViewGroup) findViewById(R.id.sliding_menu);
		getSupportFragmentManager().beginTransaction().add(R.id.sliding_menu, new SlidingMenuBaseFragment()).commit();
		findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Anything not VISIBLE, including INVISIBLE, counts as hidden and is shown.
				mSlidingMenu.setVisibility(mSlidingMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		showList();

		// A pushed freebie opens its offer page once it has been fetched.
		String postId = getIntent().getStringExtra("post_id");
		if (postId != null)
			new GetFreebies(this, postId).execute();
	}

	private void showList() {
		if (mListMode == 0)
			mList.setAdapter(new LFSFreebies0Adapter(this));
		else
			mList.setAdapter(new LFSFreebies1Adapter(this));
	}

	public void clickedOnFreebie(int index) {
		Intent intent = new Intent(this, LFSFreebie1Activity.class);
		// Sent as a String because the details screen parses it with Integer.parseInt; no "search"
		// extra is added, so it indexes WebServices.sFreebies.
		intent.putExtra("index", index + "");
		startActivity(intent);
	}

	/**
	 * Runs a panel option ("gs", "tw", "fb", "push_notif", "ss", "rate", "share_app", "settings",
	 * "feed") or reloads the list for "all", "today", "popular" or a category's name.
	 */
	public void showFreebies(String option) {
		if (option.equals("gs")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Localization.textMap.get("GSKey"));
			builder.setMessage(R.string.getting_started_text);
			builder.setPositiveButton("OK", null);
			builder.show();
		} else if (option.equals("tw")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_url))));
		} else if (option.equals("fb")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_url))));
		} else if (option.equals("push_notif")) {
			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
			startActivity(intent);
		} else if (option.equals("ss")) {
			askNewsletterAddress();
		} else if (option.equals("rate")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} else if (option.equals("share_app")) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
			startActivity(Intent.createChooser(share, Localization.textMap.get("SAKey")));
		} else if (option.equals("settings")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Localization.textMap.get("SetKey"));
			builder.setSingleChoiceItems(new String[] { "Grid", "List" }, mListMode, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mListMode = which;
					showList();
					// Dismissed by hand, since a single-choice list does not close its dialog on a
					// tap.
					dialog.dismiss();
				}
			});
			builder.show();
		} else if (option.equals("feed")) {
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_email))));
		} else {
			// Every list option resets all three filters: for example "Food & Drink" with term_id
			// "12" gives mLatest false, isPopular false and mFilter "12", while "all" or an
			// unknown name leaves mFilter null.
			mLatest = option.equals("today");
			WebServices.isPopular = option.equals("popular");
			mFilter = WebServices.isPopular ? "popular" : null;
			// The loop does not stop at a match, so with two categories of the same name the later
			// id wins.
			for (EntityModel em : WebServices.sCategories)
				if (option.equals(em.entity.optString("name")))
					mFilter = em.id;
			// The menu closes before the fetch starts, whatever its result.
			mSlidingMenu.setVisibility(View.GONE);
			new GetFreebies(this, null).execute();
		}
	}

	private void askNewsletterAddress() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Localization.textMap.get("SNKey"));
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String email = input.getText().toString();
				// Checked on the UI thread before any request; an invalid address only shows a
				// message, and the dialog closes as its OK button normally does.
				if (!StringUtils.validEmail(email)) {
					showMessage(getString(R.string.invalid_email));
					return;
				}
				// The subscription is a network request, so it runs off the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String result = WebServices.setMailChimp(LFSMainActivity.this, email);
						// showMessage builds a dialog, so the result is shown back on the UI
						// thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (result.equals("ok"))
									showMessage("Thank you, you are now subscribed to our newsletter.");
								else if (result.equals("as"))
									showMessage("You are already subscribed to our newsletter.");
								else if (result.equals("no_internet"))
									showMessage(Localization.textMap.get("NoInternetKey"));
								else
									showMessage(Localization.textMap.get("ErrorKey"));
							}
						});
					}
				}).start();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * Loads the list for the current mLatest and mFilter into WebServices.sFreebies, or, given a
	 * post_id, that one freebie into WebServices.sPushed and opens its offer page.
	 */
	private class GetFreebies extends AsyncTask<Void, Void, Object> {
		private final WeakReference<LFSMainActivity> activityW;
		private final String post_id;

		GetFreebies(LFSMainActivity activity, String post_id) {
			this.activityW = new WeakReference<LFSMainActivity>(activity);
			this.post_id = post_id;
		}

		@Override
		protected Object doInBackground(Void... params) {
			if (post_id != null)
				return WebServices.getFreebieByPID(activityW.get(), post_id);
			// Reads mLatest and mFilter when the task runs, so the values set just before execute
			// are the ones used.
			return WebServices.getFreebies(activityW.get(), "0", mLatest, mFilter);
		}

		@Override
		protected void onPostExecute(Object result) {
			if (post_id != null) {
				// An unknown post_id or a failed request opens nothing.
				if (result instanceof JSONObject) {
					WebServices.sPushed = new EntityModel(activityW.get());
					WebServices.sPushed.entity = (JSONObject) result;
					Intent intent = new Intent(activityW.get(), LFSFreebie2Activity.class);
					// The "pushed" extra points the offer screen at WebServices.sPushed, set just
					// above, rather than at an index.
					intent.putExtra("pushed", true);
					startActivity(intent);
				}
			} else if (result instanceof JSONObject) {
				// Same shape as the splash screen's list: in key order, padded to an even length,
				// then the "last" marker.
				JSONObject jo = (JSONObject) result;
				// A new list replaces the old one rather than adding to it.
				WebServices.sFreebies = new LinkedList<EntityModel>();
				// Keys "0", "1", ... are read until the first missing one, so a gap ends the list;
				// for example keys 0 to 2 give three entries, one blank entry with key "" makes
				// four and the marker makes five.
				for (int i = 0; jo.optJSONObject(i + "") != null; i++) {
					EntityModel em = new EntityModel(activityW.get());
					em.entity = jo.optJSONObject(i + "");
					em.key = i + "";
					WebServices.sFreebies.add(em);
				}
				if (WebServices.sFreebies.size() % 2 != 0) {
					EntityModel em = new EntityModel(activityW.get());
					em.key = "";
					WebServices.sFreebies.add(em);
				}
				EntityModel marker = new EntityModel(activityW.get());
				marker.markerName = "last";
				WebServices.sFreebies.add(marker);
				showList();
			} else if (result instanceof String) {
				showMessage("No Internet connection.");
			} else {
				showMessage(getString(R.string.gps_network_not_enabled));
			}
		}
	}
}
