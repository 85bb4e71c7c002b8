/*
 * Shows one freebie taken from a shared WebServices list and lets the user vote on it or go on to
 * its offer page. onCreate resolves the entry once into mFreebie, fills the views from its JSON,
 * then adds one text row per nearby store with its distance from the device's last known position.
 * The thumbs-up runs VoteFreebie off the UI thread, which writes the server's new rating into the
 * rating view and into the shared entry. "Get it" forwards the same index and search extras
 * unchanged, so the next screen resolves the same entry.
 */
package co.uk.zaltevel.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.uk.zaltevel.R;
import co.uk.zaltevel.adapter.LFSFreebies0Adapter;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.GPSTracker;
import co.uk.zaltevel.util.NearbyStores;
import co.uk.zaltevel.util.WebServices;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details of one freebie: image, title, category, rating with a thumbs-up, and its nearby stores
 * with their distance. "Get it" opens the offer page. Like LFSFreebie2Activity it takes the
 * "index" extra, a String position in WebServices.sFreebies, or in sFreebieSearches when the
 * "search" extra is true.
 */
public class LFSFreebie1Activity extends LFSBaseActivity {
	/**
	 * The list element itself, not a copy, so changes made to its entity are seen by anything that
	 * later reads the same list entry.
	 */
	private EntityModel mFreebie;
	private TextView mRating;

	/**
	 * Latitude of "lat,lng" store coordinates.
	 */
	public static double getLatitude(String coords) {
		// Takes the text before the first comma: "51.53, -0.12" gives 51.53, while text that is
		// not a number there throws NumberFormatException.
		return Double.parseDouble(coords.split(",")[0].trim());
	}

	/**
	 * Longitude of "lat,lng" store coordinates.
	 */
	public static double getLongitude(String coords) {
		// Needs a comma: "51.53" alone has no second part and throws
		// ArrayIndexOutOfBoundsException.
		return Double.parseDouble(coords.split(",")[1].trim());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freebie1);
		final boolean search = getIntent().getBooleanExtra("search", false);
		final String index = getIntent().getStringExtra("index");
		// "index" must be present and a valid position in the chosen list, or parseInt or get
		// throws before anything is shown.
		mFreebie = (search ? WebServices.sFreebieSearches : WebServices.sFreebies).get(Integer.parseInt(index));

		mFreebie.getImageForImageView((ImageView) findViewById(R.id.image), this);
		((TextView) findViewById(R.id.title)).setText(mFreebie.entity.optString("post_title"));
		((TextView) findViewById(R.id.category)).setText(mFreebie.entity.optString("post_category"));
		mRating = (TextView) findViewById(R.id.rating);
		mRating.setText(mFreebie.entity.optString("rating"));
		showStores();

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.thumbs_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new VoteFreebie(LFSFreebie1Activity.this).execute();
			}
		});
		findViewById(R.id.get_it).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LFSFreebie1Activity.this, LFSFreebie2Activity.class);
				intent.putExtra("index", index);
				intent.putExtra("search", search);
				startActivity(intent);
			}
		});
	}

	private void showStores() {
		JSONArray stores = mFreebie.entity.optJSONArray("nearby_stores");
		// A freebie without the array shows no stores and needs no position.
		if (stores == null)
			return;
		// Read once for all stores; when no position is known both fields stay 0 and distances are
		// measured from there.
		GPSTracker gps = new GPSTracker(this);
		LinearLayout list = (LinearLayout) findViewById(R.id.stores);
		for (int i = 0; i < stores.length(); i++) {
			try {
				JSONObject jo = stores.getJSONObject(i);
				NearbyStores store = new NearbyStores();
				store.store_name = jo.optString("store_name");
				store.store_address = jo.optString("store_address");
				store.store_phone = jo.optString("store_phone");
				// getString, unlike optString, throws when the coordinates are missing, so the
				// catch below skips that store while the others still show.
				store.store_coords = jo.getString("store_coords");
				// The coordinates come as "(lat,lng)".
				String coords = store.store_coords.substring(1, store.store_coords.length() - 1);
				store.latitude = getLatitude(coords);
				store.longitude = getLongitude(coords);
				TextView tv = new TextView(this);
				tv.setPadding(0, 16, 0, 0);
				tv.setTextColor(getResources().getColor(R.color.darkgray));
				tv.setText(store.store_name + " - " + LFSFreebies0Adapter.CalculationByDistance(gps.latitude, gps.longitude, store.latitude, store.longitude)
						+ "\n" + store.store_address + "\n" + store.store_phone);
				list.addView(tv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a thumbs-up ("1") for this freebie and shows the rating the server answers.
	 */
	private class VoteFreebie extends AsyncTask<Void, Void, Object> {
		private final WeakReference<LFSFreebie1Activity> activityW;

		VoteFreebie(LFSFreebie1Activity activity) {
			activityW = new WeakReference<LFSFreebie1Activity>(activity);
		}

		@Override
		protected Object doInBackground(Void... params) {
			// Always votes "1"; the activity passed may be null once the screen has been
			// collected.
			return WebServices.voteFreebie(activityW.get(), "1", mFreebie.entity.optString("post_id"));
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result instanceof JSONObject && ((JSONObject) result).has("rating")) {
				String rating = ((JSONObject) result).optString("rating");
				mRating.setText(rating);
				try {
					// Written back into the shared entity so anything reading this entry later
					// sees the new rating.
					mFreebie.entity.put("rating", rating);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (result instanceof String) {
				showMessage("No Internet connection.");
			} else {
				showMessage(getString(R.string.gps_network_not_enabled));
			}
		}
	}
}
