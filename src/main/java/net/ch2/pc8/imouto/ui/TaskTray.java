/*
 * Puts an icon in the system tray that forwards two user gestures to the Mediator. A context-menu
 * request shows the popup menu, and a default selection, such as a double-click, brings the
 * character's shell to the front and opens the talk shell.
 */
package net.ch2.pc8.imouto.ui;

import net.ch2.pc8.imouto.Mediator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class TaskTray {
	private Tray tray;
	private TrayItem trayItem;

	public TaskTray(final Mediator mediator) {
		tray = mediator.getDisplay().getSystemTray();
		trayItem = new TrayItem(tray, SWT.NONE);
		trayItem.setToolTipText("偽いもうとデスクトップ");
		trayItem.setImage(new Image(mediator.getDisplay(), "icon.ico"));

		trayItem.addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				mediator.displayPopupMenu();
			}
		});
		trayItem.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetDefaultSelected(SelectionEvent se) {
				// いもうとのシェルをアクティブにしてから会話シェルを開く
				mediator.getShellOfImoutoShell().forceActive();
				mediator.openTalkShell();
			}
		});
	}

	/**
	 * The image is taken before the item is disposed so it can still be freed afterwards, since
	 * SWT images are not released with their widget.
	 */
	public void dispose() {
		Image image = trayItem.getImage();
		trayItem.dispose();
		image.dispose();
		tray.dispose();
	}
}
