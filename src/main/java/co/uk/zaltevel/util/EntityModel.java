/*
 * Wraps one JSON entity and supplies its picture as a Bitmap, fetched off the UI thread by
 * ImageLoadTask. Both public loaders pick a URL from the entity's image keys. Each remembers where
 * the result should go, either an adapter to refresh or an ImageView to fill, and then starts the
 * task. The task first looks for a disk copy recorded in the "LFS" shared preferences; if there is
 * none, or the copy cannot be read, it downloads through WebServices.getBitmapFromURL and records
 * a new copy. The result is stored in the image field on the UI thread.
 */
package co.uk.zaltevel.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import co.uk.zaltevel.adapter.LFSFreebies0Adapter;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class EntityModel {
	public JSONObject entity;
	/**
	 * Set only in onPostExecute after a successful load; getImageForImageView reuses it instead of
	 * starting another task.
	 */
	public Bitmap image=null;
	/**
	 * Targets of earlier requests; they are kept after a load, so a later task for this model
	 * updates both if both were ever set.
	 */
	private BaseAdapter adapter;
	private ImageView imageView;
	public String key, id;
	/**
	 * Supplies the external cache directory and shared preferences used during loading; each
	 * loader replaces it with the activity passed in.
	 */
	public Activity root;
	public String markerName;
	public EntityModel(Activity act){
		root=act;
	}
	/**
	 * Picks the URL by key priority logo, then image, then imageUrl. Unlike getImageForImageView
	 * it ignores featured_image and starts a task even when image is already held. entity must be
	 * assigned first, otherwise the exception is printed and nothing loads.
	 */
	public void getImage(BaseAdapter baseAdapter, Activity root){
		adapter=baseAdapter;
		this.root=root;
		try{
		String image_url=null;
		if(entity.has("logo"))
			image_url=entity.getString("logo");
		else if(entity.has("image"))
			image_url=entity.getString("image");
		else if(entity.has("imageUrl"))
			image_url=entity.getString("imageUrl");
		new ImageLoadTask().execute(image_url);}catch(Exception ee){ee.printStackTrace();}
	}
	/**
	 * Returns at once when a bitmap is already held; otherwise it tries logo, image, imageUrl and
	 * featured_image in that order and lets the task fill the view when done.
	 */
	public void getImageForImageView(ImageView view, Activity root){
		if(image!=null){
			view.setImageBitmap(image);
			return;
		}
		imageView=view;
		this.root=root;
		try{
		String image_url=null;
		if(entity.has("logo"))
			image_url=entity.getString("logo");
		else if(entity.has("image"))
			image_url=entity.getString("image");
		else if(entity.has("imageUrl"))
			image_url=entity.getString("imageUrl");
		else if(entity.has("featured_image"))
			image_url=entity.getString("featured_image");
		new ImageLoadTask().execute(image_url);}catch(Exception ee){ee.printStackTrace();}
	}
	/**
	 * Runs on the task's background thread. Downloads the bitmap, writes it under the external
	 * cache dir, then records the URL and path so ImageLoadTask can find the copy later. The
	 * bitmap is still returned if saving fails, because errors after the download are only
	 * printed.
	 */
	private Bitmap downloadAndSaveImage(String iurl){
		Bitmap returned=null;
		try{ 
			returned=WebServices.getBitmapFromURL(iurl);
			String ext=iurl.split("\\.")[iurl.split("\\.").length-1];
			String fpath=this.root.getExternalCacheDir().getPath();
			fpath+="/"+new Date().getTime()+"."+ext;
			FileOutputStream fos=new FileOutputStream(fpath);
			try{
			final int length = returned.getByteCount();
	        ByteBuffer back = ByteBuffer.allocate(length);
	        returned.copyPixelsToBuffer(back);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        // The bytes are always PNG whatever the extension says; PNG is lossless, so the
	        // quality argument 75 has no effect.
	        returned.compress(Bitmap.CompressFormat.PNG, 75, baos);
	        byte[]bb=baos.toByteArray();
	        fos.write(bb);
			}finally{fos.close();}
			Gson gson=new Gson();
			HashMap<String, String>itemM=new HashMap<String, String>();
			itemM.put("featured_image", iurl);
			itemM.put("fullPath", fpath);
			String str=gson.toJson(itemM);
			SharedPreferences.Editor settings = root.getSharedPreferences("LFS", Context.MODE_PRIVATE).edit();
			// The key starts with "entity" so the lookup loop can tell these records from other
			// values in the same preferences; the millisecond suffix gives each download its own
			// entry.
			settings.putString("entity_"+ new Date().getTime(), str);
			settings.commit();
		}catch(Exception e){e.printStackTrace();}
		
		return returned;
	}
	private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

	    @Override
	    protected void onPreExecute() {
	    	
	    }

	    /**
	     * Cache first: a matching record whose file decodes is returned without network use. If a
	     * match fails to decode (file gone or corrupt), its record is removed before downloading
	     * again, so the dead record is not found next time.
	     */
	    @Override
	    protected Bitmap doInBackground(String... args) {
	       Bitmap returned=null;
	        try{
	        String foundKey="";
	        String iurl = args[0];
	        try{
	        	// look for a copy of the image cached by downloadAndSaveImage
	        	Gson gson=new Gson();
	        	SharedPreferences sp=root.getSharedPreferences("LFS", Context.MODE_PRIVATE);
	    		Map<String, ?> saved=sp.getAll();
	    		for(Map.Entry<String, ?> entry:saved.entrySet()){
	    			String key=entry.getKey();
	    			if(key.contains("entity")){
	    				// Parses the two strings written by downloadAndSaveImage; an entry that
	    				// fails to parse or lacks featured_image throws, which ends the whole scan
	    				// and falls through to a download.
	    				HashMap<String, String>restored = gson.fromJson(entry.getValue().toString(), HashMap.class);
	    				String savedUrl=restored.get("featured_image");
	    				if(savedUrl.equals(iurl)){
	    					foundKey=key;
	    					String fpath=restored.get("fullPath");
	    					File file=new File(fpath);
	    					byte[] fb=FileUtils.readFileToByteArray(file);
	    					returned= BitmapFactory.decodeByteArray(fb, 0, fb.length);
							// Stops at the first record for this URL; any other records for the
							// same URL are left as they are.
							break;
						}
	    			}
	    		}
	        }catch(Exception ee){ee.printStackTrace();}
	        if(returned==null){
	        	if(foundKey.length()>0){
	        		SharedPreferences.Editor settings = root.getSharedPreferences("LFS", Context.MODE_PRIVATE).edit();
					settings.remove(foundKey);
					settings.commit();
	        	}
	        	returned=downloadAndSaveImage(iurl);
	        }
	        
	    }catch(Exception ee){ee.printStackTrace();returned=null;}
	    	return returned;
	    }

	    @Override
	    protected void onProgressUpdate(String... values) {
	    }

	    /**
	     * Runs on the UI thread. Only an LFSFreebies0Adapter is notified; other adapters get the
	     * image stored but no refresh. The ImageView is set even when ret is null, which clears
	     * it.
	     */
	    @Override
	    protected void onPostExecute(final Bitmap ret) {
	    	
	        if(ret!=null){
	        	image=ret;
	        	if(adapter!=null){
					if(adapter instanceof LFSFreebies0Adapter){
				    	LFSFreebies0Adapter freebiesAdapter=(LFSFreebies0Adapter)adapter;
				    	freebiesAdapter.notifyDataSetChanged();
				    }
					
				}
			}
	        if(imageView!=null){
				imageView.setImageBitmap(ret);
			}
	    	
	    }
	}
}
