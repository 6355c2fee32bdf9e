/*
 * Runs a talk thread that says a fixed line with one face every ten seconds until it is
 * interrupted, then logs that it is ending; the marker interface keeps it out of the plugin menu.
 */
package net.ch2.pc8.imouto.plugin.user;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.interfaces.NotPluginMarker;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.util.Debugger;

/**
 * さんぷるスレッド<br>
 * NotPluginMarker を実装しているので、プラグインメニューには載らない。
 */
public class ImoutoSampleTalkThread extends ImoutoTalkThreadBase implements NotPluginMarker {
	public ImoutoSampleTalkThread(Mediator mediator){
		super(mediator);
		setName("さんぷる");
		startMessage = "さんぷるかいし";
		endMessage = "さんぷるしゅうりょう";
	}
	public void run() {
		Debugger.debug("スレッド" + getName() + "開始...");
		try {
			while (true) {
				talkCertainly(Imouto.FACE_ME_TOZI,"さんぷるー");
				// Being interrupted during this sleep is the only way out of the loop.
				Thread.sleep(10000);
			}		
		} catch (InterruptedException e) {
			Debugger.debug("スレッド" + getName() + "が終了します...");
		}
	}
}
