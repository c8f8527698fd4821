package com.belrorel.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The installers' messages, from the bundle com/belrorel/i18n/messages
 */
public class I18N {

	public static String message(String key) {
		return message(key, Locale.getDefault());
	}

	/**
	 * @param args the values of the message's placeholders {0}, {1}, ...
	 */
	public static String message(String key, Locale locale, Object... args) {
		String text = ResourceBundle.getBundle("com.belrorel.i18n.messages", locale).getString(key);
		return MessageFormat.format(text, args);
	}
}
