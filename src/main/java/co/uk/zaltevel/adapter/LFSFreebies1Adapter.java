/*
 * Binds freebie entries from a list shared through WebServices to list rows, showing a title,
 * image, distance, rating or category, and, in latest mode, date headers and age texts. The
 * constructor used picks the list (main or search results) and where row clicks go (the activity
 * or the search view). getView reads mContext.mLatest and WebServices.isPopular on every bind to
 * choose which texts show. In latest mode it remembers the last bound position across calls to
 * decide whether a row's date header is visible. Images load through Picasso, with ImageLoader
 * used when Picasso reports an error.
 */
package co.uk.zaltevel.adapter;

import android.graphics.Typeface;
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
import co.uk.zaltevel.util.BitmapTransform;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.GPSTracker;
import co.uk.zaltevel.util.ImageLoader;
import co.uk.zaltevel.util.WebServices;
import co.uk.zaltevel.view.LFSSearchView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LFSFreebies1Adapter extends BaseAdapter {
    private LinkedList<EntityModel>  mFreebies;
    private LFSMainActivity          mContext;
    private LFSSearchView            mSearchView;
    /**
     * Position bound most recently in latest mode; the next bind compares against it to tell
     * scrolling down from scrolling up, and it is the start of the header search.
     */
    private int   lastPosition = 0;
    private String lastHeaderDate = "";
    private String image = "";
    /**
     * Holds a reference to the main list, so a later reassignment of WebServices.sFreebies is only
     * seen after setDataSource.
     */
    public LFSFreebies1Adapter(LFSMainActivity context) {
        super();
        mContext  = context;
        mFreebies = WebServices.sFreebies;
    }

    /**
     * A non-null mSearchView sends row clicks to the search view instead of the activity.
     */
    public LFSFreebies1Adapter(LFSMainActivity context, LFSSearchView searchView) {
        super();
        mContext  = context;
        mSearchView = searchView;
        mFreebies   = WebServices.sFreebieSearches;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is built once per inflated view and stored as its tag, so recycled views skip
        // the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.freebie_cell_1, null);

            holder          = new ViewHolder();
            holder.tv1      = (TextView)    convertView.findViewById(R.id.tv1);
            holder.tv2      = (TextView)    convertView.findViewById(R.id.tv2);
            holder.tv3      = (TextView)    convertView.findViewById(R.id.tv3);
            holder.iv1      = (ImageView)   convertView.findViewById(R.id.iv1);
            holder.iv1f     = (ImageView)   convertView.findViewById(R.id.iv1f);
            holder.rl1      = (RelativeLayout) convertView.findViewById(R.id.rl1);
            holder.back     = (ImageView) convertView.findViewById(R.id.back);
            holder.pb       = (ProgressBar) convertView.findViewById(R.id.pb);
            holder.rl_popular       = (RelativeLayout) convertView.findViewById(R.id.rl_popular);
            holder.rl_date       = (RelativeLayout) convertView.findViewById(R.id.rl_date);
            holder.tv_popular      = (TextView)    convertView.findViewById(R.id.tv_points_nr);
            holder.tv_fb_date      = (TextView)    convertView.findViewById(R.id.tv_fb_date);
            holder.tv_fb_date_visible      = (TextView)    convertView.findViewById(R.id.tv_fb_date_visible);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder == null) {
            return convertView;
        }

        // The listener is replaced on every bind so the captured position matches the row
        // currently shown in this recycled view.
        holder.rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchView == null)
                    mContext.clickedOnFreebie(position);
                else
                    mSearchView.clickedOnFreebie(position);
            }
        });

        // Views are recycled, so state left by an earlier row (featured badge, spinner, hidden
        // row) is reset before binding.
        holder.iv1f.setVisibility(View.INVISIBLE);
        holder.pb.setVisibility(View.GONE);
        holder.rl1.setVisibility(View.VISIBLE);
        try {
            EntityModel em = mFreebies.get(position);

            // Marker entries and entries with no entity hide the row content but still return the
            // view, so the row count stays in step with the list.
            if (em.markerName != null) {
                holder.rl1.setVisibility(View.GONE);
                holder.pb.setVisibility(View.GONE);
                return convertView;
            } else if (em.entity == null) {
                holder.rl1.setVisibility(View.GONE);
                return convertView;
            } else {
                holder.rl_popular.setVisibility(View.GONE);
                holder.tv1.setText(em.entity.getString("post_title"));

                if(em.entity != null){
                    // With nearby stores and no rating order, tv2 shows the distance; in rating
                    // order the rating badge shows instead. Otherwise tv2 is left for the category
                    // or age text set below.
                    if(em.entity.has("nearby_stores") && !WebServices.isPopular){
                        setDistance(em, holder.tv2);
                        holder.tv2.setVisibility(View.VISIBLE);
                        holder.tv3.setVisibility(View.INVISIBLE);
                    } else if(WebServices.isPopular){
                        holder.rl_popular.setVisibility(View.VISIBLE);
                        holder.tv2.setVisibility(View.INVISIBLE);

                        // The rating is shortened for the badge: "999" stays as is, "2500" has
                        // four or more characters and becomes "1k+", and "1000" becomes "1k"
                        // because the later check overwrites the first.
                        holder.tv_popular.setText(em.entity.getString("rating"));
                        if(em.entity.getString("rating").length() >= 4)
                            holder.tv_popular.setText("1k+");
                        if(em.entity.getString("rating").equals("1000"))
                            holder.tv_popular.setText("1k");
                        holder.tv2.setVisibility(View.VISIBLE);
                    }
                }

                holder.tv1.setTypeface(Typeface.createFromAsset(mContext.getAssets(),
                        "Aller_Lt.ttf"));

                if (em.entity.has("featured_image")) {

                    String url_encoded = encodeInvalidCharactersInUrl(em.entity.getString("featured_image"));


                    final ViewHolder holder1 = holder;
                    // Requests are resized to 200 by 200 and tagged "listview" so they can be
                    // paused or cancelled as a group.
                    Picasso.with(mContext).load(url_encoded).resize(200, 200).centerInside().transform(new BitmapTransform(200, 200))
                            .tag("listview").into(holder.iv1, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        // The fallback loads the raw featured_image value, not the encoded URL,
                        // for the position captured at bind time.
                        @Override
                        public void onError() {
                            // Fall back to the app's own loader when Picasso fails
                            ImageLoader il = new ImageLoader(mContext);
                            try {
                                il.DisplayImage(mFreebies.get(position).entity.getString("featured_image"), holder1.iv1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Cancelling stops a pending request for an earlier row from filling this
                    // recycled ImageView after it is cleared.
                    Picasso.with(mContext).cancelRequest(holder.iv1);
                    holder.iv1.setImageDrawable(null);
                }

                // The featured badge replaces the date text, but never in latest mode.
                if (em.entity.has("post_featured") &&
                        em.entity.getString("post_featured").equals("yes") && !mContext.mLatest) {
                    holder.iv1f.setVisibility(View.VISIBLE);
                    holder.tv3.setVisibility(View.INVISIBLE);
                } else {
                    holder.tv3.setVisibility(View.VISIBLE);
                    if (em.entity.has("post_time")) {

                        String post_time = em.entity.getString("post_time");
                        // Only the date part is parsed, as midnight GMT.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
                        Date d = sdf.parse(post_time);


                        SimpleDateFormat sdf1 = new SimpleDateFormat("MMMM dd");
                        // "MMMM dd" gives the month name and a two-digit day; splitting on the
                        // space takes the day, parseInt drops any leading zero, and getDateSuffix
                        // adds a suffix for that number. Rows with nearby stores show no date.
                        if(!em.entity.has("nearby_stores"))
                            holder.tv3.setText(sdf1.format(d) +
                                    LFSFreebies0Adapter.getDateSuffix(Integer.parseInt(sdf1.format(d).split(" ")[1]))+" ");
                        else
                            holder.tv3.setText("");
                        holder.tv3.setTypeface(Typeface.createFromAsset(mContext.getAssets(),
                                "Aller_LtIt.ttf"));
                    } else {
                        holder.tv3.setText("");
                    }
                }


                // Latest mode sets the header label, decides header visibility and replaces tv2
                // with the entry's age.
                if(mContext.mLatest) {

                    if (em.entity.has("post_time")) {

                        String post_time = em.entity.getString("post_time");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
                        Date d = sdf.parse(post_time);


                        String requiredDate ;

                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "E dd MMM");
                        requiredDate = dateFormat.format(d);
                        holder.tv_fb_date.setText(requiredDate);
                        // Scrolling down (position past the last bound row): show the header only
                        // if no row from lastPosition up to this one already has the same date
                        // label. Otherwise the row above decides.
                        if(lastPosition < position){
                            boolean isAlreadyVisible = detectIfHeaderIsAlreadyVisible(position, requiredDate);
                            if(!isAlreadyVisible){
                                holder.rl_date.setVisibility(View.VISIBLE);
                            } else
                                holder.rl_date.setVisibility(View.GONE);
                        } else if(position-1 >= 0){
                            String pt =  mFreebies.get(position-1).entity.getString("post_time");
                            SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);
                            sdfl.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
                            Date dl = sdfl.parse(pt);


                            String rd;

                            SimpleDateFormat dateFormatl = new SimpleDateFormat(
                                    "E dd MMM");
                            rd = dateFormatl.format(dl);
                            if(rd.equals(holder.tv_fb_date.getText().toString()))
                                holder.rl_date.setVisibility(View.GONE);
                            else
                                holder.rl_date.setVisibility(View.VISIBLE);
                        } else if(position == 0){
                            holder.rl_date.setVisibility(View.VISIBLE);
                        }
                        lastHeaderDate = requiredDate;
                        // Updated only for rows that have a post_time.
                        lastPosition = position;

                        holder.tv2.setTypeface(Typeface.createFromAsset(mContext.getAssets(),
                                "Aller_LtIt.ttf"));


                        Date dateCurrent = new Date();
                        // Age is counted from midnight GMT of the post day. For example, 10 hours
                        // gives 0.42 days and "Today", and 36 hours gives 1.5 days, which
                        // truncates to 1 and gives "1 day old" and "Yesterday". A time half a day
                        // ahead gives -0.5: its floor is -1 and its cast is 0, so it shows "0 days
                        // old".
                        double diff = dateCurrent.getTime() - d.getTime();

                        double daysFromNow = diff / DateUtils.DAY_IN_MILLIS;

                        if(!em.entity.has("nearby_stores")) {
                            if (Math.floor(daysFromNow) == 0) {
                                holder.tv2.setText("Today");
                                holder.tv_fb_date_visible.setText("Today");
                            } else if (((int) daysFromNow) == 1) {
                                holder.tv2.setText("1 day old");
                                holder.tv_fb_date_visible.setText("Yesterday");
                            } else {
                                holder.tv2.setText(((int) daysFromNow) + " days old");
                                holder.tv_fb_date_visible.setText(((int) daysFromNow) + " Days Ago");
                            }
                        }
                    } else {
                        holder.tv2.setText("");
                    }
                    // In latest mode the header replaces tv3, so the date text set above stays
                    // hidden.
                    holder.tv3.setVisibility(View.INVISIBLE);
                } else {
                    holder.rl_date.setVisibility(View.GONE);
                    // A freebie with stores keeps its distance, unless the list is by rating.
                    if(!em.entity.has("nearby_stores") || WebServices.isPopular)
                        holder.tv2.setText(em.entity.optString("post_category"));
                }
                holder.tv2.setTypeface(Typeface.createFromAsset(mContext.getAssets(),
                        "Aller_LtIt.ttf"));

            }
        } catch(Exception ex) {
            ex.printStackTrace();
            return convertView;
        }
        return convertView;
    }

    /**
     * With more than three entries the raw size is returned. With three or fewer, entries without
     * an entity at the end are not counted. For example, three entries ending in one null entity
     * give a count of 2.
     */
    @Override
    public int getCount() {
        int size = mFreebies.size();
        int decrementalValueForEmptyString = 0;
        if (size > 3)
            return size;
        else {
            // The scan runs from the end and stops at the first entry with an entity, so null
            // entities before that are still counted; an empty list gives 0.
            for (int i = size - 1; i >= 0 && mFreebies.get(i).entity == null; i--){
                decrementalValueForEmptyString++;
            }
            return size - decrementalValueForEmptyString;
        }
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers work from the position and the shared list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * Cached child views of one row, stored as the row view's tag.
     */
    static class ViewHolder {
        TextView     tv1;
        TextView     tv2;
        TextView     tv3;
        ImageView    iv1;
        ImageView    iv1f;
        RelativeLayout rl1;
        ImageView    back;
        ProgressBar  pb;
        RelativeLayout rl_popular;
        RelativeLayout rl_date;
        TextView     tv_popular;
        TextView     tv_fb_date;
        TextView  tv_fb_date_visible;
    }

    /**
     * Only the first nearby store is used. An empty store array throws JSONException, which
     * reaches getView's catch. A store without store_coords is measured from 0, 0.
     */
    private void setDistance(EntityModel em, TextView tv) throws JSONException {
        GPSTracker gps = new GPSTracker(mContext);
        JSONObject jsonObject = em.entity.getJSONArray("nearby_stores").getJSONObject(0);
        double lat = 0.0, lon = 0.0;
        if(jsonObject.has("store_coords")) {
            // The first and last characters are dropped before the latitude and longitude are
            // parsed from the remaining text.
            String store_coords = jsonObject.getString("store_coords").substring(1, jsonObject.getString("store_coords").length()-1);
            lat = LFSFreebie1Activity.getLatitude(store_coords);
            lon = LFSFreebie1Activity.getLongitude(store_coords);
        }
        tv.setText(LFSFreebies0Adapter.CalculationByDistance(gps.latitude, gps.longitude, lat, lon));
    }

    /**
     * Repoints the adapter at the main list; mSearchView is untouched, so a search adapter still
     * sends clicks to the search view.
     */
    public void setDataSource() {
        mFreebies = WebServices.sFreebies;
    }

    /**
     * Only called when lastPosition is below index. It scans the rows from lastPosition up to
     * index minus one and returns true if any has the same "E dd MMM" label. Rows that fail to
     * parse are skipped, and the cost grows with the gap jumped.
     */
    private boolean detectIfHeaderIsAlreadyVisible(int index, String currentText){
        boolean find = false;
        for(int i = lastPosition; i < index; i++){
            try {
                String pt =  mFreebies.get(i).entity.getString("post_time");
                SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd",Locale.UK);
                sdfl.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
                Date dl = sdfl.parse(pt);


                String rd;

                SimpleDateFormat dateFormatl = new SimpleDateFormat(
                        "E dd MMM");
                rd = dateFormatl.format(dl);
                if(rd.equals(currentText))
                    find = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return find;
    }

    /**
     * Each character in list is replaced by its UTF-8 percent-encoded form; if encoding fails,
     * that character is left as is.
     */
    public static String encodeInvalidCharactersInUrl(String imgUrl) {
        String[] list = { "\u00a3" };
        for (int i = 0; i < list.length; i++)
        {
            try {
                imgUrl = imgUrl.replace(list[i], URLEncoder.encode(list[i], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return imgUrl;
    }
}
