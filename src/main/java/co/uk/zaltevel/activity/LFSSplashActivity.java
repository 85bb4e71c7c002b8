/*
 * Splash screen that loads shared lists from WebServices in two chained background stages before
 * opening LFSSignUp. onCreate starts MessageReceivingService and runs GetCategories, which turns
 * its JSON result into a name-sorted WebServices.sCategories list and then starts GetFreebies.
 * GetFreebies fills WebServices.sFreebies, pads it to an even size, sorts it by numeric key,
 * appends a "last" marker, then opens LFSSignUp with any post_id extra and finishes. A null,
 * Exception or String result at either stage shows an alert instead and ends the chain there. The
 * lifecycle callbacks toggle the static inBackground flag, and onResume reads missed-message
 * counters from the SharedPreferences held in MessageReceivingService.savedValues.
 */
package co.uk.zaltevel.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import co.uk.zaltevel.R;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.Localization;
import co.uk.zaltevel.util.MessageReceivingService;
import co.uk.zaltevel.util.WebServices;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONObject;

public class LFSSplashActivity extends LFSBaseActivity {
    /**
     * Static flag that is false while this activity is in the foreground. onCreate and onResume
     * set it to false, and onPause and onStop set it to true. Because it is public and static, any
     * class can read it without holding a reference to the activity.
     */
    public static Boolean inBackground = true;
    /**
     * Preference key taken from a string resource in onCreate; it names the stored count of missed
     * messages. onCreate always runs before onResume, so the key is set by the time onResume looks
     * it up.
     */
    private String numOfMissedMessages;
    /**
     * Assigned on every onResume from MessageReceivingService.savedValues and may be null.
     * getMessage reads it only when the count is above zero, and a count above zero can only be
     * read from a non-null instance.
     */
    private SharedPreferences savedValues;
    private Tracker tracker;

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with reportActivityStop in onStop, so Google Analytics records the span in which
        // the activity is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    public void onResume() {
        super.onResume();
        LFSSplashActivity.inBackground = false;
        // Fetched again on each resume rather than once in onCreate, so an instance that the
        // service assigns later is still picked up.
        savedValues = MessageReceivingService.savedValues;
        // If the preferences are not available yet, the count stays 0 and getMessage takes the
        // branch that only lists the intent extras.
        int numOfMessages = 0;
        if (savedValues != null)
            numOfMessages = savedValues.getInt(numOfMissedMessages, 0);

        // The returned text is not stored. The call matters for its side effects: when messages
        // were missed, it clears the notification and resets both counters.
        getMessage(numOfMessages);
    }

    public void onPause() {
        super.onPause();
        // Marks the activity as backgrounded as soon as it leaves the foreground, before onStop
        // runs.
        LFSSplashActivity.inBackground = true;

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Save the new Intent which initiated the Activity. This will be
        // returned if
        // getIntent() is later invoked.
        setIntent(intent);
    }

    /**
     * Builds one text block. When messages were missed, it joins the stored message lines and
     * clears them; otherwise it lists the extras of the launching intent as key=value lines. The
     * result always ends with one extra newline, so when there are no messages and no extras it is
     * just "\n".
     */
    private String getMessage(int numOfMessages) {
        String string = "";

        // Resource string used as the preference key for how many message lines are stored.
        String numOfMessageLines = getString(R.string.lines_of_message_count);
        if (numOfMessages > 0) {
            String plural = "";
            // The plural suffix only changes the log text. For example, 1 gives "missed 1 message"
            // and 3 gives "missed 3 messages".
            if (numOfMessages > 1)
                plural = "s";
            Log.i("onResume", "missed " + numOfMessages + " message" + plural);
            // Lines are stored under "MessageLine0", "MessageLine1" and so on. With a stored count
            // of 3, the loop reads MessageLine0 to MessageLine2. A missing key adds an empty line
            // instead of ending the loop.
            int numOfLines = savedValues.getInt(numOfMessageLines, 0);
            for (int i = 0; i < numOfLines; i++) {
                String tempString = savedValues.getString("MessageLine" + i, "");
                string += tempString + "\n";
            }
            NotificationManager mNotificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the status-bar notification whose id is the R.string.notification_number
            // resource id.
            mNotificationManager.cancel(R.string.notification_number);
            // Both counters are reset together, so the next resume reads a count of 0 and skips
            // this branch. The MessageLine strings stay stored, but they are not read while the
            // line count is 0. commit writes synchronously on the calling thread.
            SharedPreferences.Editor editor = savedValues.edit();
            editor.putInt(numOfMissedMessages, 0);
            editor.putInt(numOfMessageLines, 0);
            editor.commit();
        } else {
            Log.i("onResume", "no missed messages");
            Intent messageIntent = getIntent();
            if (messageIntent != null) {
                Bundle extras = messageIntent.getExtras();
                if (extras != null) {
                    Set<String> keys = extras.keySet();
                    Iterator<String> it = keys.iterator();

                    while (it.hasNext()) {
                        String key = it.next();
                        // Bundle.getString returns null for an extra whose value is not a String,
                        // so such an extra appears as "key=null".
                        string += key + "=" + extras.getString(key) + "\n";
                    }
                }
            }
        }
        string += "\n";
        return string;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LFSSplashActivity.inBackground = true;
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here as well as in onResume, so the flag is already false while the first load is
        // running.
        inBackground = false;

        // Must be resolved before onResume uses it as a preference key, and onCreate always runs
        // first.
        numOfMissedMessages = getString(R.string.num_of_missed_messages);
        setContentView(R.layout.activity_splash);

        startService(new Intent(this, MessageReceivingService.class));
        Intent intent = getIntent();
        // A launching intent may carry a "post_id" extra. It is passed from GetCategories to
        // GetFreebies and then to LFSSignUp. When extras exist but lack post_id, getString returns
        // null, which ends up the same as the no-extras constructor.
        Bundle extras = intent.getExtras();
        if (extras != null)
            new GetCategories(this, extras.getString("post_id"))
                    .execute(new Void[0]);
        else
            new GetCategories(this).execute(new Void[0]);
    }

    /**
     * Shows the post_id extra as a long toast. The bundle must be non-null, and a missing post_id
     * gives a null toast text.
     */
    private void receiveNotification(Bundle extras) {
        String postId = extras.getString("post_id");
        Toast toast = Toast.makeText(this, postId, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Takes the last known fix, preferring GPS and falling back to the network provider. It stores
     * the coordinates as strings in Localization's static fields, then registers for GPS updates
     * that keep those fields current.
     */
    private void getLocation() {
        // Get the location manager
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        android.location.Location location = lm
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // A device with GPS off or no recent GPS fix returns null here, so the network provider's
        // last fix is tried next.
        if (location == null)
            location = lm
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // When neither provider has a fix, nothing is stored and no listener is registered.
        // Localization keeps whatever values it held before.
        if (location != null) {
            // Concatenating with "" converts the double to its decimal string form, for example
            // 51.5 becomes "51.5".
            Localization.latitude = location.getLatitude() + "";
            Localization.longitude = location.getLongitude() + "";

            // Listener registered below for GPS updates at most every 2000 ms and only after the
            // device moves at least 10 m. Each update overwrites both coordinates. The empty
            // callbacks ignore provider status and enable or disable changes.
            LocationListener locationListener = new LocationListener() {
                public void onLocationChanged(
                        android.location.Location location) {

                    Localization.latitude = location.getLatitude() + "";
                    Localization.longitude = location.getLongitude() + "";
                }

                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }

            };
            // Register the listener with the Location Manager to receive
            // location
            // updates
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10,
                    locationListener);
        }

    }

    /**
     * Registers the stored push token as an Amazon SNS platform endpoint in region EU_WEST_1. The
     * work runs on a new thread because Android does not allow network calls on the main thread.
     * Any failure, including a null savedValues or a rejected request, is caught and printed, and
     * first_install is left unchanged.
     */
    private void registerARN() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String applicationARN = "YOUR_PLATFORM_APPLICATION_ARN";
                    AWSCredentials credentials = new BasicAWSCredentials(
                            "YOUR_AWS_ACCESS_KEY_ID",
                            "YOUR_AWS_SECRET_ACCESS_KEY");
                    AmazonSNSClient snsClient = new AmazonSNSClient(
                            credentials);
                    snsClient.setRegion(Region
                            .getRegion(Regions.EU_WEST_1));
                    String customData = "my custom data";
                    // Token stored under "reg_id". If none is stored, an empty token is sent.
                    String token = savedValues.getString("reg_id", "");

                    CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest();
                    platformEndpointRequest.setCustomUserData(customData);
                    platformEndpointRequest.setToken(token);
                    platformEndpointRequest
                            .setPlatformApplicationArn(applicationARN);
                    snsClient.createPlatformEndpoint(platformEndpointRequest);
                    // Reached only when createPlatformEndpoint returns without throwing, so
                    // first_install becomes false only after a successful registration.
                    SharedPreferences.Editor editor = savedValues.edit();
                    editor.putBoolean("first_install", false);
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();

    }

    /**
     * First stage of the load chain. The activity is held through a WeakReference so the running
     * task does not keep it in memory; get() returns null once the activity has been collected.
     * post_id is only carried through to the next stage.
     */
    private class GetCategories extends AsyncTask<Void, Void, Object> {
        private final WeakReference<LFSSplashActivity> activityW;

        private String post_id;

        /**
         * Leaves post_id null, which GetFreebies and LFSSignUp then receive.
         */
        GetCategories(LFSSplashActivity activity) {
            this.activityW = new WeakReference<LFSSplashActivity>(activity);

        }

        GetCategories(LFSSplashActivity activity, String post_id) {
            this.activityW = new WeakReference<LFSSplashActivity>(activity);
            this.post_id = post_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Void... params) {
            // Runs on a background thread. The type of the returned object decides what
            // onPostExecute does with it.
            return WebServices.getCategories(activityW.get());
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dispatches on the result type. null and Exception show the resource message, a
            // String shows a fixed no-connection text, and a JSONObject is parsed and starts the
            // next stage. Any other type does nothing. The empty OK handlers rely on AlertDialog
            // dismissing the dialog when a button is pressed.
            if (result != null) {
                if (result instanceof Exception) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                            activityW.get());
                    builderSingle.setTitle("");
                    builderSingle.setMessage(getResources().getString(
                            R.string.gps_network_not_enabled));
                    builderSingle.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    builderSingle.show();
                }
                else if (result instanceof String) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                            activityW.get());
                    builderSingle.setTitle("");
                    builderSingle.setMessage("No Internet connection.");
                    builderSingle.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    builderSingle.show();
                }else if (result instanceof JSONObject)  {

                    try {
                        // A new list replaces any earlier one, so a second run does not add
                        // duplicate entries.
                        WebServices.sCategories = new LinkedList<EntityModel>();
                        Iterator<String> iterator = ((JSONObject) result).keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Only values that are nested JSON objects become entries, each
                            // keeping its key and object. Strings, numbers and arrays at the top
                            // level are skipped.
                            Object entity = ((JSONObject) result).get(key);
                            if (entity instanceof JSONObject) {
                                EntityModel em = new EntityModel(
                                        activityW.get());
                                em.entity = (JSONObject) entity;
                                em.key = key;
                                WebServices.sCategories.add(em);
                            }
                        }

                    } catch (Exception e) {
                        // A failure partway through keeps the entries added so far. Sorting and
                        // the next stage still run after this catch.
                        e.printStackTrace();
                    }


                    // Sorts by the "name" field with case-sensitive String.compareTo, so "Banana"
                    // sorts before "apple" because 'B' (66) is less than 'a' (97). If em1 has no
                    // name, both strings stay "" and the pair counts as equal. If only em2 lacks a
                    // name, em2 sorts first.
                    Collections.sort(WebServices.sCategories,
                            new Comparator<EntityModel>() {
                                public int compare(EntityModel em1,
                                                   EntityModel em2) {

                                    String em1String = "";
                                    String em2String = "";

                                    try {
                                        em1String = em1.entity
                                                .getString("name");
                                        em2String = em2.entity
                                                .getString("name");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return em1String.compareTo(em2String);
                                }
                            });

                    // Started only after the categories list is complete. It is started from
                    // onPostExecute, which runs on the UI thread, as AsyncTask requires.
                    new GetFreebies(activityW.get(), post_id).execute(new Void[0]);
                }
            } else {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                        activityW.get());
                builderSingle.setTitle("");
                builderSingle.setMessage(getResources().getString(
                        R.string.gps_network_not_enabled));
                builderSingle.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                builderSingle.show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Second stage. It loads freebies into WebServices.sFreebies and, on a JSON result, opens
     * LFSSignUp and finishes the splash screen. It uses the same WeakReference and result-type
     * handling as GetCategories.
     */
    private class GetFreebies extends AsyncTask<Void, Void, Object> {
        private final WeakReference<LFSSplashActivity> activityW;
        private String post_id;
        GetFreebies(LFSSplashActivity activity) {
            this.activityW = new WeakReference<LFSSplashActivity>(activity);
        }
        GetFreebies(LFSSplashActivity activity, String post_id) {
            this.activityW = new WeakReference<LFSSplashActivity>(activity);
            this.post_id = post_id;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Void... params) {
            // The fixed arguments are passed unchanged on every run. post_id is not sent to the
            // service here; it is only forwarded to LFSSignUp.
            return WebServices.getFreebies(activityW.get(),
                    "0", false, null);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {
                if (result instanceof Exception) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                            activityW.get());
                    builderSingle.setTitle("");
                    builderSingle.setMessage(getResources().getString(
                            R.string.gps_network_not_enabled));
                    builderSingle.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    builderSingle.show();
                } else if (result instanceof String) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                            activityW.get());
                    builderSingle.setTitle("");
                    builderSingle.setMessage("No Internet connection.");
                    builderSingle.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    builderSingle.show();
                } else if (result instanceof JSONObject) {

                    try {
                        // Replaced on each run, so a later run does not mix with entries from an
                        // earlier one.
                        WebServices.sFreebies = new LinkedList<EntityModel>();
                        Iterator<String> iterator = ((JSONObject) result).keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object freebie = ((JSONObject) result).get(key);
                            if (freebie instanceof JSONObject) {
                                EntityModel em = new EntityModel(
                                        activityW.get());
                                em.entity = (JSONObject) freebie;
                                em.key = key;
                                WebServices.sFreebies.add(em);
                            }
                        }
                        // When the count is odd, a padding entry with a null entity and an empty
                        // key is added. For example, 5 freebies become 6 entries. The sort below
                        // places the padding last because its key does not parse.
                        if (WebServices.sFreebies.size() % 2 != 0) {
                            EntityModel em = new EntityModel(activityW.get());
                            em.entity = null;
                            em.key = "";
                            WebServices.sFreebies.add(em);
                        }
                        // Keys are compared as integers, so "10" sorts after "9", unlike a string
                        // comparison. A key that Integer.parseInt rejects, such as the "" of the
                        // padding entry, sorts after every number, and the failure is logged.
                        Collections.sort(WebServices.sFreebies,
                                new Comparator<EntityModel>() {
                                    public int compare(EntityModel em1,
                                                       EntityModel em2) {

                                        int em1Int = Integer.MAX_VALUE;
                                        int em2Int = Integer.MAX_VALUE;

                                        try {
                                            em1Int = Integer.parseInt(em1.key);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            em2Int = Integer.parseInt(em2.key);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Explicit comparisons are used instead of subtraction.
                                        // em1Int - em2Int would overflow for Integer.MAX_VALUE
                                        // against a negative key such as -1 and give the wrong
                                        // sign.
                                        if (em1Int > em2Int)
                                            return 1;
                                        else if (em1Int < em2Int)
                                            return -1;
                                        else
                                            return 0;
                                    }
                                });

                        // Appended after sorting, so the marker with markerName "last" is always
                        // the final element. The list size becomes odd again, for example 6
                        // becomes 7.
                        EntityModel entityM = new EntityModel(activityW.get());
                        entityM.entity = null;
                        entityM.markerName = "last";
                        WebServices.sFreebies.add(entityM);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Runs even if parsing failed inside the try above, so LFSSignUp opens with
                    // whatever entries were added. The post_id extra may be null. finish removes
                    // the splash screen from the back stack, so pressing back from sign-up does
                    // not return to it.
                    Intent i = new Intent(activityW.get(),
                            LFSSignUp.class);
                    i.putExtra("post_id",post_id);
                    startActivity(i);
                    finish();
                }
            } else {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                        activityW.get());
                builderSingle.setTitle("");
                builderSingle.setMessage(getResources().getString(
                        R.string.gps_network_not_enabled));
                builderSingle.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                builderSingle.show();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Variant of the second stage that calls getNearByCategories and fills
     * WebServices.sNearbyFreebies. It applies the same padding, numeric-key sort and "last" marker
     * as GetFreebies, but carries no post_id.
     */
    private class GetNearbyFreebies extends AsyncTask<Void, Void, Object> {
        private final WeakReference<LFSSplashActivity> activityW;

        GetNearbyFreebies(LFSSplashActivity activity) {
            this.activityW = new WeakReference<LFSSplashActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Object doInBackground(Void... params) {
            return WebServices.getNearByCategories(activityW.get());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result != null) {
                if (result instanceof Exception) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                            activityW.get());
                    builderSingle.setTitle("");
                    builderSingle.setMessage(getResources().getString(
                            R.string.gps_network_not_enabled));
                    builderSingle.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    builderSingle.show();
                }else if (result instanceof String) {
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                            activityW.get());
                    builderSingle.setTitle("");
                    builderSingle.setMessage("No Internet connection.");
                    builderSingle.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });
                    builderSingle.show();
                }else if (result instanceof JSONObject) {
                    try {
                        WebServices.sNearbyFreebies = new LinkedList<EntityModel>();
                        Iterator<String> iterator = ((JSONObject) result).keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object freebie = ((JSONObject) result).get(key);
                            if (freebie instanceof JSONObject) {
                                EntityModel em = new EntityModel(
                                        activityW.get());
                                em.entity = (JSONObject) freebie;
                                em.key = key;
                                WebServices.sNearbyFreebies.add(em);
                            }
                        }
                        // Pads an odd count to an even one with an empty-key entry, for example 3
                        // entries become 4.
                        if (WebServices.sNearbyFreebies.size() % 2 != 0) {
                            EntityModel em = new EntityModel(activityW.get());
                            em.entity = null;
                            em.key = "";
                            WebServices.sNearbyFreebies.add(em);
                        }

                        // Same numeric ordering as the freebies sort. Keys "10", "2" and "" end up
                        // as 2, 10 and then the padding entry, because the unparseable key falls
                        // back to Integer.MAX_VALUE.
                        Collections.sort(WebServices.sNearbyFreebies,
                                new Comparator<EntityModel>() {
                                    public int compare(EntityModel em1,
                                                       EntityModel em2) {

                                        int em1Int = Integer.MAX_VALUE;
                                        int em2Int = Integer.MAX_VALUE;

                                        try {
                                            em1Int = Integer.parseInt(em1.key);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            em2Int = Integer.parseInt(em2.key);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (em1Int > em2Int)
                                            return 1;
                                        else if (em1Int < em2Int)
                                            return -1;
                                        else
                                            return 0;
                                    }
                                });

                        // Marker appended after sorting so it stays the final element of the
                        // nearby list.
                        EntityModel entityM = new EntityModel(activityW.get());
                        entityM.entity = null;
                        entityM.markerName = "last";
                        WebServices.sNearbyFreebies.add(entityM);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike GetFreebies, no post_id extra is added. The splash screen finishes
                    // either way.
                    Intent i = new Intent(activityW.get(),
                            LFSSignUp.class);
                    startActivity(i);
                    finish();
                }
            } else {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                        activityW.get());
                builderSingle.setTitle("");
                builderSingle.setMessage(getResources().getString(
                        R.string.gps_network_not_enabled));
                builderSingle.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                builderSingle.show();
            }
            super.onPostExecute(result);
        }
    }

}
