/*
 * Holds the character's current activity code together with today's sleep time and tomorrow's wake
 * time. Each time is kept both as a string and as a Calendar that MyUtil parses when the string is
 * set. The setters are package-private, so only classes in this package can change the times, and
 * each setter updates the string and the Calendar together. The activity code decides both
 * canResponse and toString.
 */
package net.ch2.pc8.imouto.person;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.ch2.pc8.imouto.util.MyUtil;

public class ImoutoStatus {

	public static final int PLAIN = 0;//通常
	public static final int ASLEEP = 1;//睡眠中

	public static final int BREAKFAST = 2;//朝食
	public static final int LUNCH = 3;//昼食
	public static final int SIESTA = 4;//昼寝
	public static final int DINNER = 5;//夕食
	public static final int BATH = 6;//風呂

	/**
	 * いもうとの状態を定める
	 */
	public int status = PLAIN;

	/**
	 * いもうとの今日の寝る時間
	 */
	private String sleepToday;
	/**
	 * いもうとの今日の寝る時間Calendar
	 */
	private Calendar sleepTodayCalendar;
	/**
	 * いもうとの明日の起きる時間
	 */
	private String wakeupTomorrow;
	/**
	 * いもうとの明日の起きる時間Calendar
	 */
	private Calendar wakeupTomorrowCalendar;
	
	
	/**
	 * いもうとのステータスの表現
	 * @param imouto いもうとインスタンス。現在は使われていない。
	 */
	public ImoutoStatus(Imouto imouto){
	}

	/**
	 * @return sleepToday
	 */
	public String getSleepToday() {
		return sleepToday;
	}
	
	/**
	 * @return sleepTodayCalendar
	 */
	public Calendar getSleepTodayCalendar() {
		return sleepTodayCalendar;
	}
	
	/**
	 * @return wakeupTomorrow
	 */
	public String getWakeupTomorrow() {
		return wakeupTomorrow;
	}
	/**
	 * @return wakeupTomorrowCalendar
	 */
	public Calendar getWakeupTomorrowCalendar() {
		return wakeupTomorrowCalendar;
	}

	/**
	 * いもうとの今日の寝る時間をセットする。（ロード用）
	 * @param sleepToday sleepToday
	 */
	void setSleepToday(String sleepToday) {
		this.sleepToday = sleepToday;
		// The Calendar is rebuilt on every set, null included, so it always follows the string.
		sleepTodayCalendar = MyUtil.convertChangeableConfigDateString2Calendar(sleepToday);
	}
	/**
	 * @param wakeupTomorrow
	 */
	void setWakeupTomorrow(String wakeupTomorrow) {
		this.wakeupTomorrow = wakeupTomorrow;
		wakeupTomorrowCalendar = MyUtil.convertChangeableConfigDateString2Calendar(wakeupTomorrow);
	}
	
	/**
	 * Only ASLEEP, SIESTA and BATH make the character unable to respond.
	 */
	public boolean canResponse(){
		switch (status) {
		case PLAIN: return true;
		case ASLEEP: return false;
		case BREAKFAST: return true;
		case LUNCH: return true;
		case SIESTA: return false;
		case DINNER: return true;
		case BATH: return false;
		default: throw new IllegalArgumentException("いもうとのステータス異常："+status);
		}
	}
	
	public boolean isSleepTodayReallyToday(){
		// True only when the day difference between now and the stored sleep Calendar is zero, so
		// a sleep time dated yesterday gives false and makes Imouto build a new schedule.
		int date = MyUtil.getDifferentialDate(GregorianCalendar.getInstance(), sleepTodayCalendar);
		if(date==0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * @return 標準出力に表現できるString。
	 */
	public String toString(){
		switch (status) {
		case PLAIN: return "通常";
		case ASLEEP: return "睡眠中";
		case BREAKFAST: return "朝食";
		case LUNCH: return "昼食";
		case SIESTA: return "昼寝";
		case DINNER: return "夕食";
		case BATH: return "風呂";
		default: throw new IllegalArgumentException("いもうとのステータス異常："+status);
		}
	}
	
}
