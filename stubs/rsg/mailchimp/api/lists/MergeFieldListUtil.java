// Part of the stand-in for the rsg.mailchimp newsletter client (not served): the fields of one subscriber.
package rsg.mailchimp.api.lists;

import java.util.LinkedHashMap;
import java.util.Map;

public class MergeFieldListUtil {
	final Map<String, String> fields = new LinkedHashMap<String, String>();

	public void addEmail(String email) {
		fields.put("EMAIL", email);
	}

	public void addField(String name, String value) {
		fields.put(name, value);
	}
}
