/*
 * Closes the talk window after 20 seconds with no new line. run checks once per second against the
 * shared static lastTalkTime, which the talk threads update. When the time is up, DisposeThread
 * runs on the UI thread through the display's syncExec and closes the shell. Interrupting the
 * thread ends the loop.
 */
package net.ch2.pc8.imouto.person.thread;

import net.ch2.pc8.imouto.Mediator;

public class DisposeWindowThread extends Thread {

    private Mediator mediator;
    
    protected DisposeThread disposeThread;
    
    public DisposeWindowThread(Mediator mediator) {
        super();
        
        // lastTalkTime starts at 0 if nothing has set it, so without this reset the first check
        // would close the shell at once.
        ImoutoTalkThreadBase.lastTalkTime = System.currentTimeMillis();
        
        this.mediator = mediator;
        // The no-argument constructor leaves millisec at 0, so run spins for about 1 ms before
        // disposing.
        this.disposeThread = new DisposeThread();
    }

    public void run() {
		try {
			while (true) {
				checkWindow();
				Thread.sleep(1000);
			}
		}
		catch ( InterruptedException e ) {
			;
		}
    }
    
    private void checkWindow() {
        
        long now =  System.currentTimeMillis();
        // 最終セリフから20秒経過したらシェルを閉じる
        if (now - ImoutoTalkThreadBase.lastTalkTime > 20000)
        {
            mediator.getDisplay().syncExec(this.disposeThread);
            // Resetting the time here means the next close can come no sooner than another 20
            // seconds, not on every one-second tick.
            ImoutoTalkThreadBase.lastTalkTime = now;
        }
        
    }
    
    /**
     * 指定時間待機した後、トークシェルを閉じます.
     * 
     */
    public class DisposeThread implements Runnable {
        /**
         * 待機する時間を指定します.
         */
        int millisec;
        
        /**
         * コンストラクタです。
         */
        public DisposeThread() {}
        
        /**
         * コンストラクタです。
         * @param millisec 待機する時間
         */
        public DisposeThread(int millisec) {
            this.millisec = millisec;
        }
        
        /**
         * DisposeThreadです。
         * 指定時間ビジーウェイトした後、トークシェルを閉じます。
         */
        public void run() {
            
            long start = System.currentTimeMillis();
            // This busy wait runs on the UI thread, because it is entered through syncExec, so the
            // UI is blocked for millisec.
            while (System.currentTimeMillis() - start <= millisec) {
                ;
            }
            mediator.disposeTalkShell();
        }
    }
    
}
