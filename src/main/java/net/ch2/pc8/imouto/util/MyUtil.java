package net.ch2.pc8.imouto.util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import com.sun.java.forum.util.ListPackageContents;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * 便利メソッド集
 */
public final class MyUtil {

	/** .imoutoChangeableConfigに書く日時の書式 */
	private static final String CHANGEABLE_CONFIG_DATE_FORMAT = "yyyy/MM/dd HH:mm";

	private MyUtil() {}

	/**
	 * 今日の指定時刻を、ぶれ幅の分だけ前後にずらして返します。
	 * @param hhmm 時刻（"23:00"など）
	 * @param blurHhmm ぶれ幅（"00:30"なら前後30分）
	 * @return .imoutoChangeableConfigに書く日時の文字列
	 */
	public static String calculateClockTime(String hhmm, String blurHhmm) {
		return calculateClockTime(GregorianCalendar.getInstance(), hhmm, blurHhmm);
	}

	/**
	 * 指定日の指定時刻を、ぶれ幅の分だけ前後にずらして返します。
	 * @param day 日付
	 * @param hhmm 時刻（"23:00"など）
	 * @param blurHhmm ぶれ幅（"00:30"なら前後30分）
	 * @return .imoutoChangeableConfigに書く日時の文字列
	 */
	public static String calculateClockTime(Calendar day, String hhmm, String blurHhmm) {
		// Works on a copy, so the caller's Calendar is not changed.
		Calendar cal = (Calendar) day.clone();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		int blur = toMinutes(blurHhmm);
		// Adds a random shift between -blur and +blur minutes. For "23:00" with blur "00:30", that
		// is 1380 ± 30 minutes, so the result is between 22:30 and 23:30. "23:50" with the same
		// blur can roll over to 00:20 on the next day.
		cal.add(Calendar.MINUTE, toMinutes(hhmm) + (int) Math.round((Math.random() * 2 - 1) * blur));
		return new SimpleDateFormat(CHANGEABLE_CONFIG_DATE_FORMAT).format(cal.getTime());
	}

	/**
	 * "HH:mm"を分に直します。
	 */
	private static int toMinutes(String hhmm) {
		// Needs the form hours:minutes. Without a colon, parts[1] throws
		// ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException. Hours are
		// not capped, so "24:00" gives 1440, which is the next midnight.
		String[] parts = hhmm.trim().split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	/**
	 * {@link #calculateClockTime(Calendar, String, String)}の返す文字列をCalendarに戻します。
	 * @param date 日時の文字列
	 * @return Calendar（dateがnullならnull）
	 */
	public static Calendar convertChangeableConfigDateString2Calendar(String date) {
		if (date == null) {
			return null;
		}
		Calendar cal = GregorianCalendar.getInstance();
		try {
			// Parses in the default time zone and ignores seconds, which the format does not hold.
			cal.setTime(new SimpleDateFormat(CHANGEABLE_CONFIG_DATE_FORMAT).parse(date));
		} catch (ParseException pe) {
			// A string that does not match the format is reported as IllegalArgumentException
			// carrying that string.
			throw new IllegalArgumentException(date, pe);
		}
		return cal;
	}

	/**
	 * 二つの日付の間の日数を返します。同じ日付なら0です。
	 * @param from 基準の日時
	 * @param to 比べる日時
	 * @return fromの日付からtoの日付までの日数
	 */
	public static int getDifferentialDate(Calendar from, Calendar to) {
		// Compares calendar dates, each in its own calendar's zone. So 23:59 and 00:00 on the next
		// day are 1 day apart, and a "to" before "from" gives a negative count.
		return (int) ChronoUnit.DAYS.between(
				from.toInstant().atZone(from.getTimeZone().toZoneId()).toLocalDate(),
				to.toInstant().atZone(to.getTimeZone().toZoneId()).toLocalDate());
	}

	/**
	 * プラグインフォルダにあるjarファイルすべてのクラスを返します。
	 * @param folder プラグインフォルダ
	 * @return クラスの配列（フォルダが無ければ空）
	 */
	public static Class[] listPluginClasses(File folder) {
		ArrayList<Class> classes = new ArrayList<Class>();
		// listFiles gives null when the folder is missing or is not a directory; that case returns
		// an empty array.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				// The check ignores case, so ".JAR" files count too.
				if (file.getName().toLowerCase().endsWith(".jar")) {
					classes.addAll(new ListPackageContents(file, "").getPackageContents());
				}
			}
		}
		return classes.toArray(new Class[0]);
	}

	/**
	 * ボタンを作ります。
	 * @param parent 親
	 * @param style スタイル
	 * @param text ボタンの文字
	 * @param width ボタンの幅
	 * @param data レイアウトデータ
	 * @return 作ったボタン
	 */
	public static Button createButton(Composite parent, int style, String text, int width, GridData data) {
		Button button = new Button(parent, style);
		button.setText(text);
		// Writes the width into the caller's GridData. If several buttons share one GridData, they
		// all end up with the last width.
		data.widthHint = width;
		button.setLayoutData(data);
		return button;
	}
}
