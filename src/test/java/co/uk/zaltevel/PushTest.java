/*
 * Drives MessageReceivingService by hand. service takes the service intent that a started activity
 * queued. deliver copies it, adds message and post_id extras, builds the service with it and runs
 * one start command. tapNotification follows the posted notification's content intent from the
 * splash screen through sign-up to main. The tests check which offer page opens, and how messages
 * received while the splash screen is stopped are counted in saved preferences and cleared on
 * resume.
 */
package co.uk.zaltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import co.uk.zaltevel.activity.LFSFreebie2Activity;
import co.uk.zaltevel.activity.LFSMainActivity;
import co.uk.zaltevel.activity.LFSSignUp;
import co.uk.zaltevel.activity.LFSSplashActivity;
import co.uk.zaltevel.util.MessageReceivingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push messages, and the pushed freebie's offer page. */
@RunWith(StandInRunner.class)
public class PushTest {
	/**
	 * Taken from the Robolectric application so its shadow can be asked for posted notifications.
	 */
	private final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/** The service that the splash screen has started. */
	private static Intent service(Activity activity) {
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(MessageReceivingService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	/** Delivers a message to the service as the push client would. */
	private static void deliver(Intent service, String postId) {
		// Copying the service intent keeps its component, so the message still targets the
		// service.
		Intent message = new Intent(service).putExtra("message", "A new freebie").putExtra("post_id", postId);
		Robolectric.buildService(MessageReceivingService.class, message).create().startCommand(0, 1);
	}

	/** Taps the notification: the splash screen, started with the message's extras, through to main. */
	private LFSMainActivity tapNotification() {
		// Looks up the notification under the id R.string.notification_number, and reads the
		// intent saved in its PendingIntent.
		Notification notification = shadowOf(notifications).getNotification(R.string.notification_number);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LFSSplashActivity.class.getName(), intent.getComponent().getClassName());
		// The splash screen is built with that saved intent, so the message's extras travel on
		// through sign-up to main.
		LFSSignUp signUp = App.next(Robolectric.buildActivity(LFSSplashActivity.class, intent).setup().get(), LFSSignUp.class);
		return App.next(signUp, LFSMainActivity.class);
	}

	@Test
	public void aMessageOpensThePushedFreebie() {
		deliver(service(App.main()), "104");
		LFSFreebie2Activity offer = App.next(tapNotification(), LFSFreebie2Activity.class);
		// The offer page carries the pushed flag, and its WebView has loaded post 104's go
		// address.
		assertTrue(offer.getIntent().getBooleanExtra("pushed", false));
		assertEquals("http://www.freebies.example/go/free-seed-packets", shadowOf((WebView) offer.findViewById(R.id.wv)).getLastLoadedUrl());
	}

	@Test
	public void anUnknownPostIdOpensNoOfferPage() {
		deliver(service(App.main()), "999");
		LFSMainActivity main = tapNotification();
		// Twenty idle rounds give the lookup of post 999 time to finish; the server knows no such
		// post, so no offer page is queued.
		for (int i = 0; i < 20; i++)
			App.idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void missedMessagesAreStoredThenReadOnResume() {
		ActivityController<LFSSplashActivity> controller = Robolectric.buildActivity(LFSSplashActivity.class).setup();
		// Messages delivered while the splash screen is paused and stopped are counted as missed
		// in the service's saved values.
		controller.pause().stop();
		Intent service = service(controller.get());
		deliver(service, "105");
		deliver(service, "106");
		SharedPreferences saved = MessageReceivingService.savedValues;
		String missed = controller.get().getString(R.string.num_of_missed_messages);
		String lines = controller.get().getString(R.string.lines_of_message_count);
		assertEquals(2, saved.getInt(missed, 0));
		// Two messages with two extras each give four stored lines. MessageLine3 may hold either
		// key=value pair, since a Bundle's keys come out in no fixed order.
		assertEquals(4, saved.getInt(lines, 0));
		assertTrue(saved.getString("MessageLine3", "").matches("(post_id=106|message=A new freebie)"));

		// Restarting and resuming the splash screen reads the missed messages, resets both
		// counters to 0 and removes the notification.
		controller.restart().resume();
		assertEquals(0, saved.getInt(missed, -1));
		assertEquals(0, saved.getInt(lines, -1));
		assertNull(shadowOf(notifications).getNotification(R.string.notification_number));
	}
}
