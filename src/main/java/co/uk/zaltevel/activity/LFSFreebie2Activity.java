/*
 * Shows one freebie's offer page in an embedded WebView and offers actions around it. onCreate
 * picks the freebie and fills the promo-code row. The freebie is either a pushed entry parsed from
 * WebServices.sPushed or an indexed entry from one of the static freebie lists, and onCreate then
 * loads its offer URL. A WebChromeClient writes page progress into mProgress and pings guiHandler,
 * which moves and finally hides the pb2 bar. Toolbar buttons share the ocl listener, and the
 * action-sheet dialog opens, copies or prints the URL or reports the freebie as expired through
 * the SetExpired task. Many taps also send an analytics event, and a Flurry session spans onStart
 * to onStop.
 */
package co.uk.zaltevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.zaltevel.R;
import co.uk.zaltevel.application.LFSApplication;
import co.uk.zaltevel.application.LFSApplication.TrackerName;
import co.uk.zaltevel.util.CustomButton;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.WebServices;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the setJavaScriptEnabled(true) call in onCreate; mFreebie is the one
 * record that every action reads its URL, title and post_name from.
 */
@SuppressLint("SetJavaScriptEnabled")
public class LFSFreebie2Activity extends LFSBaseActivity {
	/**
	 * When this view is visible, the WebView touch listener swallows all touches; the cancel
	 * branch of ocl hides it again.
	 */
	private RelativeLayout mDialog = null;
	
	private WebView mWebView = null;
	private ProgressBar mProgressBar = null;

	/**
	 * Latest page progress, 0 to 100, written by the WebChromeClient and read by guiHandler; both
	 * run on the main thread, so no locking is used.
	 */
	private int mProgress = 0;
	/**
	 * The freebie shown; set either from the pushed payload or from mFreebies at the "index"
	 * extra, and read by every click handler and SetExpired.
	 */
	private EntityModel mFreebie = null;
	/**
	 * Points at one of the static lists in WebServices rather than a copy, so it stays null for a
	 * pushed freebie.
	 */
	private LinkedList<EntityModel> mFreebies = null;

	/**
	 * Kept as a field so the cancel button inside the sheet's own layout can close the dialog;
	 * each showActionSheet call replaces it.
	 */
	private AlertDialog alertDialog;
	private CustomButton cancel = null;
	/**
	 * Held as fields so each sheet button's handler can reset the other buttons' backgrounds when
	 * it highlights itself.
	 */
	private CustomButton open = null, copy = null, print = null;

	/**
	 * These step the WebView backward and forward through its own history.
	 */
	private CustomButton bp, fp;
	
	private Button btn_copy;
	private ProgressBar pb2;
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Starts the analytics session that onStop ends, and counts one page view per start.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		 
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Message -1 copies mProgress onto pb2. When progress reaches exactly 100, it queues message
	 * -2, which hides pb2, for example 40, 85, 100, then GONE. onPageStarted shows the bar again
	 * for the next load.
	 */
	private Handler guiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == -1)
			{
				pb2.setProgress(mProgress);
				
				if(mProgress==100)
				{
					// Hiding goes through a second message, so it runs after the progress of 100
					// has been drawn.
					Message msgx = new Message();
					msgx.what = -2;
					guiHandler.sendMessageDelayed(msgx, 0);
				}
			}
			else if(msg.what == -2)
			{
				pb2.setVisibility(View.GONE);
			}
		}
	};
	
	private RelativeLayout mRoot = null;
	private RelativeLayout rl_copy;
	private EditText edt_copy_paste;
	TextView title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Inflated without a parent and kept in mRoot, then set as the whole content view.
		mRoot = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_freebie2, null);
		setContentView(mRoot);
		
		title = (TextView) findViewById(R.id.title);
		// The typeface is created from the asset file on every onCreate and applied only to the
		// title.
		title.setTypeface(Typeface.createFromAsset(getAssets(),
                "HelveticaNeueLTCom-Lt.ttf"));
		
		pb2 = (ProgressBar) findViewById(R.id.pb2);
		
		btn_copy = (Button) findViewById(R.id.btn_copy);
		rl_copy = (RelativeLayout) findViewById(R.id.rl_copy);
		edt_copy_paste = (EditText) findViewById(R.id.edt_copy_code);
		btn_copy.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Get tracker.
		        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
		            TrackerName.APP_TRACKER);

		        // Build and send an Event.
		        t.send(new HitBuilders.EventBuilder()
		            .setCategory("Copy code")
		            .setAction("tap")
		            .setLabel("Copy code")
		            .build());
				
		        // The fully qualified name is needed because the imported ClipboardManager is the
		        // older android.text one.
		        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		        // Copies whatever the promo field holds at tap time, so text the user edited is
		        // copied as edited.
		        ClipData clip = ClipData.newPlainText("label", edt_copy_paste.getText().toString());
		        clipboard.setPrimaryClip(clip);
		        Toast.makeText(LFSFreebie2Activity.this, "Code copied to dashboard.", Toast.LENGTH_SHORT).show();
			}
		});
		
		// The "pushed" extra wins over "search". In the pushed case mFreebies stays null, and the
		// index lookup below is skipped because mFreebie is already set.
		if(this.getIntent().getBooleanExtra("pushed", false))
		{
			mFreebie = new EntityModel(LFSFreebie2Activity.this);

			try
			{
				// The pushed payload keeps the freebie under key "0" as a JSON string, which is
				// parsed into the entity here; a parse failure is only printed.
				mFreebie.entity = new JSONObject(WebServices.sPushed.entity.getString("0"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		if(this.getIntent().getBooleanExtra("search", false))
		{
			// These static lists must already be filled before this screen starts, because the
			// index below is looked up in them directly.
			mFreebies = WebServices.sFreebieSearches;
		}
		else
		{
			mFreebies = WebServices.sFreebies;
		}

		final CustomButton back = (CustomButton) findViewById(R.id.back);
		// Set a touch delegate on the parent view such that touches
		// within an 80 pixel offset of the Button will be redirected
		// to the Button.
		back.post(new Runnable()
		{
			public void run()
			{
				// Running inside post() lets this wait until the button has been laid out, so
				// getHitRect returns real coordinates instead of an empty rectangle.
				Rect delegateArea = new Rect();
				CustomButton delegate = back;
				delegate.getHitRect(delegateArea);
				delegateArea.top -= 80;
				delegateArea.bottom += 80;
				delegateArea.left -= 80;
				delegateArea.right += 80;
				// The delegate area is the hit rectangle grown by 80 px on each side, so a 40x40
				// button gets a 200x200 touch target.
				TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
				// give the delegate to an ancestor of the view we're
				// delegating the area to
				if (View.class.isInstance(delegate.getParent()))
				{
					((View) delegate.getParent()).setTouchDelegate(expandedArea);
				}
			}
		});

		// All toolbar buttons share ocl, which tells them apart by view id.
		back.setOnClickListener(ocl);

		bp = (CustomButton) findViewById(R.id.bp);
		bp.setOnClickListener(ocl);
		fp = (CustomButton) findViewById(R.id.fp);
		fp.setOnClickListener(ocl);
		CustomButton rf = (CustomButton) findViewById(R.id.rp);
		rf.setOnClickListener(ocl);
		CustomButton as = (CustomButton) findViewById(R.id.as);
		as.setOnClickListener(ocl);
		CustomButton share = (CustomButton) findViewById(R.id.share);
		share.setOnClickListener(ocl);

		try
		{
			// Any exception in this block stops the rest of the setup; for example, a missing
			// "index" extra makes parseInt throw and leaves the WebView unloaded.
			mProgressBar = (ProgressBar) findViewById(R.id.pb);

			if (mFreebie == null)
				mFreebie = mFreebies.get(Integer.parseInt(this.getIntent().getStringExtra("index")));

			mWebView = (WebView) findViewById(R.id.wv);
			mWebView.getSettings().setSaveFormData(false);
			// Overview mode together with a wide viewport makes the page start zoomed out to fit
			// its full width.
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setJavaScriptEnabled(true);

			// This client must be installed before loadUrl, so that links followed later stay
			// inside this WebView.
			mWebView.setWebViewClient(new LocalWebViewClient());
			
			// The copy-code row appears only for a non-empty "promo". A missing or empty promo
			// hides the row and shows the plain title in its place.
			if(mFreebie.entity.has("promo"))
			{
				if(mFreebie.entity.getString("promo").length()>0)
				{
					try
					{
						edt_copy_paste.setText(mFreebie.entity.getString("promo"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					rl_copy.setVisibility(View.GONE);
					title.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				rl_copy.setVisibility(View.GONE);
				title.setVisibility(View.VISIBLE);
			}

			// "offer_url" may be missing, and a non-empty "android_offer_url" takes precedence over
			// it. The same rule is repeated for refresh, open, copy and print.
			String url = mFreebie.entity.optString("offer_url");
			if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
			{
				url=mFreebie.entity.getString("android_offer_url");
			}
			mWebView.loadUrl(url);

			// Returning true consumes the touch, so the page cannot be scrolled or tapped while
			// mDialog is visible.
			mWebView.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1)
				{
					if (mDialog != null && mDialog.getVisibility() == View.VISIBLE)
						return true;
					else
						return false;
				}
			});

			mWebView.setWebChromeClient(new WebChromeClient(){
				@Override
			    public void onProgressChanged(WebView view, int newProgress) {
					
					// The value is stored before the message is sent, so the handler always reads
					// the newest progress.
					mProgress=newProgress;
					guiHandler.sendEmptyMessage(-1);
			        super.onProgressChanged(view, newProgress);
			    }
			});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// The event carries the title and a featured flag. The flag is "yes" only when
			// post_featured equals "yes" exactly, so "Yes" or a missing key gives "no".
			Map<String, String> params = new HashMap<String, String>();
			params.put("freebie", mFreebie.entity.getString("post_title"));
			params.put("featured", mFreebie.entity.has("post_featured")
					&& mFreebie.entity.getString("post_featured").equals("yes") ? "yes" : "no");

			FlurryAgent.logEvent("Freebie details screen opened", params);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private View.OnClickListener ocl = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Sharing uses "permalink" rather than "offer_url", and getString throws if it is
			// missing, which cancels the share. This check sits outside the else-if chain below,
			// but the share id matches none of those branches.
			if (v.getId() == R.id.share)
			{
				try
				{
					String url = mFreebie.entity.getString("permalink");
					if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
					{
						url = mFreebie.entity.getString("android_offer_url");
					}
					// Share Via-----------------------------
					List<Intent> targetedShareIntents = new ArrayList<Intent>();
					// Facebook app
					Intent faceBookShareIntent = getShareIntent("facebook.katana", "", url);
					// getShareIntent returns null when no installed app matches, so only apps
					// actually found are offered.
					if (faceBookShareIntent != null)
						targetedShareIntents.add(faceBookShareIntent);
					// Twitter app
					Intent msgShareIntent = getShareIntent("twitter", "", mFreebie.entity.getString("post_title") + " "
							+ url + " via @ExampleDeals");
					if (msgShareIntent != null)
						targetedShareIntents.add(msgShareIntent);
					// Gmail app
					Intent gmailShareIntent = getShareIntent("gmail", "Check out this freebie", "Check out this freebie: \n" + url);
					if (gmailShareIntent != null)
						targetedShareIntents.add(gmailShareIntent);
					// Text app
					Intent textShareIntent = getShareIntent("mms", "", "Check out this deal!\n" + url);
					if (textShareIntent != null)
						targetedShareIntents.add(textShareIntent);
					// Chooser, only when at least one of the apps is installed
					if (!targetedShareIntents.isEmpty())
					{
						// The first match becomes the chooser's main target and the rest are added
						// as extra choices; with three matches, one is the target and two are
						// initial intents.
						Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share this freebie");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
								targetedShareIntents.toArray(new Parcelable[] {}));
						startActivity(chooserIntent);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			if (v.getId() == R.id.back)
			{
				// Only this Activity is closed; WebView history is stepped with bp and fp instead.
				finish();
			}
			else if (v.getId() == R.id.bp)
			{
				// Get tracker.
		        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
		            TrackerName.APP_TRACKER);

		        // Build and send an Event.
		        t.send(new HitBuilders.EventBuilder()
		            .setCategory("Action bar")
		            .setAction("tap")
		            .setLabel("action back")
		            .build());
				
				// canGoBack guards against an empty history, in which case the tap does nothing
				// beyond the event.
				if (mWebView.canGoBack())
					mWebView.goBack();
			}
			else if (v.getId() == R.id.fp)
			{
				// Get tracker.
		        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
		            TrackerName.APP_TRACKER);

		        // Build and send an Event.
		        t.send(new HitBuilders.EventBuilder()
		            .setCategory("Action bar")
		            .setAction("tap")
		            .setLabel("action forward")
		            .build());
				
				if (mWebView.canGoForward())
					mWebView.goForward();
			}
			else if (v.getId() == R.id.rp)
			{
				// Get tracker.
		        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
		            TrackerName.APP_TRACKER);

		        // Build and send an Event.
		        t.send(new HitBuilders.EventBuilder()
		            .setCategory("Action bar")
		            .setAction("tap")
		            .setLabel("action refresh")
		            .build());
				
				// The outer spinner is shown before reloading and hidden again in onPageFinished;
				// clearView blanks the old page while the new one loads.
				mProgressBar.setVisibility(View.VISIBLE);
				mWebView.clearView();
				String url="";
				try
				{
					// The same URL rule as onCreate is used, so a reload returns to the offer page
					// rather than to wherever the user had navigated.
					url = mFreebie.entity.optString("offer_url");
					if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
					{
						url = mFreebie.entity.getString("android_offer_url");
					}
					mWebView.loadUrl(url);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if (v.getId() == R.id.as)
			{
				showActionSheet();
			}
			else if (v.getId() == R.id.open)
			{
				try
				{
					String url = mFreebie.entity.optString("offer_url");
					if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
					{
						url = mFreebie.entity.getString("android_offer_url");
					}
					// ACTION_VIEW hands the URL to an external handler; with an empty URL or no
					// handler, the exception is only printed.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if (v.getId() == R.id.copy)
			{
				try
				{
					// Before API 11, the clipboard takes plain text only, through the android.text
					// manager; from API 11, it takes a ClipData.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					{
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						String url = mFreebie.entity.optString("offer_url");
						if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
						{
							url = mFreebie.entity.getString("android_offer_url");
						}
						clipboard.setText(url);
					}
					else
					{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						String url=mFreebie.entity.optString("offer_url");
						if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
						{
							url=mFreebie.entity.getString("android_offer_url");
						}
						ClipData clip = ClipData.newPlainText("Copied Text", url);
						clipboard.setPrimaryClip(clip);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if (v.getId() == R.id.report)
			{
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Yes button clicked
							new SetExpired(LFSFreebie2Activity.this).execute(new Void[] {});
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(LFSFreebie2Activity.this);
				builder.setMessage("Has this freebie expired?").setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();
			}
			else if (v.getId() == R.id.print)
			{
				try
				{
					// Sends the page as an HTML share, with the title as EXTRA_TITLE and the offer
					// URL as a stream URI, and leaves the action to whichever app accepts it.
					Intent printIntent = new Intent(Intent.ACTION_SEND);
					printIntent.setType("text/html");
					printIntent.putExtra(Intent.EXTRA_TITLE, mFreebie.entity.getString("post_title"));
					String url=mFreebie.entity.optString("offer_url");
					if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
					{
						url=mFreebie.entity.getString("android_offer_url");
					}
					printIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
					startActivity(printIntent);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if (v.getId() == R.id.cancel)
			{
				// Hides the overlay, which also ends touch blocking on the WebView.
				mDialog.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Sends a "settings" event, then builds the sheet from f2_dialog. Each button sends its own
	 * event, highlights itself with slight_white and sets the others transparent. Report asks for
	 * confirmation before running SetExpired, and cancel closes the dialog.
	 */
	public void showActionSheet()
	{
		// Get tracker.
        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
            TrackerName.APP_TRACKER);

        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
            .setCategory("Action bar")
            .setAction("tap")
            .setLabel("action settings")
            .build());
		
		// Action button
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the dialog's setView attaches it later.
		View layout = inflater.inflate(R.layout.f2_dialog, null);

		CustomButton report = (CustomButton) layout.findViewById(R.id.report);
		// The report button asks for confirmation first; only "Yes" starts a SetExpired task, and
		// "No" just closes the question.
		report.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Get tracker.
		        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
		            TrackerName.APP_TRACKER);

		        // Build and send an Event.
		        t.send(new HitBuilders.EventBuilder()
		            .setCategory("Action freebie")
		            .setAction("tap")
		            .setLabel("action report")
		            .build());
				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Yes button clicked
							new SetExpired(LFSFreebie2Activity.this).execute(new Void[] {});
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(LFSFreebie2Activity.this);
				builder.setMessage("Has this freebie expired?").setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();
			}
		});

		open = (CustomButton) layout.findViewById(R.id.open);
		open.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Get tracker.
		        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
		            TrackerName.APP_TRACKER);

		        // Build and send an Event.
		        t.send(new HitBuilders.EventBuilder()
		            .setCategory("Action freebie")
		            .setAction("tap")
		            .setLabel("action open browser")
		            .build());
				
				// Highlighting marks the last tapped button; the null checks skip any sibling not
				// yet assigned.
				open.setBackgroundColor(getResources().getColor(R.color.slight_white));
				if (copy != null)
					copy.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (print != null)
					print.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (cancel != null)
					cancel.setBackgroundColor(getResources().getColor(R.color.transparent));

				try
				{
					String url = mFreebie.entity.optString("offer_url");
					if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
					{
						url = mFreebie.entity.getString("android_offer_url");
					}
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// The sheet stays open after launching the browser; only cancel closes it.
					startActivity(i);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});

		copy = (CustomButton) layout.findViewById(R.id.copy);
		copy.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Get tracker.
		        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
		            TrackerName.APP_TRACKER);

		        // Build and send an Event.
		        t.send(new HitBuilders.EventBuilder()
		            .setCategory("Action freebie")
		            .setAction("tap")
		            .setLabel("action copy url")
		            .build());
				
				copy.setBackgroundColor(getResources().getColor(R.color.slight_white));
				if (open != null)
					open.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (print != null)
					print.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (cancel != null)
					cancel.setBackgroundColor(getResources().getColor(R.color.transparent));

				try
				{
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					{
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						String url = mFreebie.entity.optString("offer_url");
						if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
						{
							url = mFreebie.entity.getString("android_offer_url");
						}
						// This branch runs only below API 11, so the older text-only clipboard is
						// used.
						clipboard.setText(url);
					}
					else
					{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						String url=mFreebie.entity.optString("offer_url");
						if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
						{
							url=mFreebie.entity.getString("android_offer_url");
						}
						ClipData clip = ClipData.newPlainText("Copied Text", url);
						clipboard.setPrimaryClip(clip);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});

		print = (CustomButton) layout.findViewById(R.id.print);
		print.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Get tracker.
		        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
		            TrackerName.APP_TRACKER);

		        // Build and send an Event.
		        t.send(new HitBuilders.EventBuilder()
		            .setCategory("Action freebie")
		            .setAction("tap")
		            .setLabel("action print")
		            .build());
				
				print.setBackgroundColor(getResources().getColor(R.color.slight_white));
				if (open != null)
					open.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (copy != null)
					copy.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (cancel != null)
					cancel.setBackgroundColor(getResources().getColor(R.color.transparent));

				try
				{
					Intent printIntent = new Intent(Intent.ACTION_SEND);
					printIntent.setType("text/html");
					// getString throws when post_title is missing, which is caught below, so
					// nothing is sent.
					printIntent.putExtra(Intent.EXTRA_TITLE, mFreebie.entity.getString("post_title"));
					String url=mFreebie.entity.optString("offer_url");
					if(mFreebie.entity.has("android_offer_url") && mFreebie.entity.getString("android_offer_url").length()>0)
					{
						url=mFreebie.entity.getString("android_offer_url");
					}
					printIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
					startActivity(printIntent);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});

		cancel = (CustomButton) layout.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener()    	
		{
			@Override
			public void onClick(View v)
			{
				// Get tracker.
		        Tracker t = ( (LFSApplication) getApplication() ).getTracker(
		            TrackerName.APP_TRACKER);

		        // Build and send an Event.
		        t.send(new HitBuilders.EventBuilder()
		            .setCategory("Action freebie")
		            .setAction("tap")
		            .setLabel("action cancel")
		            .build());
				
				cancel.setBackgroundColor(getResources().getColor(R.color.slight_white));
				if (open != null)
					open.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (copy != null)
					copy.setBackgroundColor(getResources().getColor(R.color.transparent));
				if (print != null)
					print.setBackgroundColor(getResources().getColor(R.color.transparent));

				// Cancelling dismisses the dialog through the alertDialog field, which holds the
				// most recently shown sheet.
				alertDialog.cancel();
			}
		});

		// Inverse background is forced on the dialog, and the view is attached after create() with
		// zero spacing so the layout fills the dialog edge to edge.
		builder.setInverseBackgroundForced(true);
		alertDialog = builder.create();
		alertDialog.setView(layout, 0, 0, 0, 0);
		alertDialog.show();
	}

	/**
	 * Keeps all navigation inside this WebView, shows pb2 when a page starts, and hides the outer
	 * spinner when it finishes.
	 */
	private class LocalWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the URL here and returning true keeps followed links inside this view
			// instead of passing them to an external browser.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// pb2 is shown again on each new page and hidden by guiHandler once progress reaches
			// 100.
			pb2.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// This hides the outer spinner that the reload button made visible.
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Asks the server to mark the freebie expired, keyed by its post_name. The result's type
	 * decides the reply: an Exception or a JSONObject without the thanks text gives the error
	 * string resource, a String gives a no-connection notice, and null gives a generic error. The
	 * dialogs are built on the activity from the weak reference.
	 */
	private class SetExpired extends AsyncTask<Void, Void, Object>
	{
		private final WeakReference<LFSFreebie2Activity> activityW;

		SetExpired(LFSFreebie2Activity activity)
		{
			activityW = new WeakReference<LFSFreebie2Activity>(activity);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Void... params)
		{

			Object result = null;
			try
			{
				// A missing post_name throws JSONException, which leaves result null and leads to
				// the generic error dialog.
				result = WebServices.setExpired(LFSFreebie2Activity.this, mFreebie.entity.getString("post_name"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A JSONObject whose "message" contains "Thank you." is the success case and shows
			// nothing.
			if (result != null)
			{
				if (result instanceof Exception)
				{
					// Show error
					AlertDialog.Builder builder = new AlertDialog.Builder(activityW.get());
					builder.setTitle("");
					builder.setMessage(getResources().getString(R.string.gps_network_not_enabled));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// just close the dialog
						}
					});
					builder.show();
				}
				else if (result instanceof String)
				{
					// No connection
					AlertDialog.Builder builder = new AlertDialog.Builder(activityW.get());
					builder.setTitle("");
					builder.setMessage("No Internet connection.");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// close dialog
						}
					});
					builder.show();
				}
				else if (result instanceof JSONObject)
				{
					try
					{
						// contains() matches the phrase anywhere in the message, so "Thank you.
						// Noted." also counts as success.
						if (((JSONObject) result).getString("message").contains("Thank you."))
						{

						}
						else
						{
							// Show error
							AlertDialog.Builder builder = new AlertDialog.Builder(activityW.get());
							builder.setTitle("");
							builder.setMessage(getResources().getString(R.string.gps_network_not_enabled));
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// just close the dialog
								}
							});
							builder.show();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Show error
				AlertDialog.Builder builder = new AlertDialog.Builder(activityW.get());
				builder.setTitle("");
				builder.setMessage("An error has occurred, please try again later.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// close dialog
					}
				});
				builder.show();
			}

			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Finds the first app that handles a plain-text ACTION_SEND whose package or activity name,
	 * lowercased, contains type. It returns an intent pinned to that package with the subject and
	 * text filled in, or null if nothing matches. Because only the names are lowercased, type must
	 * be lowercase to match.
	 */
	private Intent getShareIntent(String type, String subject, String text)
	{
		boolean found = false;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");

		// gets the list of intents that can be loaded.
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
		System.out.println("resinfo: " + resInfo);
		if (!resInfo.isEmpty())
		{
			for (ResolveInfo info : resInfo)
			{
				// The first match wins and the loop stops; for example, "mms" matches any package
				// whose name contains that substring.
				if (info.activityInfo.packageName.toLowerCase().contains(type)
						|| info.activityInfo.name.toLowerCase().contains(type))
				{
					share.putExtra(Intent.EXTRA_SUBJECT, subject);
					share.putExtra(Intent.EXTRA_TEXT, text);
					// Pinning the package makes the chooser entry open that app directly instead
					// of opening another picker.
					share.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			if (!found)
				return null;

			return share;
		}
		return null;
	}
}
