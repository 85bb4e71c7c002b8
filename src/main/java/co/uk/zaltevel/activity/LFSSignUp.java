/*
 * A one-time sign-up screen for a mailing list. onCreate first reads a "pass" flag from this
 * activity's private preferences; if it is set, it forwards straight to LFSMainActivity. Otherwise
 * it builds the form, widens some touch targets and wires the skip, cancel, terms and submit
 * actions. Submit checks the terms box, then the email and then the name, and runs the MailChimp
 * subscribe call on a worker thread. Its success and error dialogs go back to the UI thread.
 * Success, "already subscribed" and skipping all set the flag, so the form is not shown again.
 */
package co.uk.zaltevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import co.uk.zaltevel.R;
import co.uk.zaltevel.application.LFSApplication;
import co.uk.zaltevel.application.LFSApplication.TrackerName;
import co.uk.zaltevel.util.Localization;
import co.uk.zaltevel.util.StringUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import rsg.mailchimp.api.MailChimpApiException;
import rsg.mailchimp.api.lists.ListMethods;
import rsg.mailchimp.api.lists.MergeFieldListUtil;

public class LFSSignUp extends Activity{
	private EditText email;
	private EditText name;
	private Button btn_submit;
	private Button btn_cancel_signup;
	private TextView tv_agree;
	private CheckBox cb_terms;
	private TextView tv_skip;
	private TextView tv_fill;
	private TextView txt_sign_up;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only this path copies "post_id" into the intent; every other route to LFSMainActivity
		// starts it with no extras.
		if(getActionFromSharePreferences()){
			Intent i = new Intent(LFSSignUp.this, LFSMainActivity.class);
			i.putExtra("post_id", getIntent().getStringExtra("post_id"));
			startActivity(i);
			finish();
		} else{
			setContentView(R.layout.activity_signup);
			// ADJUST_PAN pans the window when the keyboard opens instead of resizing the layout,
			// so the fields stay in view.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			email = (EditText)findViewById(R.id.edt_email);
			this.btn_cancel_signup = (Button) findViewById(R.id.btn_cancel_signup);
			name = (EditText)findViewById(R.id.edt_name);
			name.setOnEditorActionListener(new OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            // Soft-keyboard Done and Search actions usually arrive with a null event; a
		            // hardware Enter arrives as a KeyEvent, and only its ACTION_DOWN is matched so
		            // one press is handled once.
		            if ((actionId == EditorInfo.IME_ACTION_DONE) ||
		                    (actionId == EditorInfo.IME_ACTION_SEARCH) ||
		                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
		                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		                // Shift+Enter is passed on; any other match capitalises the name and
		                // consumes the action.
		                if (event == null || !event.isShiftPressed()) {
		                	capitalizeFirstLetter();
		                    return true; // consume.
		                }
		            }
		            return false; // pass on to other listeners. 
		        }
		    });
			
			name.setOnFocusChangeListener(new OnFocusChangeListener() {
			    @Override
			    public void onFocusChange(View v, boolean hasFocus) {
			        // Capitalising on focus loss as well means the name is normalised whether the
			        // user presses Done or just taps elsewhere.
			        if(!hasFocus){
			        	capitalizeFirstLetter();
			        }
			    }
			});
			
			this.btn_submit = (Button)findViewById(R.id.btn_submit);
			this.tv_agree = (TextView)findViewById(R.id.tv_agree);
			this.tv_skip = (TextView)findViewById(R.id.tv_skip);
			this.tv_fill = (TextView)findViewById(R.id.tv_fill);
			this.txt_sign_up = (TextView)findViewById(R.id.txt_sign_up);
			
			// Each call loads the font from assets again, so this block performs seven separate
			// loads.
			this.tv_skip.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTCom-Lt.ttf"));
			this.tv_agree.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTCom-Lt.ttf"));
			this.btn_submit.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTCom-Lt.ttf"));
			this.tv_fill.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTCom-Lt.ttf"));
			this.email.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTCom-Lt.ttf"));
			this.name.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTCom-Lt.ttf"));
			this.txt_sign_up.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-Md.otf"));
			cb_terms = (CheckBox)findViewById(R.id.cb_terms);
			// The terms box starts ticked, so the terms check on submit only fails if the user
			// unticks it.
			cb_terms.setChecked(true);
			// The runnable is posted so it runs after layout; before layout getHitRect would
			// return an empty rect. Growing it by 80 px on each side turns a 100x40 hit area into
			// 260x200.
			tv_agree.post(new Runnable() {

			public void run() {
				    Rect delegateArea = new Rect();
			TextView delegate = tv_agree;

			    delegate.getHitRect(delegateArea);
			    delegateArea.top -= 80;
			    delegateArea.bottom += 80;
			    delegateArea.left -= 80;
			    delegateArea.right += 80;

			    TouchDelegate expandedArea = new TouchDelegate(
			    delegateArea, 
			    delegate);
			    // getParent returns a ViewParent, which need not be a View, so it is checked
			    // before casting. A parent holds a single TouchDelegate, so if these views share a
			    // parent, the last posted runnable, for cb_terms, replaces the earlier ones.
			    if (View.class.isInstance(delegate.getParent())) 
			        ((View) delegate.getParent()).setTouchDelegate(expandedArea);

			}
			});
			btn_cancel_signup.post(new Runnable() {

				public void run() {
					    Rect delegateArea = new Rect();
				Button delegate = btn_cancel_signup;

				    delegate.getHitRect(delegateArea);
				    delegateArea.top -= 50;
				    delegateArea.bottom += 50;
				    delegateArea.left -= 50;
				    delegateArea.right += 50;

				    TouchDelegate expandedArea = new TouchDelegate(
				    delegateArea, 
				    delegate);
				    if (View.class.isInstance(delegate.getParent())) 
				        ((View) delegate.getParent()).setTouchDelegate(expandedArea);

				}
				});
			cb_terms.post(new Runnable() {

				public void run() {
					    Rect delegateArea = new Rect();
				CheckBox delegate = cb_terms;

				    delegate.getHitRect(delegateArea);
				    delegateArea.top -= 50;
				    delegateArea.bottom += 50;
				    delegateArea.left -= 50;
				    delegateArea.right += 50;

				    TouchDelegate expandedArea = new TouchDelegate(
				    delegateArea, 
				    delegate);
				    if (View.class.isInstance(delegate.getParent())) 
				        ((View) delegate.getParent()).setTouchDelegate(expandedArea);

				}
			});
					
			// Cancel and the skip text behave the same way, and both log a "skip" tap.
			btn_cancel_signup.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displayInfoMessageWithCancelOption(getResources().getString(R.string.unfinished_signup));
					Tracker t = ((LFSApplication) getApplication()).getTracker(TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder()
			        .setCategory("button")
			        .setAction("tap")
			        .setLabel("skip")
			        .build());
				}
			});
			tv_skip.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displayInfoMessageWithCancelOption(getResources().getString(R.string.unfinished_signup));
					Tracker t = ((LFSApplication) getApplication()).getTracker(TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder()
			        .setCategory("button")
			        .setAction("tap")
			        .setLabel("skip")
			        .build());
				}
			});
			tv_agree.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showTermsDialog();
				}
			});
			btn_submit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The tap is logged before validation, so every submit press is counted, valid
					// or not.
					Tracker t = ((LFSApplication) getApplication()).getTracker(TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder()
			        .setCategory("button")
			        .setAction("tap")
			        .setLabel("submit")
			        .build());
					// Order of checks: terms, then both fields. If both are invalid, the combined
					// message shows; otherwise the first bad one does. For example, a valid email
					// with an invalid name gives invalid_name, and an invalid email with a valid
					// name gives invalid_email.
					if(cb_terms.isChecked()){
						if(StringUtils.validEmail(email.getText().toString()) || StringUtils.validateName(name.getText().toString())){
							if(StringUtils.validEmail(email.getText().toString())) {
								if(StringUtils.validateName(name.getText().toString())){
									subscribeToMailchimp();
								} else {
									displayInfoMessage(getResources().getString(R.string.invalid_name));
								}
							} else {
								displayInfoMessage(getResources().getString(R.string.invalid_email));
							}
						} else {
							displayInfoMessage(getResources().getString(R.string.invalid_name_email));
						}
					} else {
						displayInfoMessage(getResources().getString(R.string.invalid_terms));
					}
					
				}
				
			});
		}
	}
	private void capitalizeFirstLetter(){
		// Only the first character is upper-cased, using the default locale, and the rest is
		// unchanged: "john smith" becomes "John smith". An empty field is left as is.
		if(!(name.getText().toString() == null)  && name.getText().toString().length()>0)  {
			String s = name.getText().toString();
			name.setText(String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1));
		}
    	
    }
	
	/**
	 * Plain notice dialog: a centred 20sp TextView whose Ok button only closes it and leaves the
	 * user on the form.
	 */
	private void displayInfoMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView myMsg = new TextView(this); 
        
		myMsg.setText(message);
		myMsg.setTextSize(20);
		myMsg.setPadding(10, 10, 10, 10);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(myMsg);
        builder.setPositiveButton("Ok",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}

		});
	    builder.show();
	}
	
	/**
	 * Shown when the list reports the address as already subscribed. Ok sets the flag and leaves
	 * the form just as a successful sign-up does.
	 */
	private void displayAlreadyExist() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView myMsg = new TextView(this); 
        
		myMsg.setText("Looks like you are already signed up!");
		myMsg.setTextSize(20);
		myMsg.setPadding(10, 10, 10, 10);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(myMsg);
        builder.setPositiveButton("Ok",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				startActivity(new Intent(LFSSignUp.this, LFSMainActivity.class));
				saveFirstActionInSharePreferences();
				finish();
			}

		});
	    builder.show();
	}
	
	/**
	 * The flag is saved before the dialog is shown, so even choosing Cancel and staying on the
	 * form means the next launch skips it.
	 */
	private void displayInfoMessageWithCancelOption(String message) {
		saveFirstActionInSharePreferences();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView myMsg = new TextView(this); 
        
		myMsg.setText(message);
		myMsg.setTextSize(20);
		myMsg.setPadding(10, 10, 10, 10);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(myMsg);
        builder.setPositiveButton("Ok",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(LFSSignUp.this, LFSMainActivity.class));
				finish();
				dialog.cancel();
			}

		});
        builder.setNegativeButton("Cancel",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}

		});
	    builder.show();
	}

	/**
	 * The progress dialog is indeterminate and cannot be cancelled by the user, so addToList must
	 * cancel it on each path it handles. The subscribe call runs on a new thread to keep network
	 * work off the UI thread.
	 */
	private void subscribeToMailchimp() {
		final ProgressDialog dialog = ProgressDialog.show(this, "Process data", "Please wait", true, false);
		Runnable run = new Runnable() {
			@Override
			public void run() {
				addToList(email.getText().toString(), dialog);
			}
		};
		new Thread(run).start();
	}
	
	/**
	 * Runs on the worker thread. The subscriber gets the email plus a "Name" merge field taken
	 * from the name box at this moment.
	 */
	private void addToList(String email, ProgressDialog dialog) {
		MergeFieldListUtil mergeFields = new MergeFieldListUtil();
		mergeFields.addEmail(email);
		mergeFields.addField("Name", name.getText().toString());
		
		// The API key and the list id both come from string resources.
		ListMethods listMethods = new ListMethods(getResources().getText(R.string.mc_api_key));
        try {
        	// If this returns without throwing, the subscription counts as done: the dialog
        	// closes, the flag is saved and the main screen opens.
        	listMethods.listSubscribe(getText(R.string.mc_list_id).toString(), email, mergeFields);
    		dialog.cancel();
    		saveFirstActionInSharePreferences();
    		startActivity(new Intent(this, LFSMainActivity.class));
			finish();
		} catch (MailChimpApiException e) {
			// The "already subscribe" error is matched by message text, and any other error is
			// shown as one. The dialogs are posted to the UI thread because this code runs on the
			// worker thread.
			dialog.cancel();
			// String.valueOf turns a null message into "null", so contains cannot throw here and a
			// null message falls through to the generic error.
			if (String.valueOf(e.getMessage()).contains("already subscribe")) {
				runOnUiThread(new Runnable() {
	                // show the dialog on the UI thread
	                public void run() {
	               	 	displayAlreadyExist();
	                }
	            });
			} else {
				runOnUiThread(new Runnable() {
	                public void run() {
	               	 	// The generic error text is looked up in Localization.textMap under
	               	 	// "ErrorKey".
	               	 	displayInfoMessage(Localization.textMap.get("ErrorKey"));
	                }
	            });
			}
		}
	}
	
	/**
	 * Full-screen dialog with the platform Theme and no title bar. The body text is the raw "term"
	 * resource, decoded as UTF-8.
	 */
	private void showTermsDialog() {

		// custom dialog
		final Dialog dialog = new Dialog(LFSSignUp.this, android.R.style.Theme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.terms_dialog);
		
		Button btn_drop_down = (Button) dialog.findViewById(R.id.btn_drop_down);
		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
		TextView tv_text = (TextView) dialog.findViewById(R.id.tv_text);
		try{
			InputStream in_s = getResources().openRawResource(R.raw.term);
			 
			InputStreamReader inputreader = new InputStreamReader(in_s, "UTF-8");
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			StringBuilder text = new StringBuilder();
			// readLine strips line endings, so each line gets '\n' back, and the finished text
			// ends with one.
			while (( line = buffreader.readLine()) != null) {
			    text.append(line);
			    text.append('\n');
			    }
			buffreader.close();
		    tv_text.setText(text.toString());
		}catch (Exception e) {
			// Any failure while opening or reading the resource shows this fixed message instead
			// of the terms.
			tv_text.setText("Error: can't show terms.");
		}
		
		tv_title.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTCom-Lt.ttf"));
		tv_text.setTypeface(Typeface.createFromAsset(getAssets(), "HelveticaNeueLTCom-Lt.ttf"));
		// The drop-down button is the only control wired up here to dismiss the dialog.
		btn_drop_down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});
		//now that the dialog is set up, it's time to show it    
		dialog.show();
	}
	
	/**
	 * commit writes synchronously and returns once stored; "pass" is the same key onCreate reads
	 * through getActionFromSharePreferences.
	 */
	private void saveFirstActionInSharePreferences(){
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putBoolean("pass", true);
		editor.commit();
	}
	
	/**
	 * Defaults to false, so on first launch, or before any sign-up or skip, the form is shown.
	 */
	private boolean getActionFromSharePreferences(){
		return getPreferences(Context.MODE_PRIVATE).getBoolean("pass", false);
	}
}
