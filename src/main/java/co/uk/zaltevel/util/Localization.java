package co.uk.zaltevel.util;

import java.util.HashMap;

/**
 * The user's last known position, as sent to the server, and the texts shown by the menu and the
 * search panel.
 */
public class Localization {
	public static String latitude = "0";
	public static String longitude = "0";
	public static final HashMap<String, String> textMap = new HashMap<String, String>();

	static {
		textMap.put("GSKey", "Getting Started");
		textMap.put("TFKey", "Twitter Feed");
		textMap.put("FPKey", "Facebook Page");
		textMap.put("TCKey", "Today's Freebies");
		textMap.put("ACKey", "All Freebies");
		textMap.put("NbKey", "Freebies Near Me");
		textMap.put("PNKey", "Push Notifications");
		textMap.put("SNKey", "Subscribe to Newsletter");
		textMap.put("RAKey", "Rate App");
		textMap.put("SAKey", "Share App");
		textMap.put("SetKey", "Settings");
		textMap.put("GFKey", "Give Feedback");
		textMap.put("SearchKey", "Search freebies");
		textMap.put("NoResultsKey", "No results found.");
		textMap.put("ErrorKey", "An error has occurred, please try again later.");
		textMap.put("NoInternetKey", "No Internet connection.");
	}
}
