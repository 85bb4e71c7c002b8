/*
 * Checks the startup path through LFSSplashActivity. Once App.signUp() returns, the categories and
 * freebies from the local FreebiesServer are held in WebServices' static lists. The other tests
 * change the network first: Wi-Fi alone still reaches sign-up, while no connection or a stopped
 * server leaves the splash screen on its dialog with no next screen started.
 */
package co.uk.zaltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.uk.zaltevel.activity.LFSSplashActivity;
import co.uk.zaltevel.util.EntityModel;
import co.uk.zaltevel.util.WebServices;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.FreebiesServer;

/** The splash screen loads the categories, then the freebies, then opens the sign-up. */
@RunWith(StandInRunner.class)
public class StartTest {
	@Test
	public void loadsCategoriesAndFreebiesThenOpensSignUp() {
		App.signUp();
		List<String> names = new ArrayList<String>();
		for (EntityModel em : WebServices.sCategories)
			names.add(em.entity.optString("name"));
		// Categories keep the server's order, including Baby and Top 20 Freebies, which the main
		// menu leaves out.
		assertEquals("[Baby, Beauty, Food & Drink, Home & Garden, Top 20 Freebies]", names.toString());
		// 12 freebies in the server's order, then the "last" marker.
		assertEquals(13, WebServices.sFreebies.size());
		assertEquals("Free Lip Balm Sample", WebServices.sFreebies.get(0).entity.optString("post_title"));
		assertEquals("Free Garden Gloves", WebServices.sFreebies.get(11).entity.optString("post_title"));
		assertEquals("last", WebServices.sFreebies.getLast().markerName);
	}

	@Test
	public void startsOnATabletWithWifiOnly() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile NetworkInfo and a connected Wi-Fi one match a device without a mobile radio.
		// Reaching sign-up is the whole check.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		App.signUp();
	}

	@Test
	public void noConnectionShowsItsDialog() {
		App.offline();
		LFSSplashActivity splash = App.splash();
		App.waitFor(() -> App.dialogText().contains("No Internet connection."));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void serverFailureShowsTheNetworkDialog() throws Exception {
		FreebiesServer.stop();
		try {
			LFSSplashActivity splash = App.splash();
			App.waitFor(() -> App.dialogText().contains(splash.getString(R.string.gps_network_not_enabled)));
			assertNull(shadowOf(splash).getNextStartedActivity());
		} finally {
			// Restarted in finally because every test in the run shares this one server.
			FreebiesServer.start();
		}
	}
}
