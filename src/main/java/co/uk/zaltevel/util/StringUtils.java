package co.uk.zaltevel.util;

import java.util.regex.Pattern;

public final class StringUtils {
	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

	public static boolean validEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * A name is valid when it holds more than blanks.
	 */
	public static boolean validateName(String name) {
		return name != null && name.trim().length() > 0;
	}
}
