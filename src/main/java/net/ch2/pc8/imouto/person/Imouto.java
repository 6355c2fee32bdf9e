/*
 * Models the character that loads its name and a daily sleep and wake schedule from a directory,
 * tracks them in an ImoutoStatus, and speaks through the Mediator. The file-based constructor
 * reads the stored schedule from ".imoutoChangeableConfig" first, then reads config.xml, which
 * regenerates and saves the schedule when the stored sleep time is missing or not dated today.
 * Both constructors create the status before any loading and start the lifecycle thread last. All
 * talk overloads end in one method that sets the face and then hands the message to the Mediator.
 */
package net.ch2.pc8.imouto.person;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.thread.ImoutoLifeCycleThread;
import net.ch2.pc8.imouto.person.thread.ImoutoWritingThread;
import net.ch2.pc8.imouto.util.Debugger;
import net.ch2.pc8.imouto.util.MyProperties;
import net.ch2.pc8.imouto.util.MyUtil;

import org.eclipse.swt.graphics.Color;

public class Imouto extends Person {

	/**
	 * Stays null when the name-based constructor is used.
	 */
	private File imoutoDirectory;

	public static final String FACE_SU = "0000";
	public static final String FACE_TERE = "0001";
	public static final String FACE_ODOROKI = "0002";
	public static final String FACE_FUAN = "0003";
	public static final String FACE_OCHIKOMI = "0004";
	public static final String FACE_HOHOEMI = "0005";
	public static final String FACE_ME_TOZI = "0006";
	public static final String FACE_IKARI = "0007";
	public static final String FACE_REISYO = "0008";
	public static final String FACE_TERE_IKARI = "0009";
	public static final String FACE_ASLEEP = "2220";
	
	private ImoutoStatus status;//いもうとの状況

	/**
	 * おにいちゃんの発言に応じて言葉を書き込むスレッド
	 */
	private ImoutoWritingThread imoutoWritingThread;
	/**
	 * ライフサイクルを司るスレッド
	 */
	private ImoutoLifeCycleThread imoutoLifeCycleThread;

	//いもうとの設定値
	private MyProperties changeableConfigProperties;
	
	/**
	 * 適当ないもうとの生成
	 * @param name いもうとの名前。
	 * @param color 名前の色。
	 */
	public Imouto(Mediator mediator, String name, Color color) {
		super(mediator, name, color);
		// Must exist before any config load, because the loaders write the sleep and wake times
		// into it.
		status = new ImoutoStatus(this);
		imoutoLifeCycleThread = new ImoutoLifeCycleThread(mediator, this);
		imoutoLifeCycleThread.start();
	}
	/**
	 * ファイルからの生成
	 * @param imoutoDirectory いもうとの情報を保持するディレクトリ。
	 * @param color 名前の色。
	 */
	public Imouto(Mediator mediator, File imoutoDirectory, Color color) {
		// The name starts as null and is filled in by loadImoutoConfig from config.xml.
		super(mediator, null, color);
		this.imoutoDirectory = imoutoDirectory;
		status = new ImoutoStatus(this);
		// The stored schedule is loaded first so that loadImoutoConfig can decide whether it is
		// still for today; in reverse order the check would always see null and regenerate, and
		// this load would then overwrite the new schedule.
		loadChangeableConfig(imoutoDirectory);
		loadImoutoConfig(imoutoDirectory);
		// Started only after the name and schedule are loaded, so the thread sees a populated
		// instance.
		imoutoLifeCycleThread = new ImoutoLifeCycleThread(mediator, this);
		imoutoLifeCycleThread.start();
	}
	
	public ImoutoStatus getStatus() {
		return status;
	}
	
	public void stopImoutoLifeCycleThread(){
		imoutoLifeCycleThread.interrupt();
	}
	
	public File getImoutoDirectory() {
		return imoutoDirectory;
	}

	/**
	 * Reloads both configs from the given directory into this same instance, overwriting its name
	 * and status and possibly rewriting that directory's changeable config, then returns the
	 * resulting name.
	 */
	public String convertFromDirectoryToName(File imoutoDirectory){
		loadChangeableConfig(imoutoDirectory);
		loadImoutoConfig(imoutoDirectory);
		return name;
	}

	/**
	 * いもうとの変わりやすい設定情報をロードする。ファイルが無ければ作成して読み直す。
	 * @param imoutoDirectory   いもうとの情報を保持するディレクトリ
	 */
	private void loadChangeableConfig(File imoutoDirectory) {
		FileInputStream fis = null;
		String path = imoutoDirectory.getPath() + "/" + ".imoutoChangeableConfig";
		try {
			fis = new FileInputStream(path);
			changeableConfigProperties = new MyProperties();
			changeableConfigProperties.load(fis);
			fis.close();
			// An absent key gives null, which is passed straight into the status setters.
			status.setSleepToday(changeableConfigProperties.get("sleep.today", null));
			status.setWakeupTomorrow(changeableConfigProperties.get("wakeup.tomorrow", null));
		} catch (FileNotFoundException fnfe) {
			try {
				// When the file is missing, an empty one is created and the method runs once more,
				// which then loads empty properties and sets both times to null; if the file could
				// not be created, the original exception is printed and the properties stay unset.
				boolean isSucceeded = new File(path).createNewFile();
				if (isSucceeded) {
					loadChangeableConfig(imoutoDirectory);
				} else {
					fnfe.printStackTrace();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * いもうとの変わりやすい設定情報をセーブする。
	 * @param imoutoDirectory   いもうとの情報を保持するディレクトリ
	 */
	private void saveChangeableConfig(File imoutoDirectory) {
		Debugger.debug(imoutoDirectory.getPath() + "に、いもうと設定ファイルを書き込みます。");
		String path = imoutoDirectory.getPath() + "/" + ".imoutoChangeableConfig";
		try {
			// Overwrites the whole file with the current properties.
			FileOutputStream fos = new FileOutputStream(path);
			changeableConfigProperties.store(fos, "Imouto Changeable Config");
			fos.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * 現在の寝る時間・起きる時間を変わりやすい設定情報に反映する。
	 * @param imoutoDirectory
	 */
	private void setChangeableConfig(File imoutoDirectory) {
		// Copies the status times into the properties; it has to run before saveChangeableConfig
		// or the old values would be written.
		changeableConfigProperties.put("sleep.today", status.getSleepToday());
		changeableConfigProperties.put("wakeup.tomorrow", status.getWakeupTomorrow());
	}

	/**
	 * いもうとの今日のスケジュールを決める。
	 * @param properties
	 */
	private void dicideTodaysSchedule(MyProperties properties){
		// Base time and blur come from config.xml, defaulting to 23:00 with 00:30 for sleep and
		// 06:25 with 00:05 for wakeup.
		String sleep = properties.get("sleep", "23:00");
		String sleepBlur = properties.get("sleep.blur", "00:30");
		status.setSleepToday(MyUtil.calculateClockTime(sleep, sleepBlur));
		String wakeup = properties.get("wakeup", "06:25");
		String wakeupBlur = properties.get("wakeup.blur", "00:05");
		Calendar cal = GregorianCalendar.getInstance();
		// The wake time is computed on a calendar moved one day ahead, so it carries tomorrow's
		// date.
		cal.add(Calendar.DATE, 1);//「明日」。
		status.setWakeupTomorrow(MyUtil.calculateClockTime(cal, wakeup, wakeupBlur));
	}
	
	/**
	 * いもうとの設定値情報をロードする。
	 * @param imoutoDirectory   いもうとの情報を保持するディレクトリ
	 */
	public void loadImoutoConfig(File imoutoDirectory) {
		FileInputStream fis = null;
		String path = imoutoDirectory.getPath() + "/" + "config.xml";
		try {
			fis = new FileInputStream(path);
			MyProperties properties = new MyProperties();
			properties.loadFromXML(fis);

			// Overwrites any earlier name; the default applies when config.xml has no "name" key.
			name = properties.get("name", "いもうと");
			
			// The null test comes first so isSleepTodayReallyToday is not reached with no stored
			// time; when the schedule is regenerated, it is copied into the properties and written
			// to disk in that order.
			if(status.getSleepToday()==null||!status.isSleepTodayReallyToday()){//もし寝る時間がnullもしくは古かったりしたら
				dicideTodaysSchedule(properties);
				setChangeableConfig(imoutoDirectory);
				saveChangeableConfig(imoutoDirectory);
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * @return imoutoWritingThread
	 */
	public ImoutoWritingThread getImoutoWritingThread() {
		return imoutoWritingThread;
	}

	public void talk(String faceID, String message){
		// No voice file, with isStart and doLineFeed both true.
		talk(faceID, message, null, true, true);
	}
	
	public void talk(String faceID, String message, boolean isStart, boolean doLineFeed){
		talk(faceID, message, null, isStart, doLineFeed);
	}
	
	public void talk(String faceID, String message, String voiceFileName, boolean isStart, boolean doLineFeed){
		// The face is set before the message is passed on, so it matches the line being spoken.
		mediator.setImoutoFace(faceID);
		mediator.talk(this, message, voiceFileName, isStart, doLineFeed);
	}
	
	public void kiduku(String onichanMessage){
		// Each call replaces the field with a new thread, so getImoutoWritingThread returns only
		// the latest one.
		imoutoWritingThread = new ImoutoWritingThread(mediator, onichanMessage);
		imoutoWritingThread.start();
	}
	
	/**
	 * いもうとの名前を表示する。
	 * @return いもうとの名前。
	 */
	public String toString() {
		return getName();
	}

	public void greet(){
		// Only ASLEEP has its own greeting; every other status falls through to the time-of-day
		// greeting.
		switch(getStatus().status){
		case ImoutoStatus.ASLEEP:
			this.talk(Imouto.FACE_ASLEEP, "zzz...");//寝ている。一応喋る。
			break;
		default:
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			// Hours 5–11 give the morning line, 12–18 the line with a voice file, and 19–4 the
			// evening line; for example 18:59 has hour 18 and takes the middle branch.
			if(hour>=5&&hour<12){
				this.talk(Imouto.FACE_HOHOEMI, "おはよ、おにーちゃん。");
			}else if(hour>=12&&hour<19){
				this.talk(Imouto.FACE_SU, "やっほーなのだ！", "yahho-nanoda.mp3", true, true);
			}else{
				this.talk(Imouto.FACE_HOHOEMI, "おかえりなさい！おにーちゃん。");
			}
		}
	}


}
