/*
 * Announces the hour once at the start of each hour while the thread runs. The run loop reads the
 * clock every second. talkHour remembers the last hour handled, so the many polls within minute
 * zero produce one message. Hours fall into four message forms, and afternoon hours are given on a
 * 12-hour count. An interrupt ends the loop.
 */
package net.ch2.pc8.imouto.plugin.user;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

public class ImoutoOClockTalkThread extends ImoutoTalkThreadBase {

    /**
     * The last hour handled, or -1 when none has been. With -1, minute zero of the hour in which
     * the thread starts still triggers a message.
     */
    private int talkHour;

    public ImoutoOClockTalkThread(Mediator parentMediator) {
        super(parentMediator);
        this.setName("O'Clock通知");
        startMessage = "おにーちゃんに時間、教えてあげる！";
        endMessage = "O'Clock通知をやめるよ...";
    }

    @Override
    public void run() {
        Debugger.debug("スレッド" + this.getName() + "開始...");

        // Reset on each run, so a restarted thread can announce its current hour again.
        talkHour = -1;

        try {
            while (true) {
                Calendar nowCalendar = GregorianCalendar.getInstance();
                int h = nowCalendar.get(Calendar.HOUR_OF_DAY);
                int m = nowCalendar.get(Calendar.MINUTE);
                // From 14:00:00 to 14:00:59 the loop polls about sixty times. The first poll sets
                // talkHour to 14, and the rest fail the second test.
                if (m == 0 && talkHour != h) {
                    talkHour = h;
                    // Hour 0 matches no case: talkHour is still set, but nothing is said at
                    // midnight.
                    switch (h) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        this.noWaitTalk(Imouto.FACE_HOHOEMI, h + "時だよ。眠くないの？おにーちゃん。");
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        this.noWaitTalk(Imouto.FACE_HOHOEMI, h + "時になったよ、おにーちゃん。");
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        // Converts to a 12-hour count, so 15 is spoken as 3.
                        this.noWaitTalk(Imouto.FACE_HOHOEMI, (h - 12) + "時だよ、おにーちゃん。");
                        break;
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        this.noWaitTalk(Imouto.FACE_HOHOEMI, "おにーちゃん" + (h - 12) + "時だよー。");
                        break;
                    }
                }
                // An interrupt during this sleep throws InterruptedException, which is the only
                // way out of the loop.
                Thread.sleep(1000);
            }
        } catch (InterruptedException ie) {
            Debugger.debug("スレッド" + this.getName() + "が終了します...");
        }
    }
}
