package net.ch2.pc8.imouto.person.thread;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.ImoutoStatus;
import net.ch2.pc8.imouto.person.soliloquy.AbstractSoliloquy;
import net.ch2.pc8.imouto.person.soliloquy.Silence;
import net.ch2.pc8.imouto.person.soliloquy.Soliloquy;

/**
 * 妹のセリフ表示（トーク）のスレッドのベースとなる抽象スレッドクラスです.
 * このクラスは必須メソッドを実装するスレッドのベースとなります.
 * 内部クラスも定義されているので、スレッド起動以外のメソッド（talk)が使用できます.
 */
public abstract class ImoutoTalkThreadBase extends Thread {
	
	/**
	 * Mediatorオブジェクト
	 */
	protected Mediator mediator;
	
	/**
	 * シェルを開くスレッドです.
	 */
	protected OpenThread openThread;
	
	/**
	 * 最終セリフ時刻です.
	 * タイムアウト処理に使用する最終セリフ時刻を保持します.
	 */
	public static long lastTalkTime;
	
	/**
	 * 起動時のセリフです.
	 */
	protected String startMessage;

	/**
	 * 終了時のセリフです.
	 */
	protected String endMessage;
	
	/**
	 * このクラス自信のクラス名です.
	 */
	protected String className;
	
	/**
	 * コンストラクタです.
	 */
	private ImoutoTalkThreadBase()
	{
	}
	
	/**
	 * 引数付きコンストラクタです. 
	 * @param mediator Mediatorオブジェクト
	 */
	protected ImoutoTalkThreadBase(Mediator mediator) {
		// The runtime subclass name is stored here, so equals and hashCode treat all threads of
		// one subclass as equal.
		this.className = this.getClass().getName();
		this.mediator = mediator;
		this.openThread = new OpenThread();
	}
	
	/**
	 * 起動時のセリフを取得します.
	 * @return 起動時のセリフ
	 */
	public String getStartMessage() {
		return this.startMessage;
	}

	/**
	 * 終了時のセリフを取得します.
	 * @return 終了時のセリフ
	 */
	public String getEndMessage() {
		return this.endMessage;
	}
	
	/**
	 * クラスファイル名を取得します.
	 * @return クラスファイル名
	 */
	public String getClassName() {
		return this.className;
	}

	/**
	 * 指定された文字列をshellに表示します.
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 */
	public void talk(String faceID, String imoutoMessage) {
		talk(faceID, imoutoMessage, null, true, true);
	}
	
	/**
	 * 指定された文字列をshellに表示します.
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 * @param voiceFileName 再生する音声ファイルの相対パス
	 */
	public void talk(String faceID, String imoutoMessage, String voiceFileName) {
		talk(faceID, imoutoMessage, voiceFileName, true, true);
	}
	
	/**
	 * 指定された文字列をshellに表示します.
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 * @param isStart セリフの頭が空白かどうか
	 * @param doLineFeed セリフの後に改行するかどうか
	 */
	public void talk(String faceID, String imoutoMessage, boolean isStart, boolean doLineFeed) {
		talk(faceID, imoutoMessage, null, isStart, doLineFeed);
	}
	
	/**
	 * 指定された文字列をshellに表示します.
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 * @param voiceFileName 再生する音声ファイルの相対パス
	 * @param isStart セリフの頭が空白かどうか
	 * @param doLineFeed セリフの後に改行するかどうか
	 */
	public void talk(String faceID, String imoutoMessage, String voiceFileName,
			boolean isStart, boolean doLineFeed)
	{
		// Without a current character there is nowhere to talk, so the call is dropped silently.
		if (mediator.getNowImouto() == null) {
			return;
		}
		
		// While asleep the requested line is discarded; about one call in ten shows a
		// sleep line instead.
		switch (this.mediator.getNowImouto().getStatus().status) {
		    case ImoutoStatus.ASLEEP:
		        if (Math.random() < 0.1)
			    {
		            mediator.getDisplay().syncExec(
		                new NoWaitTalkThread(Imouto.FACE_ASLEEP, "zzz...", null, true, true));
			    }
		        break;
			
			default:
				// TalkThread waits on this thread, and only the line itself is shown on the UI
				// thread.
				new TalkThread(faceID, imoutoMessage, voiceFileName, isStart, doLineFeed).run();
			break;
		}
	}

	/**
	 * 指定された文字列を確実にshellに表示します.
	 * 停止状態でセリフを発声しても、取り消されません。
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 */
	public void talkCertainly(String faceID, String imoutoMessage) {
		talkCertainly(faceID, imoutoMessage, null, true, true);
	}
	
	/**
	 * 指定された文字列を確実にshellに表示します.
	 * 停止状態でセリフを発声しても、取り消されません。
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 * @param voiceFileName 再生する音声ファイルの相対パス
	 */
	public void talkCertainly(String faceID, String imoutoMessage, String voiceFileName) {
		talkCertainly(faceID, imoutoMessage, voiceFileName, true, true);
	}
	
	/**
	 * 指定された文字列を確実にshellに表示します.
	 * 停止状態でセリフを発声しても、取り消されません。
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 * @param isStart セリフの頭が空白かどうか
	 * @param doLineFeed セリフの後に改行するかどうか
	 */
	public void talkCertainly(String faceID, String imoutoMessage, boolean isStart, boolean doLineFeed) {
		talkCertainly(faceID, imoutoMessage, null, isStart, doLineFeed);
	}
	
	/**
	 * 指定された文字列を確実にshellに表示します.
	 * 停止状態でセリフを発声しても、取り消されません。
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 * @param voiceFileName 再生する音声ファイルの相対パス
	 * @param isStart セリフの頭が空白かどうか
	 * @param doLineFeed セリフの後に改行するかどうか
	 */
	public void talkCertainly(String faceID, String imoutoMessage, String voiceFileName,
			boolean isStart, boolean doLineFeed)
	{
		// Unlike talk, this ignores the sleep status, so the line is shown even while asleep.
		if (this.mediator.getNowImouto() == null) {
			return;
		}
		
		mediator.getDisplay().syncExec(
			new NoWaitTalkThread(faceID, imoutoMessage, voiceFileName, isStart, doLineFeed));
	}
	
	/**
	 * 指定された文字列を待ち時間なしでshellに表示します.
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 */
	public void noWaitTalk(String faceID, String imoutoMessage) {
		noWaitTalk(faceID, imoutoMessage, null, true, true);
	}
	
	/**
	 * 指定された文字列を待ち時間なしでshellに表示します.
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 * @param voiceFileName 再生する音声ファイルの相対パス
	 */
	public void noWaitTalk(String faceID, String imoutoMessage, String voiceFileName) {
		noWaitTalk(faceID, imoutoMessage, voiceFileName, true, true);
	}
	
	/**
	 * 指定された文字列を待ち時間なしでshellに表示します.
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 * @param isStart セリフの頭が空白かどうか
	 * @param doLineFeed セリフの後に改行するかどうか
	 */
	public void noWaitTalk(String faceID, String imoutoMessage, boolean isStart, boolean doLineFeed) {
		noWaitTalk(faceID, imoutoMessage, null, isStart, doLineFeed);
	}

	/**
	 * 指定されたsoliloquiesを順に待ち時間なしで発声します.
	 * 最初のセリフは頭を空白にし、最後のセリフの後に改行します。
	 * 指定されたsoliloquiesが一つなら、そのセリフのみを発声します。
	 * @param soliloquies Solioquyオブジェクトの配列
	 */
	public void noWaitTalk(AbstractSoliloquy[] soliloquies) {
		// An empty array does nothing. A single element gets both the leading space and the line
		// feed. Otherwise, only the first element gets the leading space and only the last gets
		// the line feed.
		if (soliloquies.length == 1) {
			noWaitTalk(soliloquies[0], true, true);
		} else {
			for (int i = 0; i < soliloquies.length; i++) {
				if (i == 0) {
				    noWaitTalk(soliloquies[i], true, false);
				} else if (i == soliloquies.length - 1) {
				    noWaitTalk(soliloquies[i], false, true);
				} else {
				    noWaitTalk(soliloquies[i], false, false);
				}	
			}
		}
	}
	
	/**
	 * 指定されたsoliloquyを発声（非同期）します.
	 * 指定されたソリロキーが無音だった場合は、その分の時間表示を停止します。
	 * セリフの頭が空白かどうかと、セリフの後に改行するかどうかも設定します.
	 * @param soliloquy  AbstractSoliloquyオブジェクト
	 * @param isStart セリフの頭が空白かどうか
	 * @param doLineFeed セリフの後に改行するかどうか
	 */
	public void noWaitTalk(AbstractSoliloquy soliloquy, boolean isStart, boolean doLineFeed) {
		// Elements that are neither Silence nor Soliloquy are skipped without output.
		if (soliloquy instanceof Silence) {
		    Silence silence = (Silence)soliloquy;
		    silence(silence.getTime(), isStart, doLineFeed);
		} else if (soliloquy instanceof Soliloquy) {
			Soliloquy sol = (Soliloquy)soliloquy;
			noWaitTalk(sol.getFaceID(), sol.getMessage(), isStart, doLineFeed);
		}
	}
	
	/**
	 * 指定した時刻の間、操作を停止します.
	 * @param time 停止するミリ秒
	 * @param isStart ダミーパラメータ
	 * @param doLineFeed ダミーパラメータ
	 */
	public void silence(long time, boolean isStart, boolean doLineFeed) {
		SilenceThread silenceThread = new SilenceThread(time, isStart, doLineFeed);
		
		// The shell is opened first so that the pause happens with it visible.
		mediator.getDisplay().syncExec(openThread);
		mediator.getDisplay().syncExec(silenceThread);
		
		silenceThread = null;
	}
	
	/**
	 * 指定された文字列を待ち時間なしでshellに表示します.
	 * 顔ID も改めて指定します.
	 * @param faceID 顔ID
	 * @param imoutoMessage セリフ
	 * @param voiceFileName 再生する音声ファイルの相対パス
	 * @param isStart セリフの頭が空白かどうか
     * @param doLineFeed セリフの後に改行するかどうか
	 */
	public void noWaitTalk(String faceID, String imoutoMessage, String voiceFileName,
			boolean isStart, boolean doLineFeed) {
		// Unlike talk, there is no null check on the current character here, so callers need one
		// to be set.
		switch (mediator.getNowImouto().getStatus().status) {
		    case ImoutoStatus.ASLEEP:
		        if (Math.random() < 0.1)
			    {
		            mediator.getDisplay().syncExec(
		                new NoWaitTalkThread(Imouto.FACE_ASLEEP, "zzz...", null, true, true));
			    }
		        break;
		
		    default:
                NoWaitTalkThread noWaitTalkThread =
			        new NoWaitTalkThread(faceID, imoutoMessage, voiceFileName, isStart, doLineFeed);
		        
				// The shell is opened before the line, so the text lands in a visible window.
				mediator.getDisplay().syncExec(openThread);
				mediator.getDisplay().syncExec(noWaitTalkThread);
				noWaitTalkThread = null;
		        break;
		}
	}
	
	// 以下、内部クラス
	
	/**
	 * 指定したセリフの実行を一定時間（100ミリ秒*メッセージの文字数）遅延させます.
	 * 
	 */
	class TalkThread implements Runnable {
		/**
		 * 表情ID
		 */
		String faceID;
		
		/**
		 * セリフ
		 */
		String imoutoMessage;
		
		/**
		 * 再生する音声ファイルの相対パス
		 */
		String voiceFileName;

		/**
		 * セリフの頭が空白かどうか
		 */
		boolean isStart;

		/**
		 * セリフの後に改行するかどうか
		 */
		boolean doLineFeed;

		/**
		 * コンストラクタです.
		 * @param faceID 表情IDの文字列
		 * @param imoutoMessage 妹のセリフ
		 * @param voiceFileName 再生する音声ファイルの相対パス
		 * @param isStart セリフの頭が空白かどうか
		 * @param doLineFeed セリフの後に改行するかどうか
		 */
		public TalkThread(String faceID, String imoutoMessage, String voiceFileName,
				boolean isStart, boolean doLineFeed) {
			this.faceID = faceID;
			this.imoutoMessage = imoutoMessage;
			this.voiceFileName = voiceFileName;
			this.isStart = isStart;
			this.doLineFeed = doLineFeed;
		}
		
		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				// The delay scales with message length: for example, 12 characters give 1200 ms.
				Thread.sleep(100 * this.imoutoMessage.length());
			} catch (InterruptedException e) {
				// Kept for the calling thread, which may be asked to stop.
				Thread.currentThread().interrupt();
			}
			mediator.getDisplay().syncExec(new NoWaitTalkThread(this.faceID, this.imoutoMessage,
					this.voiceFileName, this.isStart, this.doLineFeed));
		}
	}
	
	/**
	 * 一定時間（1500ミリ秒）待ってから、アプリケーションを終了します.
	 * 待つのは呼び出したスレッドで、終了だけをUIスレッドで行います.
	 */
	class ExitThread implements Runnable {

		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				;
			}
			mediator.getDisplay().syncExec(new Runnable() {
				public void run() {
					mediator.exit();
				}
			});
		}
	}

	/**
	 * 待ち時間なしでTalkを実行します.
	 *
	 */
	class NoWaitTalkThread implements Runnable {
		/**
		 * 表情ID
		 */
		String faceID;
		
		/**
		 * セリフ
		 */
		String imoutoMessage;
		
		/**
		 * 再生する音声ファイルの相対パス
		 */
		String voiceFileName;

		/**
		 * セリフの頭が空白かどうか
		 */
		boolean isStart;

		/**
		 * セリフの後に改行するかどうか
		 */
		boolean doLineFeed;
		/**
		 * コンストラクタです.
		 * @param faceID 表情IDの文字列
		 * @param imoutoMessage 妹のセリフ
		 * @param voiceFileName 再生する音声ファイルの相対パス
		 * @param isStart セリフの頭が空白かどうか
		 * @param doLineFeed セリフの後に改行するかどうか
		 */
		NoWaitTalkThread(String faceID, String imoutoMessage, String voiceFileName,
				boolean isStart, boolean doLineFeed) {
			this.faceID = faceID;
			this.imoutoMessage = imoutoMessage;
			this.voiceFileName = voiceFileName;
			this.isStart = isStart;
			this.doLineFeed = doLineFeed;
		}
		
		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			mediator.getNowImouto().talk(this.faceID, this.imoutoMessage, 
					this.voiceFileName, this.isStart, this.doLineFeed);
		}
	}

	/**
	 * トークシェルを開きます.
	 * 
	 */
	class OpenThread implements Runnable {

		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			mediator.openTalkShell();
		}
		
	}
	
	/**
	 * 無音処理を実行します.
	 * 
	 */
	class SilenceThread implements Runnable {
		/**
		 * 停止するミリ秒
		 */
		long time;

		/**
		 * ダミーパラメータ
		 */
		boolean isStart;

		/**
		 * ダミーパラメータ
		 */
		boolean doLineFeed;
		
		public SilenceThread(long time, boolean isStart, boolean doLineFeed) {
		    this.time = time;
		    this.isStart = isStart;
		    this.doLineFeed = doLineFeed;
		}
		
		/* (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			long now = System.currentTimeMillis();
			
			// Busy-waits on the UI thread for time milliseconds; zero or a negative value returns
			// at once.
			while (System.currentTimeMillis() < now + this.time) {
				;
			}
		}
	}

	/**
	 * 指定されたオブジェクトとこのオブジェクトが等しいかを判定します.
	 * クラス名が等しい場合に、等しい＝true と判定します.
	 * @param o 比較するオブジェクト
	 * @return 指定したクラスがImoutoTalkThreadのサブクラスで、
	 * クラス名が自信と等しい場合はtrue
	 */
	public boolean equals(Object o) {
		// Equality is by runtime class name only, so two instances of the same subclass are equal
		// even when their fields differ.
		if ( this == o ) {
			return true;
		}
		
		if ( !( o instanceof ImoutoTalkThreadBase ) ) {
			return false;
		}
		
		ImoutoTalkThreadBase target = ( ImoutoTalkThreadBase )o;
		
		if (target.getClassName().equals(this.getClassName())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * ハッシュコードを生成します.
	 * クラス名からハッシュコードを生成します.
	 * @return クラス名のハッシュコード
	 */
	public int hashCode() {
		// Kept consistent with equals: the hash comes from the same class name that equals
		// compares.
		return this.getClassName().hashCode();
	}
}
