/*
 * Builds the sliding menu's list of rows and reacts to taps on it. onCreateView fills
 * mBaseListModels with fixed option keys, the names of server categories whose count is not "0",
 * and a fixed tail of options. It then inflates one tagged RelativeLayout per key into mCells in
 * the same order, so one list position indexes both lists. Taps go to tappedOnCell, which picks a
 * branch from the key: most option rows ask WebServices.sMain.showFreebies for a screen and log a
 * Flurry event, while category-style rows move the highlight from the cell held in mCell to the
 * tapped one, clear WebServices.sFreebies and call showFreebies. Three search controls follow one
 * rule: add a search view tagged "s" to the sliding menu only if none is there, and the list
 * swallows touches while that view is attached.
 */
package co.uk.zaltevel.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.uk.zaltevel.R;
import co.uk.zaltevel.adapter.SlidingMenuBaseAdapter;
import co.uk.zaltevel.application.LFSApplication;
import co.uk.zaltevel.util.CustomButton;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.Localization;
import co.uk.zaltevel.util.WebServices;
import co.uk.zaltevel.view.LFSSearchView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes state owned elsewhere: WebServices.sCategories feeds the rows, and tappedOnCell
 * uses WebServices.sMain, sFreebies and isPopular, so the result of a tap depends on those statics
 * as well as on this fragment's fields.
 */
public class SlidingMenuBaseFragment extends Fragment {
	/**
	 * Static, so each onCreateView call overwrites it, and every instance and any outside reader
	 * sees the list from the most recently created view.
	 */
	public static ListView mList;
	/**
	 * Row views in the same order as mBaseListModels. Each cell's tag is its key, and tappedOnCell
	 * reads that tag back to decide how to repaint the cell. Static like mList.
	 */
	public static List<RelativeLayout> mCells;
	/**
	 * The row currently shown as selected. It starts on the all_categories cell, the category
	 * branches restore its plain look before moving the highlight, and push_notif restores it
	 * without replacing it.
	 */
	private RelativeLayout mCell;
	/**
	 * Row keys in display order. A list position is looked up here to choose the branch in
	 * tappedOnCell, and the same position is used in mCells.
	 */
	public List<String> mBaseListModels;
    private TextView mSearch1;
    private CustomButton mSearch2;
    public RelativeLayout sbl;
    /**
     * The last search view inflated by any of the three search controls; the list's touch listener
     * compares the sliding menu's children against this exact reference.
     */
    private LFSSearchView mSearchLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false, so the inflated view is returned to the fragment host instead of
		// being added to container here.
		View v = inflater.inflate(R.layout.slidingmenu_base_fragment, container, false);
		mList = (ListView) v.findViewById(R.id.base_list);
		// A fresh list on each call, so a rebuilt view never keeps keys from an earlier one.
		mBaseListModels = new LinkedList<String>();
		
		// This head order fixes the first positions: blank 0, getting_started 1, twitter_feed 2,
		// facebook_page 3, today_categories 4, popular_categories 5, all_categories 6, and server
		// categories start at 7. The fixed index used in tappedOnCell counts on this order.
		mBaseListModels.add("blank");
		mBaseListModels.add("getting_started");
		mBaseListModels.add("twitter_feed");
		mBaseListModels.add("facebook_page");
		mBaseListModels.add("today_categories");
		mBaseListModels.add("popular_categories");
		mBaseListModels.add("all_categories");
		
		// Any exception in this loop stops it and keeps the categories added so far. The tail
		// entries below are still appended because they sit outside the try.
		try {
			for (EntityModel em : WebServices.sCategories) {
				// count is compared as text, so only the exact string "0" hides a category.
				String s = em.entity.getString("count");
				// The "Top 20 Freebies" category is never listed, whatever its count.
				if (!em.entity.getString("name").equals("Top 20 Freebies")) {
					if (!s.equals("0")) {
						mBaseListModels.add(em.entity.getString("name"));
						// This changes the shared EntityModel: id is set from term_id, but only
						// for categories that get listed.
						em.id = em.entity.getString("term_id");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The tail options follow the categories, so their positions move with the number of
		// categories listed. For example, with three categories push_notif is at 10 and feedback
		// at 15.
		mBaseListModels.add("push_notif");
		mBaseListModels.add("subscribe_newsletter");
		mBaseListModels.add("rate_app");
		mBaseListModels.add("share_app");
		mBaseListModels.add("settings");
		mBaseListModels.add("feedback");
		
		mCells = new LinkedList<RelativeLayout>();
		
		// Builds one cell per key, in order. Blank and category names use the content cell layout.
		// The named options use the control cell, most with an icon on a blue_bar back.
		for (String s : mBaseListModels) {
			// Positions index both lists, and that holds only while every key yields a cell. A key
			// whose cell throws here is printed and skipped in mCells alone.
			try {
				View convertView = null;
				if (s.equals("blank")) {
					// The blank row has no text or icon set.
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_content_cell, null);
				} else if (s.equals("getting_started")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
					{
						view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.getstarted_btn));
					}
					{
						TextView tv = (TextView) convertView.findViewById(R.id.tv);
						// The label comes from Localization.textMap by key, as in the other option
						// rows.
						tv.setText(Localization.textMap.get("GSKey"));
						// A Typeface is created from the asset for each row, here and in every
						// branch below.
						tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
					}
				} else if (s.equals("push_notif")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
					{
						view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.push_btn));
					}
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					{
						TextView tv = (TextView) convertView.findViewById(R.id.tv);
						tv.setText(Localization.textMap.get("PNKey"));
						tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
					}
				} else if (s.equals("share_app")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
					{
						view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.share_btn));
					}
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					{
						TextView tv = (TextView) convertView.findViewById(R.id.tv);
						tv.setText(Localization.textMap.get("SAKey"));
						tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
					}
				} else if (s.equals("subscribe_newsletter")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
					{
						view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.mail_btn));
					}
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					{
						TextView tv = (TextView) convertView.findViewById(R.id.tv);
						tv.setText(Localization.textMap.get("SNKey"));
						tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
					}
				} else if (s.equals("twitter_feed")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
					{
						view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.twitter_btn));
					}
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					{
						TextView tv = (TextView) convertView.findViewById(R.id.tv);
						tv.setText(Localization.textMap.get("TFKey"));
						tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
					}
				} else if (s.equals("facebook_page")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					{
						ImageView v1 = (ImageView) convertView.findViewById(R.id.back);
						v1.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
						ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
						{
							view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.fb_btn));
						}
						TextView tv = (TextView) convertView.findViewById(R.id.tv);
						tv.setText(Localization.textMap.get("FPKey"));
						tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
					}
				} else if (s.equals("all_categories")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					// all_categories gets an image background and dark gray text instead of the
					// blue_bar look, and no iv_type icon here. The block after this loop then
					// repaints it as selected.
					view.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.lfs_all_category));
					
					TextView tv = (TextView) convertView.findViewById(R.id.tv);
					tv.setText(Localization.textMap.get("ACKey"));
					tv.setTextColor(getActivity().getResources().getColor(R.color.darkgray));
					tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
				} else if (s.equals("today_categories")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					{
						ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
						{
							view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_access_alarms_white));
						}
					}
					TextView tv = (TextView) convertView.findViewById(R.id.tv);
					tv.setText(Localization.textMap.get("TCKey"));
					tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
				} else if (s.equals("nearby_categories")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_content_cell, null);
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					TextView tv = (TextView) convertView.findViewById(R.id.tv);
					tv.setText(Localization.textMap.get("NbKey"));
					tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
				} else if (s.equals("popular_categories")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					{
						ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
						{
							view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.ic_thumb_up_white));
						}
					}
					TextView tv = (TextView) convertView.findViewById(R.id.tv);
					// This label is fixed English text, not a Localization lookup.
					tv.setText("Popular Freebies");
					tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
				} else if (s.equals("rate_app")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
					{
						view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.rate_btn));
					}
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					{
						TextView tv = (TextView) convertView.findViewById(R.id.tv);
						tv.setText(Localization.textMap.get("RAKey"));
						tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
					}
				} else if (s.equals("settings")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
					{
						view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.settings_btn));
					}
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					{
						TextView tv = (TextView) convertView.findViewById(R.id.tv);
						tv.setText(Localization.textMap.get("SetKey"));
						tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
					}
				} else if (s.equals("feedback")) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_control_cell, null);
					ImageView view2 = (ImageView) convertView.findViewById(R.id.iv_type);
					{
						view2.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.message_btn));
					}
					ImageView view3 = (ImageView) convertView.findViewById(R.id.divider);
					// feedback is added last, so the bottom row's divider is the one made
					// transparent.
					view3.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
					ImageView view = (ImageView) convertView.findViewById(R.id.back);
					view.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					{
						TextView tv = (TextView) convertView.findViewById(R.id.tv);
						tv.setText(Localization.textMap.get("GFKey"));
						tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
					}
				} else {
					// Every other key is a category name taken from sCategories, and the name
					// itself becomes the label.
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.slidingmenu_base_content_cell, null);
					TextView tv = (TextView) convertView.findViewById(R.id.tv);
					tv.setText(s);
					tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
				}
				// The tag is the key. tappedOnCell compares mCell's tag with keys to choose how to
				// restore that cell.
				convertView.setTag(s);
				mCells.add((RelativeLayout) convertView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The adapter is created only after mCells is filled, and it receives this fragment.
		mList.setAdapter(new SlidingMenuBaseAdapter(this));
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is used directly as an index into mBaseListModels and
				// mCells.
				tappedOnCell(position);
			}
		});
		
		// Consume list touches while the search view is shown in the sliding menu
		mList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Scans every child of the sliding menu for the exact mSearchLayout instance.
				// Returning true consumes the event, so the list neither scrolls nor registers
				// clicks. Before any search view is inflated mSearchLayout is null, nothing
				// matches, and touches pass through.
				boolean contains = false;
				for (int i = 0; i < WebServices.sMain.mSlidingMenu.getChildCount(); i++) {
					if (WebServices.sMain.mSlidingMenu.getChildAt(i).equals(mSearchLayout)) {
						contains = true;
						break;
					}
				}
				return contains;
			}
		});
		{
			// Starts with all_categories selected: white icon, selected background, visible
			// marker, white text and a transparent divider. The key is always added above, so
			// indexOf finds it at position 6.
			int position = mBaseListModels.indexOf("all_categories");
			RelativeLayout cell = mCells.get(position);
			ImageView back = (ImageView) cell.findViewById(R.id.back);
			ImageView iv_type = (ImageView) cell.findViewById(R.id.iv_type);
			iv_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.all_categories_white));
			back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg_selected));

			ImageView marker = (ImageView) cell.findViewById(R.id.marker);
			ImageView divider = (ImageView) cell.findViewById(R.id.divider);
			divider.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
			marker.setVisibility(View.VISIBLE);

			TextView tv = (TextView) cell.findViewById(R.id.tv);
			tv.setTextColor(getResources().getColor(R.color.white));
			// Recording this cell lets the first tap on a category-style row restore it to its
			// unselected look.
			mCell = cell;
		}
		
		sbl = (RelativeLayout) v.findViewById(R.id.sbl);
        mSearch1 = (TextView) v.findViewById(R.id.search1);
        mSearch1.setText(Localization.textMap.get("SearchKey"));
        mSearch1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean found = false;

                // Only this control sends an Analytics event. All three controls then add a search
                // view only if no child of the sliding menu is tagged "s".
                Tracker t = ((LFSApplication) getActivity().getApplication()).getTracker(LFSApplication.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("button").setAction("tap").setLabel("tap search").build());

				// Children with a null tag are skipped, and only an equal "s" tag counts as an
				// existing search view, so repeated taps never stack a second one.
				for (int i=0;i<WebServices.sMain.mSlidingMenu.getChildCount();i++) {
					View xv = WebServices.sMain.mSlidingMenu.getChildAt(i);
					if (xv.getTag() != null) {
						if (xv.getTag().equals("s")) {
							found = true;
							break;
						}
					}
				}

				if (!found) {
					// mSearchLayout now points at the new view, so the list's touch listener
					// starts consuming touches once the view is attached to the sliding menu.
					mSearchLayout = (LFSSearchView) LayoutInflater.from(getActivity()).inflate(R.layout.lfs_search_view, null);
					mSearchLayout.setTag("s");
					WebServices.sMain.mSlidingMenu.addView(mSearchLayout);
					mSearchLayout.init();
				}
			}
        });
        mSearch2 = (CustomButton) v.findViewById(R.id.search2);
        // Same check-and-add as search1, but without the Analytics event.
        mSearch2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean found = false;

				for (int i=0;i<WebServices.sMain.mSlidingMenu.getChildCount();i++) {
					View xv = WebServices.sMain.mSlidingMenu.getChildAt(i);
					if (xv.getTag() != null) {
						if (xv.getTag().equals("s")) {
							found = true;
							break;
						}
					}
				}

				if (!found) {
					mSearchLayout = (LFSSearchView) LayoutInflater.from(getActivity()).inflate(R.layout.lfs_search_view, null);
					mSearchLayout.setTag("s");
					WebServices.sMain.mSlidingMenu.addView(mSearchLayout);
					mSearchLayout.init();
				}
			}
        });
		// A third entry point to the same search view, also without an Analytics event.
		sbl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean found = false;

				for (int i=0;i<WebServices.sMain.mSlidingMenu.getChildCount();i++) {
					View xv = WebServices.sMain.mSlidingMenu.getChildAt(i);
					if (xv.getTag() != null) {
						if (xv.getTag().equals("s")) {
							found = true;
							break;
						}
					}
				}

				if (!found) {
					mSearchLayout = (LFSSearchView) LayoutInflater.from(getActivity()).inflate(R.layout.lfs_search_view, null);
					mSearchLayout.setTag("s");
					WebServices.sMain.mSlidingMenu.addView(mSearchLayout);
					mSearchLayout.init();
				}
			}
		});
		return v;
	}
	
	/**
	 * Looks up the key at position and branches on an exact string match. Category-style branches
	 * (all_categories, today_categories, popular_categories, nearby_categories and any category
	 * name) move the highlight, clear WebServices.sFreebies and show freebies. The other options
	 * only request a screen, and push_notif also un-highlights mCell. A position outside
	 * mBaseListModels throws.
	 */
	public void tappedOnCell(int position) {
		String s = mBaseListModels.get(position);

		// When WebServices.isPopular is set, the cell at fixed index 8 is reset to the plain look
		// before any branch runs. The index is counted in the order onCreateView builds, so the
		// row it reaches moves if entries are added or removed before it.
		if (WebServices.isPopular) {
			RelativeLayout mCell = mCells.get(8);
			ImageView back = (ImageView) mCell.findViewById(R.id.back);
			back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg));
			ImageView marker = (ImageView) mCell.findViewById(R.id.marker);
			marker.setVisibility(View.INVISIBLE);
			TextView tv = (TextView) mCell.findViewById(R.id.tv);
			tv.setTextColor(getResources().getColor(R.color.darkgray));
		}

		// blank does nothing.
		if (s.equals("blank")) {
			// do nothing
		} else if (s.equals("getting_started")) {
			// Option rows pass showFreebies a short code that differs from the key (here "gs"),
			// while Flurry receives the key itself under "option".
			WebServices.sMain.showFreebies("gs");
			// The Flurry call has its own try, so a logging failure is printed and ignored after
			// the screen has already been requested.
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("option", s);
				FlurryAgent.logEvent("Panel option tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("share_app")) {
			WebServices.sMain.showFreebies("share_app");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("option", s);
				FlurryAgent.logEvent("Panel option tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("subscribe_newsletter")) {
			WebServices.sMain.showFreebies("ss");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("option", s);
				FlurryAgent.logEvent("Panel option tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("twitter_feed")) {
			WebServices.sMain.showFreebies("tw");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("option", s);
				FlurryAgent.logEvent("Panel option tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("facebook_page")) {
			WebServices.sMain.showFreebies("fb");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("option", s);
				FlurryAgent.logEvent("Panel option tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("all_categories")) {
			// The old cell is restored first and the tapped one highlighted after, so re-tapping
			// all_categories still ends highlighted. Swapping these steps would leave it plain.
			if (mCell != null) {
				ImageView back = (ImageView) mCell.findViewById(R.id.back);
				TextView txt = (TextView) mCell.findViewById(R.id.tv);
				// The restore depends on which row was selected. all_categories gets its image
				// back, popular gets the blue_bar look with white text, today gets blue_bar, and a
				// category row gets the plain background with dark gray text.
				if (mCell.getTag().equals("all_categories")) {
					back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_all_category));
				} else if (mCell.getTag().equals("popular_categories")) {
					back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
					back.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
                    txt.setTextColor(getResources().getColor(R.color.white));
				} else if (mCell.getTag().equals("today_categories")) {
					back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
					back.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
				} else {
					txt.setTextColor(getResources().getColor(R.color.darkgray));
					back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg));
				}
				ImageView marker = (ImageView) mCell.findViewById(R.id.marker);
				marker.setVisibility(View.INVISIBLE);
			}
			RelativeLayout mCellX = mCells.get(position);
			ImageView iv_type = (ImageView) mCellX.findViewById(R.id.iv_type);
            // The icon switches to the white version on selection. The other category branches
            // switch it to all_categories_grey when leaving this row.
            iv_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.all_categories_white));
            iv_type.setVisibility(View.VISIBLE);
			ImageView backX = (ImageView) mCellX.findViewById(R.id.back);
			backX.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg_selected));
			
			ImageView marker = (ImageView) mCellX.findViewById(R.id.marker);

			TextView txt = (TextView) mCellX.findViewById(R.id.tv);
			txt.setTextColor(getResources().getColor(R.color.white));

			marker.setVisibility(View.VISIBLE);
			mCell = mCellX;
			// Unlike the today and popular branches, clearing and showing happen inside a try
			// here, so a failure is printed and the Flurry log below still runs.
			try {
				WebServices.sFreebies.clear();
				WebServices.sMain.showFreebies("all");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("category", s);
				FlurryAgent.logEvent("Category tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("today_categories")) {
			// Here the tapped cell is highlighted before the old one is restored. The tag check
			// below is what stops a re-tap of today_categories from undoing its own highlight.
			RelativeLayout mCellX = mCells.get(position);
			ImageView backX = (ImageView) mCellX.findViewById(R.id.back);
			backX.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg_selected));
			
			ImageView marker = (ImageView) mCellX.findViewById(R.id.marker);
			marker.setVisibility(View.VISIBLE);

			if (mCell != null) {
				if (!mCell.getTag().equals("today_categories")) {
					ImageView back = (ImageView) mCell.findViewById(R.id.back);
                    ImageView iv_type = (ImageView) mCell.findViewById(R.id.iv_type);
                    TextView txt = (TextView) mCell.findViewById(R.id.tv);
					// Leaving all_categories swaps its icon to grey on a white back with dark gray
					// text.
					if (mCell.getTag().equals("all_categories")) {
						back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
                        iv_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.all_categories_grey));
						back.setBackgroundColor(getResources().getColor(R.color.white));
                        txt.setTextColor(getResources().getColor(R.color.darkgray));
                    } else if (mCell.getTag().equals("popular_categories")) {
						back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
						back.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					} else {
						txt.setTextColor(getResources().getColor(R.color.darkgray));
						back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg));
					}
					ImageView marker2 = (ImageView) mCell.findViewById(R.id.marker);
					marker2.setVisibility(View.INVISIBLE);
				}
			}
			// sFreebies is emptied before the "today" request, outside any try, so an exception
			// here reaches the caller.
			mCell = mCellX;
			WebServices.sFreebies.clear();
			WebServices.sMain.showFreebies("today");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("category", s);
				FlurryAgent.logEvent("Category tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("popular_categories")) {
			// Follows the same highlight-then-restore order as today_categories, with the tag
			// check guarding a re-tap of popular_categories.
			RelativeLayout mCellX = mCells.get(position);
			ImageView back = (ImageView) mCellX.findViewById(R.id.back);
			back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg_selected));
			
			ImageView marker = (ImageView) mCellX.findViewById(R.id.marker);

			marker.setVisibility(View.VISIBLE);

			if (mCell != null) {
				if (!mCell.getTag().equals("popular_categories")) {
					// back is reused for the old cell; the tapped cell's background was already
					// set above.
					back = (ImageView) mCell.findViewById(R.id.back);
                    ImageView iv_type = (ImageView) mCell.findViewById(R.id.iv_type);
                    TextView txt = (TextView) mCell.findViewById(R.id.tv);
					if (mCell.getTag().equals("all_categories")) {
						back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
                        iv_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.all_categories_grey));
						back.setBackgroundColor(getResources().getColor(R.color.white));
                        txt.setTextColor(getResources().getColor(R.color.darkgray));
                    } else if (mCell.getTag().equals("today_categories")) {
						back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
						back.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
					} else {
						txt.setTextColor(getResources().getColor(R.color.darkgray));
						back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg));
					}
					ImageView marker2 = (ImageView) mCell.findViewById(R.id.marker);
					marker2.setVisibility(View.INVISIBLE);
				}
			}
			mCell = mCellX;
			WebServices.sFreebies.clear();
			WebServices.sMain.showFreebies("popular");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("category", s);
				FlurryAgent.logEvent("Category tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("nearby_categories")) {
			// Restores the old cell to the all_categories image or the plain background, always
			// with dark gray text, then highlights the tapped cell and requests "nearby".
			if (mCell != null) {
				ImageView back = (ImageView) mCell.findViewById(R.id.back);
				if (mCell.getTag().equals("all_categories")) {
					back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_all_category));
				} else {
					back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg));
				}
				ImageView marker = (ImageView) mCell.findViewById(R.id.marker);
				marker.setVisibility(View.INVISIBLE);

				TextView txt = (TextView) mCell.findViewById(R.id.tv);
				txt.setTextColor(getResources().getColor(R.color.darkgray));
			}
			RelativeLayout mCellX = mCells.get(position);
			ImageView back = (ImageView) mCellX.findViewById(R.id.back);
			back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg_selected));
			
			ImageView marker = (ImageView) mCellX.findViewById(R.id.marker);

			TextView txt = (TextView) mCellX.findViewById(R.id.tv);
			txt.setTextColor(getResources().getColor(R.color.white));
			marker.setVisibility(View.VISIBLE);
			mCell = mCellX;
			WebServices.sFreebies.clear();
			WebServices.sMain.showFreebies("nearby");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("category", s);
				FlurryAgent.logEvent("Category tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("rate_app")) {
			// rate_app, settings and feedback pass "rate", "settings" and "feed" respectively,
			// each logged under "option".
			WebServices.sMain.showFreebies("rate");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("option", s);
				FlurryAgent.logEvent("Panel option tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("settings")) {
			WebServices.sMain.showFreebies("settings");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("option", s);
				FlurryAgent.logEvent("Panel option tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("feedback")) {
			WebServices.sMain.showFreebies("feed");
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("option", s);
				FlurryAgent.logEvent("Panel option tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (s.equals("push_notif")) {
			// push_notif clears mCell's look but neither highlights its own row nor changes mCell,
			// so the next category tap restores that same cell again. Here a previous
			// all_categories row gets the blue_bar look with white text, not the grey icon the
			// category branches use.
			if (mCell != null) {
				ImageView back = (ImageView) mCell.findViewById(R.id.back);
				ImageView view = (ImageView) mCell.findViewById(R.id.iv_type);
				TextView tv = (TextView) mCell.findViewById(R.id.tv);
				
				if (mCell.getTag().equals("all_categories")) {
					back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
					back.setBackgroundColor(getResources().getColor(R.color.blue_bar));
					tv.setTextColor(getResources().getColor(R.color.white));
				} else {
					tv.setTextColor(getResources().getColor(R.color.darkgray));
					back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg));
				}
				ImageView marker = (ImageView) mCell.findViewById(R.id.marker);
				marker.setVisibility(View.INVISIBLE);
			}
			// For this option the key itself is the code passed to showFreebies.
			WebServices.sMain.showFreebies(s);
			try {
				Map<String, String> articleParams = new HashMap<String, String>();
				articleParams.put("option", s);
				FlurryAgent.logEvent("Panel option tapped", articleParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
            {
                // Any other key is a category name. The old cell is restored before the tapped one
                // is highlighted, so re-tapping the same category ends highlighted. For example,
                // with mCell on today_categories, a tap on a category row gives the today row a
                // clear image on blue_bar and hides its marker. The category row then gets the
                // selected background, white text and a visible marker, and it becomes mCell.
                if (mCell != null) {
                    ImageView back = (ImageView) mCell.findViewById(R.id.back);
                    ImageView iv_type = (ImageView) mCell.findViewById(R.id.iv_type);
                    TextView txt = (TextView) mCell.findViewById(R.id.tv);
                    if (mCell.getTag().equals("all_categories")) {
                        back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
                        iv_type.setBackgroundDrawable(getResources().getDrawable(R.drawable.all_categories_grey));
                        back.setBackgroundColor(getResources().getColor(R.color.white));
                        txt.setTextColor(getResources().getColor(R.color.darkgray));
                    } else if (mCell.getTag().equals("popular_categories")) {
                        back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
                        back.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
                        txt.setTextColor(getResources().getColor(R.color.white));
                    } else if (mCell.getTag().equals("today_categories")) {
                        back.setImageDrawable(getResources().getDrawable(R.drawable.trans));
                        back.setBackgroundColor(getActivity().getResources().getColor(R.color.blue_bar));
                    } else {
                        txt.setTextColor(getResources().getColor(R.color.darkgray));
                        back.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg));
                    }
                    ImageView marker = (ImageView) mCell.findViewById(R.id.marker);
                    marker.setVisibility(View.INVISIBLE);
                }
                // mCells.get uses the same position as mBaseListModels, which relies on both lists
                // having been built in step.
                RelativeLayout mCellX = mCells.get(position);
                ImageView backX = (ImageView) mCellX.findViewById(R.id.back);
                backX.setImageDrawable(getResources().getDrawable(R.drawable.lfs_category_bg_selected));

                ImageView marker = (ImageView) mCellX.findViewById(R.id.marker);

                TextView txt = (TextView) mCellX.findViewById(R.id.tv);
                txt.setTextColor(getResources().getColor(R.color.white));
                marker.setVisibility(View.VISIBLE);
                mCell = mCellX;
                // The category name itself goes to showFreebies, after sFreebies is emptied, and
                // to Flurry under "category".
                WebServices.sFreebies.clear();
                WebServices.sMain.showFreebies(s);
                try {
                    Map<String, String> articleParams = new HashMap<String, String>();
                    articleParams.put("category", s);
                    FlurryAgent.logEvent("Category tapped", articleParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
	}
}
