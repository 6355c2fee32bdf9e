/*
 * Tracks whether the watched imouto is asleep, checking once per second. She counts as asleep from
 * today's sleep time up to, but not including, tomorrow's wake-up time, and as plain otherwise.
 * The result is written into her shared status object, which the talk methods in
 * ImoutoTalkThreadBase read to discard lines during sleep. A line is spoken only when the status
 * changes, and waking also reloads her config. Interrupting the thread ends it.
 */
package net.ch2.pc8.imouto.person.thread;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.ImoutoStatus;
import net.ch2.pc8.imouto.person.interfaces.NotPluginMarker;
import net.ch2.pc8.imouto.util.Debugger;

/**
 * 妹のライフサイクル（就寝/起床）を監視するクラスです.
 * 就寝時刻から翌日の起床時刻までは就寝状態、それ以外は起床状態とし、
 * 状態が変化した時にセリフを表示します。
 */
public class ImoutoLifeCycleThread extends ImoutoTalkThreadBase implements NotPluginMarker {

	private Imouto imouto;
	
	/**
	 * コンストラクタです.
	 * @param mediator Mediatorオブジェクト
	 * @param imouto 監視する妹
	 */
	public ImoutoLifeCycleThread(Mediator mediator, Imouto imouto) {
		super(mediator);
		this.imouto = imouto;

		setName("ライフサイクル(" + imouto.getName() + ")");
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		
		Debugger.debug("スレッド " + this.getName() + " が開始します...");
			 
		try {			
			while (true) {
                long now = System.currentTimeMillis();
                // The old value is kept so a line is spoken only on a transition.
                int status_backup = this.imouto.getStatus().status;
                // For example, with sleep at 23:00 today and wake-up at 07:00 tomorrow, 23:30
                // gives ASLEEP and 22:00 gives PLAIN.
                int status_now =
                	this.imouto.getStatus().getSleepTodayCalendar().getTimeInMillis() <= now
                    && now < this.imouto.getStatus().getWakeupTomorrowCalendar().getTimeInMillis() ?
                    ImoutoStatus.ASLEEP : ImoutoStatus.PLAIN;
                // The status is stored before speaking, so talk calls made from now on already see
                // the new state.
                this.imouto.getStatus().status = status_now;
                // talkCertainly is used because plain talk would drop the falling-asleep line once
                // the status is ASLEEP.
                talkIfStateChanged(status_backup, status_now);
                Thread.sleep(1000);
			}
		}
		catch (InterruptedException e) {			
			Debugger.debug("スレッド " + this.getName() + " が終了します...");
			return;
		}
	}

	private void talkIfStateChanged(int status_backup, int status_now) {
		if (status_backup == status_now) {
			return;
		}
		
		switch (status_now) {
			case ImoutoStatus.ASLEEP:
				talkCertainly(Imouto.FACE_ASLEEP, "ふわぁ...");
				break;

			case ImoutoStatus.PLAIN:
				talkCertainly(Imouto.FACE_SU, "ん...");
				// On waking, the config is reloaded from the imouto's own directory.
				this.imouto.loadImoutoConfig(this.imouto.getImoutoDirectory());
				break;
		}
	}
}
