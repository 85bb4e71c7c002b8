package co.uk.zaltevel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads an image off the main thread into an ImageView, keeping a copy in the cache folder.
 */
public class ImageLoader {
	private final File mCacheDir;

	public ImageLoader(Context context) {
		mCacheDir = context.getCacheDir();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageView.setTag(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				imageView.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been recycled for another image meanwhile.
						if (bitmap != null && url.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	private Bitmap getBitmap(String url) {
		File file = new File(mCacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				InputStream is = new URL(url).openStream();
				OutputStream os = new FileOutputStream(file);
				WebServices.copyStream(is, os);
				os.close();
				is.close();
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception ex) {
			ex.printStackTrace();
			file.delete();
			return null;
		}
	}
}
