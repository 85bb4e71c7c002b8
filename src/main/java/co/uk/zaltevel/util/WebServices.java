/*
 * Static helpers for network access: a connectivity check, a bitmap download, a mailing-list
 * subscription, a Mailgun report of an expired offer and several GET queries against the freebies
 * list API. The query methods share one pattern. They return the string "no_internet" when no
 * mobile or Wi-Fi link is connected; otherwise they build a URL, read the whole body line by line,
 * parse it as a JSONObject and return it. On failure they return the caught Exception itself, and
 * three return null when the JSON has status "error", so callers must check the type of the Object
 * result.
 */
package co.uk.zaltevel.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import co.uk.zaltevel.R;
import co.uk.zaltevel.activity.LFSMainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import rsg.mailchimp.api.MailChimpApiException;
import rsg.mailchimp.api.lists.ListMethods;

public final class WebServices {
	/**
	 * App-wide shared state kept in statics so activities and models see the same instances; no
	 * method of this class reads or writes them.
	 */
	public static EntityModel sPushed;
	public static boolean isPopular;
	public static LFSMainActivity sMain;
	public static LinkedList<EntityModel>sFreebies, sFreebieSearches, sNearbyFreebies, sCategories, sCacheFreebie;
	public static boolean listNeedToBeRefreshed;

	/**
	 * Copies in 1024-byte chunks until read returns -1. Neither stream is closed, so the caller
	 * owns both. An error is printed and ends the copy early.
	 */
	public static void copyStream(InputStream is, OutputStream os) {
		try{   
			final int buffer_size = 1024;
			byte[] bytes=new byte[buffer_size];
			for(;;){
				int count=is.read(bytes, 0, buffer_size);
				if(count==-1)
					break;
				os.write(bytes, 0, count);
			} 
		}catch(Exception ex){ex.printStackTrace();}
	}
	/**
	 * Returns "no_internet" before any API call when offline. Otherwise it returns "ok" when the
	 * subscribe call reports success, "as" when the API error message mentions already subscribed,
	 * and "" for a false result or any other API error. The key and list id come from string
	 * resources.
	 */
	public static String setMailChimp(Activity activity, String emailAddy){
		String result="";
		if(!isInternetAvailable(activity))
			return "no_internet";
		ListMethods list = new ListMethods(activity.getResources().getText(R.string.mc_api_key));
		try {
			boolean val=list.listSubscribe(activity.getResources().getText(R.string.mc_list_id).toString(), emailAddy);
			if(val)
				result="ok";

		} catch (MailChimpApiException e) {
			e.printStackTrace();
			// String.valueOf turns a null message into "null", so this check cannot throw.
			if (String.valueOf(e.getMessage()).contains("already subscribed"))
				result="as";
		}
		return result;
	}

	/**
	 * True when the mobile or the Wi-Fi network info exists and is CONNECTED; a null activity
	 * gives false. Other network types are not consulted.
	 */
	public static boolean isInternetAvailable(Activity activity){
		boolean connected = false;
        if(activity==null)
        	connected=false;
        else{
        	ConnectivityManager connec = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        	if(
					connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() ==
					NetworkInfo.State.CONNECTED ||
					connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() ==
					NetworkInfo.State.CONNECTED )
				connected = true;
        }
		return connected;
	}
	/**
	 * Network I/O happens on the calling thread, so callers run it in the background, as
	 * EntityModel's task does. Returns null on an I/O error; BitmapFactory also returns null when
	 * the bytes are not a decodable image.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        return myBitmap;

	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	}
	

	
	
	/**
	 * Fetches the category list. The result is a JSONObject, "no_internet" or the caught
	 * Exception; unlike getFreebies, a status of error is not turned into null.
	 */
	public static Object getCategories(Activity activity){
		Object result="";
		if(!isInternetAvailable(activity))
			return "no_internet";
		try{
			String url="http://www.freebies.example/wp-api/list.v2.php?type=category";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			String returned="";
			HttpResponse response = httpclient.execute(httpget);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			String  decodedString="";

			// Each line gets a "\n" back, so the text handed to JSONObject matches the body apart
			// from line endings.
			while ((decodedString = in.readLine()) != null) {
				returned+=decodedString+"\n";
			}
			in.close();
			result=new JSONObject(returned);
		}catch(Exception ex){ex.printStackTrace();result=ex;}
		return result;
	}
	
	/**
	 * vote and id go into the query as given, so they must already be URL-safe. For example, new
	 * URI throws on id "12 3", and the caught exception becomes the result.
	 */
	public static Object voteFreebie(Activity activity, String vote, String id){
		Object result="";
		if(!isInternetAvailable(activity))
			return "no_internet";
		try{
			String url="http://www.freebies.example/wp-api/list.v2.php?type=vote&value="+vote+"&id="+id;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(new URI(url));
			String returned="";
			HttpResponse response = httpclient.execute(httpget);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			String  decodedString="";

			while ((decodedString = in.readLine()) != null) {
				returned+=decodedString+"\n";
			}
			in.close();
			result=new JSONObject(returned);
		}catch(Exception ex){ex.printStackTrace();result=ex;}
		return result;
	}
	
	/**
	 * Emails a report that the given link has expired by POSTing a form to the Mailgun messages
	 * endpoint. HTTP Basic auth is built from "api:" plus the key, Base64-encoded without line
	 * wraps. Returns the JSON reply, or "no_internet" or the exception as elsewhere.
	 */
	public static Object setExpired(Activity activity,String link){
		Object result="";
		if(!isInternetAvailable(activity))
			return "no_internet";
		try{
			String message="The offer for "+link+" has already expired."; 
			String base64EncodedCredentials = Base64.encodeToString(("api:" + "YOUR_MAILGUN_API_KEY").getBytes(), Base64.NO_WRAP);
			String url="https://api.mailgun.net/v2/mail.example/messages";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(new URI(url));
			httppost. setHeader("Authorization","Basic "+base64EncodedCredentials);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
			nvps.add(new BasicNameValuePair("from", "anonymous@mail.com"));
			nvps.add(new BasicNameValuePair("to", "contact@mail.example"));
			nvps.add(new BasicNameValuePair("subject", "Expired Freebie"));
			nvps.add(new BasicNameValuePair("text", message));
			
			httppost.setEntity(new UrlEncodedFormEntity(nvps));
			
			
			String returned="";
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			String  decodedString="";

			while ((decodedString = in.readLine()) != null) {
				returned+=decodedString+"\n";
			}
			in.close();
			result=new JSONObject(returned);
		}catch(Exception ex){ex.printStackTrace();result=ex;}
		return result;
	}
	/**
	 * Requests articles near the coordinates read from Localization when this runs; the reply is
	 * handled like the other queries.
	 */
	public static Object getNearByCategories(Activity activity){
		Object result="";
		if(!isInternetAvailable(activity))
			return "no_internet";
		try{
			
			String url="http://freebies.example/wp-api/list.v2.php?type=article&lat="+Localization.latitude
					+"&lng="+Localization.longitude;
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			String returned="";
			HttpResponse response = httpclient.execute(httpget);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			String  decodedString="";

			while ((decodedString = in.readLine()) != null) {
				returned+=decodedString+"\n";
			}
			in.close();
			result=new JSONObject(returned);
		}catch(Exception ex){ex.printStackTrace();result=ex;}
		return result;
	}
	
	/**
	 * Builds the article query from the page and a limit of 600, adding &latest=1 when latest is
	 * set and an encoded filter when one is given. Example: page "2", latest true and filter "Food
	 * & Drink" give ...page=2&limit=600&latest=1&filter=Food+%26+Drink. The filter "popular"
	 * discards all of that for a rating-sorted query with limit 1000.
	 */
	public static Object getFreebies(Activity activity, String page, boolean latest, String filter){
		Object result="";
		if(!isInternetAvailable(activity))
			return "no_internet";
		try{
			String url="http://www.freebies.example/wp-api/list.v2.php?type=article&page="+page+"&limit=600";
			if(latest)
				url+="&latest=1";
			if(filter!=null&&filter.length()>0){
				url+="&filter="+URLEncoder.encode(filter, "UTF-8");
				if(filter.equals("popular"))
					url="http://www.freebies.example/wp-api/list.v2.php?type=article&popular&sort=rating&limit=1000";
			}
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			String returned="";
			HttpResponse response = httpclient.execute(httpget);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			String  decodedString="";
			while ((decodedString = in.readLine()) != null) {
				returned+=decodedString+"\n";
			}
			in.close();
			JSONObject jo=new JSONObject(returned);
			// A body with status "error" yields null, which callers can tell apart from
			// "no_internet" and from a returned Exception.
			if(jo.has("status")&&jo.getString("status").equals("error"))
				result=null;
			else
				result=jo;
		}catch(Exception ex){ex.printStackTrace();result=ex;}
		return result;
	}

	/**
	 * With hackForToday set, the search text and page are ignored and the first 300 articles are
	 * requested. A null search still throws in URLEncoder first, and that exception is returned.
	 */
	public static Object getFreebieSearch(Activity activity, String search, String page, String filter, boolean hackForToday){
		Object result="";
		if(!isInternetAvailable(activity))
			return "no_internet";
		try{
			String url="http://www.freebies.example/wp-api/list.v2.php?type=article&query="+URLEncoder.encode(search, "UTF-8")+"&page="+page+"&limit=300";
			if(hackForToday)
				url="http://www.freebies.example/wp-api/list.v2.php?type=article&page=0&limit=300";
			// The search text is already encoded, so this only changes spaces that come from page.
			url=url.replace(" ", "+");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			String returned="";
			HttpResponse response = httpclient.execute(httpget);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			String  decodedString="";

			while ((decodedString = in.readLine()) != null) {
				returned+=decodedString+"\n";
			}
			in.close();
			result=new JSONObject(returned);
		}catch(Exception ex){ex.printStackTrace();result=ex;}
		return result;
	}

	/**
	 * The category "Latest Free Stuff" means no filter: all articles in the given sort, with a
	 * limit of 1000. Any other category becomes a filter with spaces as %20, e.g. "Health Beauty"
	 * gives filter=Health%20Beauty; a literal plus is already %2B, so the replace leaves it alone.
	 * A null cat throws, and that exception is returned.
	 */
	public static Object sortFreebies(Activity activity, String sort, String cat){
		Object result="";
		if(!isInternetAvailable(activity))
			return "no_internet";
		try{
			
			String url="";
			if(cat.equals("Latest Free Stuff"))
				url="http://www.freebies.example/wp-api/list.v2.php?type=article&sort="+sort+"&limit=1000";
			else
				url="http://www.freebies.example/wp-api/list.v2.php?type=article&filter="+URLEncoder.encode(cat, "UTF-8").replace("+", "%20")+"&sort="+sort+"&page=0&limit=500";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			String returned="";
			HttpResponse response = httpclient.execute(httpget);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			String  decodedString="";

			while ((decodedString = in.readLine()) != null) {
				returned+=decodedString+"\n";
			}
			in.close();
			JSONObject jo=new JSONObject(returned);
			if(jo.has("status")&&jo.getString("status").equals("error"))
				result=null;
			else
				result=jo;
		}catch(Exception ex){ex.printStackTrace();result=ex;}
		return result;
	}


	/**
	 * Looks up one article by post id. Like getFreebies, it returns null for a status of error;
	 * otherwise it returns the JSONObject, "no_internet" or the caught exception.
	 */
	public static Object getFreebieByPID(Activity activity, String pid){
		Object result="";
		if(!isInternetAvailable(activity))
			return "no_internet";
		try{       
			String url="http://www.freebies.example/wp-api/list.v2.php?type=article&post_id="+pid;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			String returned="";
			HttpResponse response = httpclient.execute(httpget);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent()));
			String  decodedString="";

			while ((decodedString = in.readLine()) != null) {
				returned+=decodedString+"\n";
			}
			in.close();
			JSONObject jo=new JSONObject(returned);
			if(jo.has("status")&&jo.getString("status").equals("error"))
				result=null;
			else
				result=jo;
		}
		catch(Exception ex){ex.printStackTrace();result=ex;}
		return result;
	}
	
}
