// Part of the stand-in for the rsg.mailchimp newsletter client (not served): the error a list call raises.
package rsg.mailchimp.api;

public class MailChimpApiException extends Exception {
	public MailChimpApiException(String message) {
		super(message);
	}
}
