/*
 * Fills a list view whose rows each show two entries side by side, with row n taking entries 2n
 * and 2n+1 of a shared LinkedList of EntityModel. The list is one of two static lists on
 * WebServices, chosen by the constructor or reset by setDataSource. Clicks on either half report
 * the entry index to the main activity or, when one was given, to the search view. In the
 * activity's latest mode each row also gets a date header, day-count labels and a distance from
 * setDistance and CalculationByDistance; with WebServices.isPopular set, a rating badge is shown
 * instead. Header state carries from one getView call to the next through lastPosition, and
 * getView may insert new entries into the shared list while binding.
 */
package co.uk.zaltevel.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.uk.zaltevel.R;
import co.uk.zaltevel.activity.LFSFreebie1Activity;
import co.uk.zaltevel.activity.LFSMainActivity;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.GPSTracker;
import co.uk.zaltevel.util.WebServices;
import co.uk.zaltevel.util.ImageLoader;
import co.uk.zaltevel.view.LFSSearchView;

import com.apptentive.android.sdk.Log;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LFSFreebies0Adapter extends BaseAdapter {

	/**
	 * Supplies the mLatest flag, assets and resources, and receives clicks when no search view is
	 * set.
	 */
	private LFSMainActivity mContext;
	/**
	 * Holds a reference to a list kept on WebServices, not a copy, so entries that getView inserts
	 * appear for every other user of that list.
	 */
	private LinkedList<EntityModel> mFreebies;
	private ImageLoader mImageLoader;
	/**
	 * Set only by the search constructor; when non-null, clicks go here instead of to the
	 * activity.
	 */
	private LFSSearchView mSearchView;
	private String lastHeaderDate = "";
	/**
	 * Row bound by the previous header update in latest mode. It is compared with the current
	 * position to tell the scroll direction, and it is where detectIfHeaderIsAlreadyVisible starts
	 * its scan.
	 */
	private int lastPosition = 0;
	private Drawable drawable;
	/**
	 * Set only by the third constructor; when true, new views use the row layout instead of the
	 * cell layout.
	 */
	private boolean isList;

	public LFSFreebies0Adapter(LFSMainActivity context) {
		mContext = context;
		// Binds to the main list; mSearchView stays null and isList stays false.
		mFreebies = WebServices.sFreebies;
		mImageLoader = new ImageLoader(context);
	}

	/**
	 * Binds to the search results list rather than the main list.
	 */
	public LFSFreebies0Adapter(LFSMainActivity context, LFSSearchView searchView) {
		mContext = context;
		mSearchView = searchView;
		mFreebies = WebServices.sFreebieSearches;
		mImageLoader = new ImageLoader(context);
	}

	public LFSFreebies0Adapter(LFSMainActivity context, boolean isList) {
		mContext = context;
		this.isList = isList;
		mFreebies = WebServices.sFreebies;
		mImageLoader = new ImageLoader(context);
	}

	/**
	 * Caches the child views of one row so that recycled rows skip findViewById; it is stored as
	 * the row view's tag.
	 */
	static class ViewHolder {
		TextView tv1;
		TextView tv_fb_date;
		RelativeLayout rl_date;
		TextView tv_fb_date_visible;
		TextView tv2;
		ImageView iv1;
		ImageView iv2;
		ProgressBar pb;
		ImageView iv1f;
		ImageView iv2f;
		RelativeLayout rl1;
		RelativeLayout rl2;
		TextView tv01;
		TextView tv02;
		RelativeLayout rl_popular;
		RelativeLayout rl_popular_r;
		TextView tv_popular;
		TextView tv_popular_r;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holderHelper = null;
		if (convertView == null) {

			if (mContext.mLatest) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.freebie_cell_0_today, null);
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.freebie_cell_0_today, null);
			}

			// Replaces the view inflated above, so isList decides the layout of every new view.
			if (isList) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.freebie_cell_row, null);
			}

			holderHelper = new ViewHolder();
			holderHelper.tv1 = (TextView) convertView.findViewById(R.id.tv1);
			holderHelper.rl_date = (RelativeLayout) convertView.findViewById(R.id.rl_date);
			holderHelper.tv2 = (TextView) convertView.findViewById(R.id.tv2);
			holderHelper.tv_fb_date = (TextView) convertView.findViewById(R.id.tv_fb_date);
			holderHelper.tv_fb_date_visible = (TextView) convertView.findViewById(R.id.tv_fb_date_visible);
			holderHelper.iv1 = (ImageView) convertView.findViewById(R.id.iv1);
			// The side tags set here are overwritten with the image URL once an entry with a
			// featured image is bound.
			holderHelper.iv1.setTag("left");
			holderHelper.iv2 = (ImageView) convertView.findViewById(R.id.iv2);
			holderHelper.iv2.setTag("right");
			holderHelper.pb = (ProgressBar) convertView.findViewById(R.id.pb);
			holderHelper.iv1f = (ImageView) convertView.findViewById(R.id.iv1f);
			holderHelper.iv2f = (ImageView) convertView.findViewById(R.id.iv2f);
			holderHelper.rl1 = (RelativeLayout) convertView
					.findViewById(R.id.rl1);
			holderHelper.rl2 = (RelativeLayout) convertView
					.findViewById(R.id.rl2);
			holderHelper.rl_popular = (RelativeLayout) convertView
					.findViewById(R.id.rl_popular);
			holderHelper.rl_popular_r = (RelativeLayout) convertView
					.findViewById(R.id.rl_popular_r);
			holderHelper.tv01 = (TextView) convertView.findViewById(R.id.tv01);
			holderHelper.tv02 = (TextView) convertView.findViewById(R.id.tv02);
			holderHelper.tv_popular_r = (TextView) convertView
					.findViewById(R.id.tv_points_nr_r);
			holderHelper.tv_popular = (TextView) convertView
					.findViewById(R.id.tv_points_nr);
			convertView.setTag(holderHelper);
		} else {
			holderHelper = (ViewHolder) convertView.getTag();
		}

		if (holderHelper != null) {

			// Listeners are set again on each bind because the view is recycled and position is
			// captured per call. For row 3, the left half reports entry 6 and the right half
			// reports entry 7.
			holderHelper.rl1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mSearchView == null) {
						mContext.clickedOnFreebie(position * 2);
					} else {
						mSearchView.clickedOnFreebie(position * 2);
					}
				}
			});

			holderHelper.rl2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mSearchView == null) {
						mContext.clickedOnFreebie(position * 2 + 1);

					} else {
						mSearchView.clickedOnFreebie(position * 2 + 1);
					}
				}
			});

			// Undoes visibility changes an earlier bind of this recycled row may have made; later
			// steps hide parts again as needed.
			holderHelper.rl1.setVisibility(View.VISIBLE);
			holderHelper.rl2.setVisibility(View.VISIBLE);
			holderHelper.pb.setVisibility(View.GONE);
			holderHelper.iv1f.setVisibility(View.GONE);
			holderHelper.iv2f.setVisibility(View.GONE);

			EntityModel em;
			int indexLeft = position * 2;
			int indexRight = position * 2 + 1;

			try {
				// The left entry exists only while its index is at most size minus one; a row past
				// the end keeps the reset state above.
				if (indexLeft <= mFreebies.size() - 1) {
					em = mFreebies.get(indexLeft);

					if (em.markerName != null) {
						// is a map marker
						holderHelper.rl1.setVisibility(View.GONE);
						holderHelper.rl2.setVisibility(View.GONE);
						holderHelper.pb.setVisibility(View.GONE);

					} else if (em.entity == null) {
						// An entry without an entity hides only the left half.
						holderHelper.rl1.setVisibility(View.GONE);
					} else {
						holderHelper.tv01.setVisibility(View.VISIBLE);
						holderHelper.rl_popular.setVisibility(View.GONE);
						holderHelper.tv1
								.setText(em.entity.getString("post_title"));
						
						holderHelper.tv1.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Aller_Lt.ttf"));
						
						if (em.entity.has("featured_image")) {
							// The encoded URL is loaded while the raw URL is kept as the view's
							// tag. The request tag groups the list images under one name in
							// Picasso, and RGB_565 stores each pixel in two bytes.
							String url_encoded_left = encodeInvalidCharactersInUrl(em.entity.getString("featured_image"));
							holderHelper.iv1.setTag(em.entity.getString("featured_image"));
							Picasso.with(mContext)
							.load(url_encoded_left).config(Bitmap.Config.RGB_565).noFade()
							.tag("listview")
							.into(holderHelper.iv1);
						} else {
							// Cancelling first stops an earlier request for this recycled view
							// from filling it after the image is cleared.
							Picasso.with(mContext).cancelRequest(holderHelper.iv1);
							holderHelper.iv1.setImageDrawable(null);
						}

						// The left featured mark shows only outside latest mode; the reset above
						// hid it.
						if (em.entity.has("post_featured")
								&& em.entity.getString("post_featured").equals(
										"yes") && !mContext.mLatest) {
							holderHelper.iv1f.setVisibility(View.VISIBLE);
						}
						if (mContext.mLatest)
						{
							Log.e("position", indexLeft + "");
							if (em.entity.has("post_time")) {
								String post_time = em.entity
										.getString("post_time");
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd",Locale.UK);
								sdf.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
								// The date is read as midnight GMT of post_time's day, then
								// formatted as a short weekday, day and month label for the
								// header.
								Date d = sdf.parse(post_time);
								SimpleDateFormat format = new SimpleDateFormat("E dd MMM");
								String requiredDate = format.format(d);
								holderHelper.tv_fb_date.setText(requiredDate);
								
								// Header handling depends on scroll direction, tracked by
								// comparing with the last row bound. Going down, the header is
								// hidden if an earlier row in the scanned range already carries
								// the same date. Going up, or binding the same row again, it is
								// hidden if the row above has the same date.
								if(lastPosition<position)
								{
									//postion growing
									boolean find=detectIfHeaderIsAlreadyVisible(position,requiredDate);
									if(find)
									{
										holderHelper.rl_date.setVisibility(View.GONE);
									} else {
										holderHelper.rl_date.setVisibility(View.VISIBLE);
									}
								} else {
									//postion reduceing
									if((indexLeft-2)>=0){
										 String pt;
											pt = mFreebies.get(indexLeft-2).entity.getString("post_time");
											SimpleDateFormat sdfl = new SimpleDateFormat(
													"yyyy-MM-dd",Locale.UK);
											sdfl.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
											Date dl = sdfl.parse(pt);
											DateFormat dfl = new SimpleDateFormat("E dd MMM");
											String rd2= dfl.format(dl);
											if(rd2.equals(holderHelper.tv_fb_date.getText().toString()))
											{
												holderHelper.rl_date.setVisibility(View.GONE);
											} else {
												holderHelper.rl_date.setVisibility(View.VISIBLE);
											}
									} else {
											// Row 0 has no row above, so its header always shows.
											holderHelper.rl_date.setVisibility(View.VISIBLE);
									}
								}
								lastHeaderDate = requiredDate;
								// Saved so that the next call can tell whether the list is moving
								// down or up.
								lastPosition = position;
								
								holderHelper.tv01.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Aller_LtIt.ttf"));
								Date today = new Date();
								long diff = today.getTime() - d.getTime();
								holderHelper.tv01.setVisibility(View.INVISIBLE);
								// This gives fractional days since that midnight. A floor of 0
								// gives Today, a whole part of 1 gives Yesterday, and anything
								// more gives the count. For a post two days back with the time now
								// 10:00 GMT, days is about 2.42 and the label reads 2 Days Ago.
								double days=(double) diff / DateUtils.DAY_IN_MILLIS;
								if(Math.floor(days)==0)
								{
									holderHelper.tv01.setText("Today");
									holderHelper.tv_fb_date_visible.setText("Today");
								}else if((int)days == 1){
									holderHelper.tv01.setText("Yesterday");
									holderHelper.tv_fb_date_visible.setText("Yesterday");
								}else{
									holderHelper.tv01.setText((int)days+" Days Ago");
									holderHelper.tv_fb_date_visible.setText((int)days+" Days Ago");
								}
								
								// With nearby stores listed and popular mode off, the day label in
								// tv01 is overwritten by a distance in miles.
								if(em.entity.has("nearby_stores") && !WebServices.isPopular)
								{
									setDistance(em, holderHelper.tv01);
									
								}
								
								
							} else {
								holderHelper.tv01.setText("");
							}

						} else if(WebServices.isPopular) {
							
							holderHelper.tv01.setVisibility(View.INVISIBLE);
							RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							llp.addRule(RelativeLayout.CENTER_VERTICAL);
							llp.addRule(RelativeLayout.RIGHT_OF,
									R.id.thumbs_up);
							// Ratings longer than two characters get a smaller left margin;
							// LayoutParams takes these margins in pixels.
							if(em.entity.getString("rating").length()>2){
								llp.setMargins(1, 0, 0, 0);
							}else{
								llp.setMargins(4, 0, 0, 0);
							}
							
							holderHelper.tv_popular
									.setLayoutParams(llp);
							holderHelper.tv_popular.setText(em.entity
									.getString("rating"));
							// Four or more characters show 1k+, but exactly 1000 is then
							// overridden to 1k. So 1000 gives 1k, 1500 gives 1k+ and 999 stays
							// 999.
							if (em.entity.getString("rating")
									.length() >= 4) {
								holderHelper.tv_popular.setText("1k+");
							}
							if (em.entity.getString("rating").equals("1000")) {
								holderHelper.tv_popular.setText("1k");
							}
							holderHelper.rl_popular
									.setVisibility(View.VISIBLE);

						} else {
							holderHelper.tv01.setText("");
						}

					}

				}
				// In latest mode only, this runs before the right entry is drawn and decides
				// whether the right entry may share this row with the left one.
				if (mContext.mLatest && indexRight <= mFreebies.size() - 1)
				{

					em = mFreebies.get(indexRight);

					if (em.entity == null) {
						holderHelper.rl2.setVisibility(View.GONE);
					} else {
						if (em.entity.has("post_time")) {
							String post_time = em.entity.getString("post_time");
							SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd",Locale.UK);
							sdf.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
							Date d = sdf.parse(post_time);
							Date today = new Date();
							long diff = today.getTime() - d.getTime();
							holderHelper.tv02.setText("");
							// The right entry's day label is computed the same way as the left
							// one's, so the two strings compare like for like.
							double days=(double) diff / DateUtils.DAY_IN_MILLIS;
							if(Math.floor(days)==0)
							{
								holderHelper.tv02.setText("Today");
							}else if((int)days == 1){
								holderHelper.tv02.setText("Yesterday");
							}else{
								holderHelper.tv02.setText((int)days+" Days Ago");
							}

							// tv_fb_date_visible holds the left entry's label from earlier in this
							// call (tv01 may show its distance instead), so this compares the left
							// and right entries' day labels.
							if (!holderHelper.tv_fb_date_visible
									.getText()
									.toString()
									.equals(
											holderHelper.tv02.getText()
													.toString())) {
								// When the two entries' day labels differ, a new EntityModel is
								// inserted at the right index. This shifts the right entry and
								// every later one up by one place, so that entry opens the next
								// row. The shared list grows by one, and the list view is told,
								// so that it takes the new getCount.
								mFreebies.add(indexRight, new EntityModel(
										mContext));
								notifyDataSetChanged();
								// The right half is hidden for this bind. The inserted EntityModel
								// now sits at indexRight and is what the block below reads.
								holderHelper.rl2.setVisibility(View.GONE);
							}
						} else {
							holderHelper.rl2.setVisibility(View.GONE);
						}
					}
				}
				// Draws the right entry in every mode, after any insertion above has changed what
				// sits at indexRight.
				if ((indexRight) <= mFreebies.size() - 1) {
					em = mFreebies.get(indexRight);

					if (em.entity == null) {
						holderHelper.rl2.setVisibility(View.GONE);
						
					} else {
						// A marker on the right hides the whole row, as it does on the left.
						if (em.markerName != null) {
							holderHelper.rl1.setVisibility(View.GONE);
							holderHelper.rl2.setVisibility(View.GONE);
							holderHelper.pb.setVisibility(View.GONE);

						} else {

							if (em.entity == null) {
								holderHelper.rl2.setVisibility(View.GONE);
							} else {
								holderHelper.rl2.setVisibility(View.VISIBLE);
								holderHelper.tv2.setText(em.entity
										.getString("post_title"));
								holderHelper.tv2.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Aller_Lt.ttf"));
								holderHelper.rl_popular_r
										.setVisibility(View.GONE);
								if (em.entity.has("featured_image")) {
									String url_encoded_right = encodeInvalidCharactersInUrl(em.entity.getString("featured_image"));
									holderHelper.iv2.setTag(em.entity.getString("featured_image"));
									Picasso.with(mContext)
									.load(url_encoded_right).config(Bitmap.Config.RGB_565).noFade()
									.tag("listview")
									.into(holderHelper.iv2);
								} else {
									Picasso.with(mContext).cancelRequest(holderHelper.iv2);
									holderHelper.iv2.setImageDrawable(null);
								}
								// Unlike the left side, the right featured mark has no latest-mode
								// check.
								if (em.entity.has("post_featured")
										&& em.entity.getString("post_featured")
												.equals("yes")) {
									holderHelper.iv2f.setVisibility(View.VISIBLE);
								}

								if (mContext.mLatest) 
								{
									Log.e("position", indexRight+"");
									if (em.entity.has("post_time")) {
										String post_time = em.entity
												.getString("post_time");
										SimpleDateFormat sdf = new SimpleDateFormat(
												"yyyy-MM-dd",Locale.UK);
										sdf.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
										Date d = sdf.parse(post_time);

										holderHelper.tv02.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "Aller_LtIt.ttf"));
										Date today = new Date();
										long diff = today.getTime()
												- d.getTime();
										holderHelper.tv02
												.setVisibility(View.INVISIBLE);
										double days=(double) diff / DateUtils.DAY_IN_MILLIS;
										if(Math.floor(days)==0)
										{
											holderHelper.tv02.setText("Today");
										}else if((int)days == 1){
											holderHelper.tv02.setText("Yesterday");
										}else{
											holderHelper.tv02.setText((int)days+" Days Ago");
										}
										
										// Unlike the left side, the right distance has no
										// popular-mode check.
										if(em.entity.has("nearby_stores"))
										{
											setDistance(em, holderHelper.tv02);
											
										}
										
										
									} else {
										holderHelper.tv02.setText("");
									}
								} else if(WebServices.isPopular) {
									// In popular mode the right half also hides the row's date
									// header.
									holderHelper.rl_date.setVisibility(View.GONE);
									holderHelper.tv02
											.setVisibility(View.INVISIBLE);
									RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									llp.addRule(RelativeLayout.CENTER_IN_PARENT);
									holderHelper.tv_popular_r.setText(em.entity
											.getString("rating"));
									// Uses the same rating rule as the left side: 1000 shows 1k,
									// and any other value of four or more characters shows 1k+.
									if (em.entity.getString("rating").length() >= 4) {
										holderHelper.tv_popular_r.setText("1k+");
									}
									if (em.entity.getString("rating").equals("1000")) {
										holderHelper.tv_popular_r.setText("1k");
									}
									holderHelper.rl_popular_r
											.setVisibility(View.VISIBLE);

								} else {
									holderHelper.tv02.setText("");
									holderHelper.rl_date.setVisibility(View.GONE);
								}
							}
						}
					}
				} else {
					// INVISIBLE, unlike GONE, still takes up layout space for the missing right
					// entry.
					holderHelper.rl2.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {

				// Any failure, such as a missing JSON key or an unparsable date, stops binding the
				// row at that point. Views already set keep their new state, and the row is still
				// returned.
				e.printStackTrace();
				Log.e("error", e.toString());
			}
		}
		return convertView;
	}

	/**
	 * Uses the first nearby store and the device position from a new GPSTracker. store_coords
	 * loses its first and last characters before latitude and longitude are read from it. Without
	 * that key both stay 0.0, so the distance is measured to latitude 0, longitude 0. A missing or
	 * empty nearby_stores array throws JSONException to the caller.
	 */
	private void setDistance(EntityModel em, TextView tv)
			throws JSONException {
		
		GPSTracker gps=new GPSTracker(mContext);
		JSONObject jsonObject=em.entity.getJSONArray("nearby_stores").getJSONObject(0);
		double lat = 0.00;
		double lon = 0.00;
		if (jsonObject.has("store_coords")) {
			String store_coords = jsonObject
			.getString("store_coords").substring(
			1,
			jsonObject.getString("store_coords")
					.length() - 1);
			lat=LFSFreebie1Activity.getLatitude(store_coords);
			lon=LFSFreebie1Activity.getLongitude(store_coords);

		}
		
			tv.setText(CalculationByDistance(gps.latitude, gps.longitude, lat, lon));
			tv.setTextColor(mContext.getResources().getColor(R.color.blue_bar));
	}

	/**
	 * Returns the English ordinal suffix for a day of the month. 1, 21 and 31 give st; 2 and 22
	 * give nd; 3 and 23 give rd; every other value, including 11, 12 and 13, gives th.
	 */
	public static String getDateSuffix(int day) {
		String s;

		switch (day) {
		case 1:
		case 21:
		case 31:
			s = "st";
			break;
		case 2:
		case 22:
			s = "nd";
			break;
		case 3:
		case 23:
			s = "rd";
			break;
		default:
			s = "th";
			break;
		}
		return s;
	}

	@Override
	public int getCount() {
		// Stays zero for an empty list, and also when any exception is caught below.
		int iRet = 0;
		try {

			if (mFreebies.size() > 0) {
				// Two entries a row, the last one alone when their number is odd. A "last" marker
				// at the end takes no row: 7 entries ending in it give 3 rows, indexes 0 to 5.
				iRet = (mFreebies.size() + (mFreebies.getLast().markerName != null ? 0 : 1)) / 2;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return iRet;
	}

	@Override
	public Object getItem(int position) {
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Computes the haversine great-circle distance between the two points on a sphere of radius
	 * 6371 km, returned as text in miles with one decimal.
	 */
	public static String CalculationByDistance(double currentLat,
			double currentLon, double destinationLat, double destinationLon) {
		int Radius = 6371;// radius of earth in Km
		double dLat = Math.toRadians(currentLat - destinationLat);
		double dLon = Math.toRadians(currentLon - destinationLon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(currentLat))
				* Math.cos(Math.toRadians(destinationLat)) * Math.sin(dLon / 2)
				* Math.sin(dLon / 2);
		// c is the central angle in radians; multiplied by the radius, it gives kilometres.
		double c = 2 * Math.asin(Math.sqrt(a));
		double km = Radius * c;
		// The kilometres are converted before rounding. For example, 10.4 km becomes 6.46,
		// which is shown as "6.5 Miles".
		return new DecimalFormat("#0.0").format(km * 0.621) + " Miles";
	}
	/**
	 * Points the adapter back at the main list, for example after the search constructor chose the
	 * search list; no change notification is sent here.
	 */
	public void setDataSource() {
		mFreebies = WebServices.sFreebies;
	}
	
	/**
	 * Scans the left entries of rows from lastPosition up to, but not including, index, and
	 * returns true if any of them has the same header label. With lastPosition 3 and index 5, it
	 * checks entries 6 and 8. An entry whose post_time is missing or fails to parse is skipped.
	 */
	private boolean detectIfHeaderIsAlreadyVisible(int index,String currentText)
	{
		boolean find=false;
		for(int i=(lastPosition*2);i<(index*2); i+=2)
		{
			try {
				 String pt;
				pt = mFreebies.get(i).entity.getString("post_time");
				SimpleDateFormat sdfl = new SimpleDateFormat(
						"yyyy-MM-dd",Locale.UK);
				sdfl.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
				Date dl = sdfl.parse(pt);
				DateFormat dfl = new SimpleDateFormat("E dd MMM");
				String rd2 = dfl.format(dl);
				if(rd2.equals(currentText))
				{
					find=true;
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				
				e.printStackTrace();
			}
		}
		
		return find;
	}
	/**
	 * Replaces each string in the list with its UTF-8 percent-encoded form and leaves every other
	 * character of the URL unchanged.
	 */
	public static String encodeInvalidCharactersInUrl(String url)
	{
		String[] list= new String[]{"\u00a3"};
		for(int i=0;i<list.length;i++) {
			try {
				url 	= url.replace(list[i], URLEncoder.encode(list[i], "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return url;
	}
}
