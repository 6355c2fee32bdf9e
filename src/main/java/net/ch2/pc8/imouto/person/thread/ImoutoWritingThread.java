/*
 * Handles one message typed by the user. run rejects a null or empty message, then compares the
 * text exactly against a few fixed phrases and replies through the inherited talk. talk waits 100
 * ms per character of the reply on this thread and drops the reply while she is asleep. Any
 * unmatched text gets a default reply. Afterwards, lastTalkTime is updated so the window-closing
 * countdown starts from the reply.
 */
package net.ch2.pc8.imouto.person.thread;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.interfaces.NotPluginMarker;

/**
 * お兄ちゃんの入力したメッセージとそれに対する妹の返事を処理するThreadクラスです.
 *
 */
public class ImoutoWritingThread extends ImoutoTalkThreadBase implements NotPluginMarker {

	/**
	 * お兄ちゃんのメッセージです.
	 */
	private String onichanMessage;
	
	/**
	 * コンストラクタです.
	 * @param mediator Mediatorクラスのオブジェクト
	 * @param onichanMessage 入力されたお兄ちゃんのメッセージ
	 */
	public ImoutoWritingThread(Mediator mediator, String onichanMessage)  {
		super(mediator);
		
		this.onichanMessage = onichanMessage;

		setName( this.getClass().getName() );
	}
	
	/* (非 Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		if (this.onichanMessage == null || this.onichanMessage.length() == 0) {
			throw new IllegalArgumentException();
		}
		
		/*
		 * 妹がお兄ちゃんのメッセージをどのように処理するかの分岐です.
		 */
		inputMessage();
                
        // This runs after every talk call has returned, so the 20-second close timer counts from
        // the end of the reply.
        lastTalkTime = System.currentTimeMillis();
	}

	/**
	 * お兄ちゃんのメッセージを解析します.
	 * メッセージの内容により、終了/入力受付 を選択し、
	 * 終了の場合には最後の言葉を発して終了、
	 * メッセージを受け付けた場合には、それに対する返事を妹が喋ります。
	 */
	private void inputMessage() {
		// Matching uses equals with no trimming, so text with extra spaces falls through to the
		// default reply.
		if (onichanMessage.equals("やあ")) {
			talk(Imouto.FACE_HOHOEMI, "こんにちは、おにーちゃん。");
		}
		else if (onichanMessage.equals("おい")) {
			talk(Imouto.FACE_IKARI, "なによー。");
		}
		else if (onichanMessage.equals("ばいばい")) {
			talk(Imouto.FACE_HOHOEMI, "ばいばーい！");
			// The goodbye line is shown first; ExitThread then waits 1500 ms on this thread
			// before exiting.
			new ExitThread().run();
		}
		else if (onichanMessage.equals("今何時？")) {
			// The pattern h gives a 12-hour clock with no AM/PM, so 15:05 prints as 3時5分.
			SimpleDateFormat sdf = new SimpleDateFormat("h時m分");
			// The flags keep both parts on one line: this one starts the line without a line feed,
			// and the next one ends it. "えーと..." has 6 characters, so this part waits 600 ms
			// before showing.
			talk(Imouto.FACE_ME_TOZI, "えーと...", true, false);
			talk(Imouto.FACE_SU, sdf.format(new Date()) + "だよ～。", false, true);			
		}
		else {
			talk(Imouto.FACE_SU, "きづいたよー。");
		}
	}
}
