// Stand-in for the rsg.mailchimp newsletter client (not served): it keeps each list's subscribers in
// memory and refuses a second subscription of the same address, as the newsletter service does.
package rsg.mailchimp.api.lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import rsg.mailchimp.api.MailChimpApiException;

public class ListMethods {
	private static final Map<String, Map<String, MergeFieldListUtil>> LISTS = new HashMap<String, Map<String, MergeFieldListUtil>>();
	/** While a test sets it, every call fails as it does when the service can't be reached. */
	public static boolean unreachable;

	public ListMethods(CharSequence apiKey) {
	}

	public boolean listSubscribe(String listId, String email) throws MailChimpApiException {
		MergeFieldListUtil mergeFields = new MergeFieldListUtil();
		mergeFields.addEmail(email);
		return listSubscribe(listId, email, mergeFields);
	}

	public boolean listSubscribe(String listId, String email, MergeFieldListUtil mergeFields) throws MailChimpApiException {
		if (unreachable)
			throw new MailChimpApiException("Unable to reach the newsletter service");
		synchronized (LISTS) {
			Map<String, MergeFieldListUtil> members = LISTS.get(listId);
			if (members == null) {
				members = new LinkedHashMap<String, MergeFieldListUtil>();
				LISTS.put(listId, members);
			}
			String address = email.trim().toLowerCase(Locale.ROOT);
			if (members.containsKey(address))
				throw new MailChimpApiException(email + " is already subscribed to list " + listId);
			members.put(address, mergeFields);
			return true;
		}
	}
}
