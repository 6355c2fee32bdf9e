package net.ch2.pc8.imouto.util;

import java.util.Properties;

/**
 * 既定値つきで値を取り出せる{@link Properties}。
 */
public class MyProperties extends Properties {

	/**
	 * @param key キー
	 * @param defaultValue キーが無いときの値
	 * @return 値
	 */
	public String get(String key, String defaultValue) {
		return getProperty(key, defaultValue);
	}

	/**
	 * @param key キー
	 * @param defaultValue キーが無いときの値
	 * @return 整数の値
	 */
	public int getInt(String key, int defaultValue) {
		String value = getProperty(key);
		// Only a missing key gives the default; a value that is not an integer throws
		// NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * @param key キー
	 * @param value 整数の値
	 */
	public void putInt(String key, int value) {
		setProperty(key, String.valueOf(value));
	}
}
