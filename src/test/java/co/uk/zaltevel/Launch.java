/*
 * Drives the app screen by screen under Robolectric. launch builds LFSSplashActivity, then idles
 * the main looper until that activity asks for another one or the wait runs out. It runs any
 * services the activity started, records the screen through show, and builds the next requested
 * activity from its intent. show prints the non-empty lines of App.texts for a view tree and
 * renders that tree into a PNG under target/screens. Screens are numbered from 1 in the order they
 * appear, and a dialog that is showing is saved under the same number with a -dialog suffix.
 */
package co.uk.zaltevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import co.uk.zaltevel.activity.LFSSplashActivity;
import co.uk.zaltevel.util.WebServices;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: launches LFSSplashActivity with the stand-in servers running, follows each
 * activity and service it starts, and for each screen prints its visible texts and saves a PNG
 * under target/screens. Run it with README's start command.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Activity activity = Robolectric.buildActivity(LFSSplashActivity.class).setup().get();
		for (int screen = 1; activity != null; screen++) {
			// Waits at most 40 rounds of 100 ms looper time, about four simulated seconds, plus a
			// short real sleep each round so background threads can post back. It stops early once
			// an activity start is queued.
			for (int i = 0; i < 40 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			Intent service;
			// Robolectric only records started services, so each queued one is built by class name
			// and given one start command here.
			while ((service = shadowOf(activity).getNextStartedService()) != null)
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			String name = screen + "-" + activity.getClass().getSimpleName();
			System.out.println("== Screen " + name);
			show(activity.getWindow().getDecorView(), name);
			// The last entry of sFreebies is the "last" marker, so one is subtracted to count
			// freebies.
			if (WebServices.sFreebies != null)
				System.out.println("   (WebServices holds " + WebServices.sCategories.size() + " categories and "
						+ (WebServices.sFreebies.size() - 1) + " freebies from the server)");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== Dialog on " + name);
				show(dialog.getWindow().getDecorView(), name + "-dialog");
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = next == null ? null
					: Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void show(View root, String name) throws Exception {
		for (String line : App.texts(root).split("\n"))
			if (!line.isEmpty())
				System.out.println("   " + line);
		// A view not yet laid out has width or height 0, which createBitmap rejects, hence the
		// floor of 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file);
	}
}
