/*
 * Runs a search panel laid over the main activity's sliding menu, keeping its results in the
 * shared WebServices.sFreebieSearches list. Typing three characters, or pressing the keyboard's
 * search action, calls performSearch, which resets that list and starts a GetFreebieSearches task.
 * The task fetches page mPage for the static mSearch text, merges the JSON entries into the list
 * and then attaches or refreshes the list adapter. Scrolling to the bottom while a "last" marker
 * ends the list fetches the next page. The other methods use views that init assigns, so init must
 * run first.
 */
package co.uk.zaltevel.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.uk.zaltevel.R;
import co.uk.zaltevel.activity.LFSFreebie1Activity;
import co.uk.zaltevel.activity.LFSMainActivity;
import co.uk.zaltevel.adapter.LFSFreebies0Adapter;
import co.uk.zaltevel.adapter.LFSFreebies1Adapter;
import co.uk.zaltevel.application.LFSApplication;
import co.uk.zaltevel.util.CustomButton;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.Localization;
import co.uk.zaltevel.util.WebServices;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LFSSearchView extends RelativeLayout{
	
	/**
	 * True while the field is empty; the automatic search fires at the third character and sets
	 * this false, so it stays off until the field is emptied again.
	 */
	private boolean mFromBeginning=true;
	private ImageView mBack;
	private ListView mList;
	private EditText mSET;
	private TextView mNoResults;
	private ProgressBar mProgressBar;
	/**
	 * Page number sent to the server. Each new search, cancel and clear resets it to 0;
	 * onPostExecute increments it only when the response says more pages exist.
	 */
	private int mPage;
	/**
	 * Null until the first search; before that the list has no adapter, so the scroll check throws
	 * before reaching this field and the exception is caught.
	 */
	private GetFreebieSearches mTask;

	/** The text of the search made, which its later pages continue. */
	public static String mSearch;

	public LFSSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListView getMlist(){
		return mList;
	}
	/**
	 * Resets paging, hides the keyboard, empties the shared results and detaches the adapter, then
	 * removes this panel from the sliding menu.
	 */
	public void cancelActionButtonTap(){
		mPage=0;
		hideInputMethod(mSET);
		if(WebServices.sFreebieSearches!=null) WebServices.sFreebieSearches.clear();
		mList.setAdapter(null);
		WebServices.sMain.mSlidingMenu.removeView(this);
	}

	public void init() {
		
		final CustomButton cancel=(CustomButton)findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				cancelActionButtonTap();
			}
		});
		// Setting empty text fires afterTextChanged with length 0, which sets mFromBeginning back
		// to true, so the next three typed characters search again.
		final CustomButton sx=(CustomButton)findViewById(R.id.sx);
		sx.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mSET.setText("");
				sx.setVisibility(View.GONE);
				mPage=0;
			}
		});
		mNoResults=(TextView)findViewById(R.id.no_results);
		mNoResults.setText(Localization.textMap.get("NoResultsKey"));
		mNoResults.setTypeface(Typeface.createFromAsset(WebServices.sMain.getAssets(), "Aller_Lt.ttf"));
		mNoResults.setVisibility(View.GONE);
		
		mList=(ListView)findViewById(R.id.list);
		// Requests a page only when the scroll state changes, not on every scroll event.
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page once the bottom is reached and a "last" marker is present
				try{
					// If the result list is empty, getLast() throws NoSuchElementException; that
					// and any other exception here is caught and printed, so no page is requested.
					// Nor is one while the previous page is still loading.
					if (mList.getLastVisiblePosition() ==
							mList.getAdapter().getCount() -1 && 
							mList.getChildAt(mList.getChildCount() -1).getBottom() <= mList.getHeight() && 
							WebServices.sFreebieSearches.getLast().markerName!=null &&
							mTask.getStatus()==AsyncTask.Status.FINISHED) {
						mTask=new GetFreebieSearches(WebServices.sMain);
						mTask.execute();
					}
				}catch(Exception ex){ex.printStackTrace();}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {}
		});
		mList.setVisibility(View.GONE);

		mSET=(EditText)findViewById(R.id.set);
		mSET.setHint(Localization.textMap.get("SearchKey"));
		mSET.setTypeface(Typeface.createFromAsset(WebServices.sMain.getAssets(), "Aller_Lt.ttf"));
		mSET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Example: typing "a", "b", "c" searches at length 3, and a fourth character does
				// not. Pasting "abcdef" into an empty field jumps from 0 to 6 and never equals 3,
				// so no automatic search runs.
				if(mSET.getText().toString().length()>0){
					sx.setVisibility(View.VISIBLE);
					// start searching automatically once three characters have been typed
					if(mFromBeginning){
						if(mSET.getText().toString().length()==3){
							mFromBeginning=false;
							mPage=0;
							performSearch(false);
						}
					}
				}else{ 
					sx.setVisibility(View.GONE); 
					mFromBeginning=true;
				}
			}
		});
		// The keyboard's search action always starts a fresh search from page 0 and hides the
		// keyboard, whatever the text length.
		mSET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mPage=0;
					performSearch(true);
		            handled = true;
		        }
		        return handled;
		    }
		});
		// Makes the keyboard offer the search action that the listener above handles.
		mSET.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		mProgressBar=(ProgressBar)findViewById(R.id.pb);
		mProgressBar.setVisibility(View.GONE);
		
		mSET.requestFocus();
		showInputMethod(mSET);
		
		mPage=0;
	}
	
	/**
	 * The back image is set up only on the first search; its touch listener returns true, so it
	 * consumes every touch.
	 */
	private void performSearch(boolean hideKeyboard){
		if(mBack==null){
			mBack=(ImageView)findViewById(R.id.back);
			mBack.setImageDrawable(getResources().getDrawable(R.drawable.lfs_back));
			mBack.setOnTouchListener(new OnTouchListener(){
		        public boolean onTouch(View v, MotionEvent event) {
		        	return true;
		        }
			});
		}
		if(hideKeyboard) hideInputMethod(mSET);
		// A fresh list is needed before the task runs. Otherwise onPostExecute would treat the old
		// results as earlier pages and append to them. A search still running is cancelled, so
		// its results don't come after.
		if(mTask!=null) mTask.cancel(true);
		// Later pages read this static copy, so scrolling on fetches more results for the last
		// performed search even if the field has since changed.
		mSearch=mSET.getText().toString();
		WebServices.sFreebieSearches=new LinkedList<>();
		mList.setAdapter(null);
		mNoResults.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
		mTask=new GetFreebieSearches(WebServices.sMain);
		mTask.execute();
	}

	/**
	 * Fetches one page in the background. onPostExecute tells the outcomes apart by type: an
	 * Exception, a String, a JSONObject or null.
	 */
	private class GetFreebieSearches extends AsyncTask<Void, Void, Object>{
	    private final WeakReference<LFSMainActivity> activityW;
	    
	    GetFreebieSearches(LFSMainActivity activity) {
			activityW = new WeakReference<>(activity);
		}
	    @Override
		protected void onPreExecute(){
	        super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Void... arg0){
			// The page goes as a string, together with the activity's filter and latest flags.
			return WebServices.getFreebieSearch(activityW.get(), mSearch, mPage+"", activityW.get().mFilter, activityW.get().mLatest);
		}
		@Override
		protected void onPostExecute(final Object obj){
			// Runs on the UI thread and hides the progress bar whatever the outcome.
			mProgressBar.setVisibility(View.GONE);
			if(obj!=null){
				if(obj instanceof Exception){
					AlertDialog.Builder builder=new AlertDialog.Builder(activityW.get());
					builder.setTitle("");
					builder.setMessage(Localization.textMap.get("ErrorKey"));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) { 
							return;
						}
					});
					builder.show();
				}else if(obj instanceof String){
					AlertDialog.Builder builder=new AlertDialog.Builder(activityW.get());
					builder.setTitle("");
					builder.setMessage(Localization.textMap.get("NoInternetKey"));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
					builder.show();
					mNoResults.setVisibility(View.VISIBLE);
				}else if(obj instanceof JSONObject){
					try{
						// drop the previous "last" marker and empty padding entries before appending
						if(WebServices.sFreebieSearches.size()>0){
							EntityModel em=WebServices.sFreebieSearches.getLast();
							if(em.markerName!=null && em.markerName.equals("last")) WebServices.sFreebieSearches.removeLast();
							List<EntityModel> temp=new LinkedList<>();
							for(EntityModel emx : WebServices.sFreebieSearches) if(emx.entity!=null) temp.add(emx);
							WebServices.sFreebieSearches.clear();
							WebServices.sFreebieSearches.addAll(temp);
						}
						List<EntityModel> ems=new LinkedList<>();
						int count=0;
					    // Only values that are JSONObjects become entries; other keys, such as
					    // "next", are skipped and not counted.
					    Iterator<String> keys=((JSONObject) obj).keys();
					    while(keys.hasNext()){
					        String key=keys.next();
					        Object child=((JSONObject) obj).get(key);
					        if(child instanceof JSONObject){
					        	EntityModel em=new EntityModel(activityW.get());
					        	em.entity=(JSONObject)child;
					        	em.key=key;
					        	ems.add(em);
					        	count++;
					        }
					    }
					    try{
					        Map<String, String> articleParams = new HashMap<>();
					        articleParams.put("keyword", mSET.getText().toString());
					        articleParams.put("results", count+"");
					        FlurryAgent.logEvent("Search performed", articleParams);
					    }catch(Exception ex){ex.printStackTrace();} 
					    // Orders this page's entries by key as integers, so "2" comes before "10".
					    // A key that fails to parse leaves its value at 0, or both at 0 if the
					    // first key fails.
					    Collections.sort(ems, new Comparator<EntityModel>(){
					    	@Override
							public int compare(EntityModel emA, EntityModel emB) {
					    		int k1=0, k2=0;
					    		try{
					    			k1=Integer.parseInt(emA.key); 
					    			k2=Integer.parseInt(emB.key);
					    		}catch(Exception ex){ex.printStackTrace();}
					    		return k1>k2? 1 : k1<k2? -1 : 0;
					    	}
					    });
					    // New entries go after the earlier pages, so without mLatest the ordering
					    // is per page only.
					    WebServices.sFreebieSearches.addAll(ems);
					    // remove duplicates by post_id
					    List<EntityModel> toRemove=new LinkedList<>();
					    for(int i=0; i<WebServices.sFreebieSearches.size(); i++){
					    	for(int j=i+1; j<WebServices.sFreebieSearches.size(); j++){
					    		try{
						    		EntityModel em1=WebServices.sFreebieSearches.get(i);
						    		EntityModel em2=WebServices.sFreebieSearches.get(j);
						    		String pid1=em1.entity.getString("post_id");
						    		String pid2=em2.entity.getString("post_id");
						    		if(pid1.equals(pid2)) toRemove.add(em2);
					    		}catch(Exception ex){ex.printStackTrace();} 
					    	}
					    }
						WebServices.sFreebieSearches.removeAll(toRemove);
						// With mLatest, the whole merged list is re-sorted newest first by
						// post_time. An entry whose time fails to parse compares as the current
						// moment.
						if(activityW.get().mLatest){
							Collections.sort(WebServices.sFreebieSearches, new Comparator<EntityModel>(){
						    	@Override
								public int compare(EntityModel emA, EntityModel emB) {
									@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						    		Date d1=new Date();
						    		Date d2=new Date();
						    		try{
						    			d1=sdf.parse(emA.entity.getString("post_time"));
						    			d2=sdf.parse(emB.entity.getString("post_time"));
						    		}catch(Exception ex){ex.printStackTrace();} 
						    		return -(d1.compareTo(d2));
						    	}
						    });
						}
						// pad to an even count with an empty entry
						if(WebServices.sFreebieSearches.size()%2!=0){
							EntityModel em=new EntityModel(activityW.get());
							em.entity=null;
							WebServices.sFreebieSearches.add(em);
						}
						// The "last" marker is what the scroll listener checks with
						// getLast().markerName. Incrementing mPage here makes the next request ask
						// for the following page.
						if(((JSONObject) obj).has("next") && ((JSONObject) obj).getString("next").equals("yes")){
							EntityModel em=new EntityModel(activityW.get());
							em.entity=null;
							em.markerName="last";
							WebServices.sFreebieSearches.add(em);
							mPage++;
						}
					}catch(Exception ex){ex.printStackTrace();}
					// Any exception while merging is only printed, so this check sees whatever the
					// list holds at that point.
					if(WebServices.sFreebieSearches.size()==0){
						mNoResults.setVisibility(View.VISIBLE);
						mList.setVisibility(View.INVISIBLE);
					}else{
						mNoResults.setVisibility(View.INVISIBLE);
						mList.setVisibility(View.VISIBLE);
						// An existing adapter is only notified of the change; otherwise mListMode
						// picks which of the two adapters to create, and each receives this view.
						if(mList.getAdapter()!=null){
							((BaseAdapter)mList.getAdapter()).notifyDataSetChanged();
						}else if(LFSMainActivity.mListMode==0){
							mList.setAdapter(new LFSFreebies0Adapter(WebServices.sMain, LFSSearchView.this));
						}else{
							mList.setAdapter(new LFSFreebies1Adapter(WebServices.sMain, LFSSearchView.this));
						}
					}
				}
			}else{
				// A null result gets the same generic error dialog as an Exception.
				AlertDialog.Builder builder=new AlertDialog.Builder(activityW.get());
				builder.setTitle("");
				builder.setMessage(Localization.textMap.get("ErrorKey"));
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
						return;
					}
				});
				builder.show();
			}
			super.onPostExecute(obj);
		}
	}
	
	/**
	 * Sends a tap event to the analytics tracker, then opens the detail activity with the index as
	 * a string and the search flag set to true.
	 */
	public void clickedOnFreebie(int index) {
		Tracker tracker=((LFSApplication)WebServices.sMain.getApplication()).getTracker(LFSApplication.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.EventBuilder().setCategory("Access freebie").setAction("tap").setLabel("Access freebie").build());
		Intent intent=new Intent(WebServices.sMain, LFSFreebie1Activity.class);
		intent.putExtra("index", index+"");
		intent.putExtra("search", true);
		WebServices.sMain.startActivity(intent);
	}

	private void showInputMethod(View view) {
		InputMethodManager imm=(InputMethodManager)WebServices.sMain.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!=null)imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
	}
	/**
	 * The window token comes from the activity's currently focused view, not from the view passed
	 * in.
	 */
	private void hideInputMethod(View view) {
		InputMethodManager imm = (InputMethodManager)WebServices.sMain.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!=null)
			imm.hideSoftInputFromWindow(WebServices.sMain.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

}
