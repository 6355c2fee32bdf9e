/*
 * Holds the shared string constants: directory and file names, script and class names, image file
 * names, and keys used to read and store settings.
 */
package net.ch2.pc8.imouto.util;

public final class Constant {
	
	// ディレクトリ名やファイル名の定数
	public static final String DIRECTORY_IMOUTO = "imouto/";
	public static final String DIRECTORY_CONFIG = "configuration/";
	public static final String DIRECTORY_PLUGIN = "plugin/";

	/**
	 * Resolves to "configuration/.config.xml", a file inside the configuration directory.
	 */
	public static final String FILE_CONFIG = DIRECTORY_CONFIG+".config.xml";
	public static final String FILE_RSS_LIST = "rss";
	public static final String FILE_LOG = "logfile.log";

	public static final String FILE_IMOUTO_CONFIG = "config.xml";
	public static final String FILE_IMOUTO_CONFIG_CHANGEABLE = ".imoutoChangeableConfig";

	public static final String SCRIPT_RSS = "rss.groovy";
	public static final String SCRIPT_RANDOM = "random.groovy";
	public static final String CLASS_NAME_CONFIG_ADDTIONAL = "Config";

	public static final String FILE_SPLASH = "splash.jpg";
	/**
	 * ImoutoShell loads its window icon from this path, relative to the working directory;
	 * ICON_EXIT names the same file.
	 */
	public static final String ICON_TITLE = "icon.gif";
	public static final String ICON_TRAY = "icon.ico";
	public static final String ICON_EXIT = "icon.gif";
	
			// 設定キー

	public static final String IMOUTO_SHELL_X_POSITION = "imoutoShell.x"; // x座標
	/**
	 * Position keys pair an x and a y entry for each of the two shells.
	 */
	public static final String IMOUTO_SHELL_Y_POSITION = "imoutoShell.y"; // y座標
	public static final String TALK_SHELL_X_POSITION = "talkShell.x"; //　会話シェルのx座標
	public static final String TALK_SHELL_Y_POSITION = "talkShell.y"; // 会話シェルのy座標
	public static final String IMOUTO_DIRECTORY_NAME = "imouto.directoryName"; // 妹のディレクトリ名
	public static final String STARTING_THREADS = "startingThreads";
	
	/**
	 * These keys carry no shell prefix; sleep and wakeup each have a matching .blur key.
	 */
	public static final String IMOUTO_NAME = "name";
	public static final String IMOUTO_SLEEP = "sleep";
	public static final String IMOUTO_SLEEP_BLUR = "sleep.blur";
	public static final String IMOUTO_WAKEUP = "wakeup";
	public static final String IMOUTO_WAKEUP_BLUR = "wakeup.blur";
	public static final String IMOUTO_SLEEP_TODAY = "sleep.today";
	public static final String IMOUTO_WAKEUP_TOMORROW = "wakeup.tomorrow";
	
}
