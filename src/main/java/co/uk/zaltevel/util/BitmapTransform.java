/*
 * A Picasso transformation that only ever shrinks images, never enlarges them.
 */
package co.uk.zaltevel.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Shrinks a bitmap, keeping its proportions, until it fits in maxWidth x maxHeight.
 */
public class BitmapTransform implements Transformation {
	private final int maxWidth;
	private final int maxHeight;

	public BitmapTransform(int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		// For an 800x600 source and a 400x400 limit, scale is min(0.5, 0.667) = 0.5, giving
		// 400x300.
		float scale = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
		if (scale >= 1)
			return source;
		Bitmap result = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
				Math.max(1, Math.round(source.getHeight() * scale)), true);
		// Picasso expects the source to be recycled when a new bitmap is returned, and kept when
		// it is returned itself.
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		return maxWidth + "x" + maxHeight;
	}
}
