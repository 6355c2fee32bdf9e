/*
 * Builds the right-click popup menu and turns its selections into Mediator calls. The constructor
 * scans the plugin directory and creates one instance of each eligible talk-thread class. It keeps
 * those instances in map, so checking or unchecking a plugin item starts or stops that same
 * instance. Classes that have a matching Config class also get an entry in the settings submenu.
 * The constructor then adds one radio item per character directory and an exit item, and
 * widgetSelected acts according to which submenu the clicked item belongs to.
 */
package net.ch2.pc8.imouto.ui;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.ch2.pc8.imouto.Mediator;
import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.interfaces.NotPluginMarker;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.plugin.PluginConfig;
import net.ch2.pc8.imouto.util.Debugger;
import net.ch2.pc8.imouto.util.MyUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class PopupMenu implements SelectionListener {
	private Mediator mediator;
	private Menu menu;
	
	private MenuItem changeSizeItem;
	
	private MenuItem imoutoItem;
	private Menu imoutoMenu;
	private MenuItem[] imoutoMenuItems;
	
	private MenuItem pluginItem;
	private Menu pluginMenu;
	private MenuItem[] pluginMenuItems;

	private MenuItem pluginConfigItem;
	private Menu pluginConfigMenu;
	
	private MenuItem exitItem;
	
	/**
	 * プラグインメニューの項目とプラグインスレッドの対応
	 */
	private HashMap<MenuItem, ImoutoTalkThreadBase> map;
	
	/**
	 * プラグイン設定メニューの項目とプラグインクラスの対応
	 */
	private HashMap<MenuItem, Class> pluginConfigMap;

	public PopupMenu(Mediator mediator) {
		this.mediator = mediator;
		menu = new Menu(mediator.getShellOfImoutoShell(), SWT.POP_UP);

		pluginItem = new MenuItem(menu, SWT.CASCADE);
		pluginMenu = new Menu(pluginItem);
		pluginItem.setMenu(pluginMenu);
		pluginItem.setText("プラグイン");
		pluginItem.setImage(new Image(null, "icon.gif"));

		pluginConfigItem = new MenuItem(menu, SWT.CASCADE);
		
		pluginConfigMenu = new Menu(pluginConfigItem);
		pluginConfigItem.setMenu(pluginConfigMenu);
		pluginConfigItem.setText("プラグイン設定");
		pluginConfigItem.setImage(new Image(null, "icon.gif"));

		Class[] threadClasses = MyUtil.listPluginClasses(new File("plugin/"));
		ArrayList<String> threadNameList = new ArrayList<String>();
		ArrayList<ImoutoTalkThreadBase> threadList = new ArrayList<ImoutoTalkThreadBase>();
		ArrayList<MenuItem> pluginConfigMenuItemList = new ArrayList<MenuItem>(); 
		pluginConfigMap = new HashMap<MenuItem, Class>();
		for (int i = 0; i < threadClasses.length; i++) {
			// The equality test accepts only classes whose direct superclass is
			// ImoutoTalkThreadBase, so a subclass of another plugin class is skipped.
			if (threadClasses[i].getSuperclass() == ImoutoTalkThreadBase.class) {
				
				//NotPluginMarker判定
				Class[] interfaces = threadClasses[i].getInterfaces();
				// getInterfaces lists only the interfaces this class declares itself, so the
				// marker must be on the plugin class directly to be seen here.
				boolean marker = false;
				for (Class anInterface : interfaces) {
					if (anInterface == NotPluginMarker.class) {
						marker = true;
						break;
					}
				}
				if (marker) {
					continue;
				}
				
				ImoutoTalkThreadBase thread = null;
				try {
					// Each plugin needs a public constructor taking a Mediator; if there is none
					// or it throws, thread stays null and the class is left out of both menus.
					Constructor c = threadClasses[i].getConstructor(Mediator.class);
					thread = (ImoutoTalkThreadBase)c.newInstance(mediator);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				if (thread == null) {
					continue;
				}
				
				// Both lists grow together, so index i in each refers to the same plugin when the
				// check items are built below.
				threadNameList.add(thread.getName());
				threadList.add(thread);
				
				try {
					// The settings class is found by appending Config to the fully qualified name,
					// so a.b.FooThread needs a.b.FooThreadConfig; only its existence is checked
					// here, and it is loaded again when chosen.
					Class.forName(threadClasses[i].getName() + "Config");
					MenuItem pluginConfigMenuItem = new MenuItem(pluginConfigMenu, SWT.PUSH);
					pluginConfigMenuItem.setText(thread.getName());
					pluginConfigMenuItem.addSelectionListener(this);
					
					pluginConfigMenuItemList.add(pluginConfigMenuItem);

					pluginConfigMap.put(pluginConfigMenuItem, threadClasses[i]);
				} catch (ClassNotFoundException e1) {
					// 設定クラスのないプラグインは設定メニューに載せない
				}
			}
		}
		String[] threadNames = threadNameList.toArray(new String[0]);
		ImoutoTalkThreadBase[] threads = threadList.toArray(new ImoutoTalkThreadBase[0]);

		// Check items show which plugins are running, and map links each item to the instance
		// created above so widgetSelected can start or stop it.
		pluginMenuItems = new MenuItem[threadNames.length];
		map = new HashMap<MenuItem, ImoutoTalkThreadBase>();
		for (int i = 0; i < pluginMenuItems.length; i++) {
			pluginMenuItems[i] = new MenuItem(pluginMenu, SWT.CHECK);
			pluginMenuItems[i].setText(threadNames[i]);
			pluginMenuItems[i].addSelectionListener(this);
			map.put(pluginMenuItems[i], threads[i]);
		}

		imoutoItem = new MenuItem(menu, SWT.CASCADE);
		imoutoMenu = new Menu(imoutoItem);
		imoutoItem.setMenu(imoutoMenu);
		imoutoItem.setText("いもうと");
		imoutoItem.setImage(new Image(null, "icon.gif"));

		File[] imoutoDirectories = mediator.getImoutoDirectories();
		imoutoMenuItems = new MenuItem[imoutoDirectories.length];
		for (int i = 0; i < imoutoDirectories.length; i++) {
			// A character is created here only to read its name for the radio label;
			// widgetSelected later looks the character up by this label text.
			Imouto imouto = mediator.createImouto(imoutoDirectories[i]);
			imoutoMenuItems[i] = new MenuItem(imoutoMenu, SWT.RADIO);
			imoutoMenuItems[i].setText(imouto.getName());
			imoutoMenuItems[i].addSelectionListener(this);
		}
		
		exitItem = new MenuItem(menu, SWT.PUSH);
		exitItem.setText("おしまい");
		exitItem.setImage(new Image(null, "icon.gif"));
		exitItem.addSelectionListener(this);
	}
	
	/**
	 * Compares labels with the name of the character loaded from the given directory and sets
	 * every radio item that matches.
	 */
	public void selectNowImoutoMenuItem(String imoutoDirectoryName) {
		Imouto imouto = mediator.getImouto(new File(imoutoDirectoryName));
		for (int i = 0; i < imoutoMenuItems.length; i++) {
			if (imoutoMenuItems[i].getText().equals(imouto.getName())) {
				imoutoMenuItems[i].setSelection(true);
			}
		}
	}
	
	public void setVisible(boolean isVisible) {
		menu.setVisible(isVisible);
	}

	/**
	 * スレッドに対応するメニュー項目を選択し、開始メッセージなしでスレッドを開始する。
	 * @param thread
	 */
	public void selectThreadItem(ImoutoTalkThreadBase thread) {
		// Only the first item found holding this thread is checked and started.
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			MenuItem item = (MenuItem)iter.next();
			if (map.get(item).equals(thread)) {
				item.setSelection(true);
				mediator.startThreadWithoutStartMessage(thread);
				break;
			}
		}
	}

	/**
	 * SWT sends this event to a radio item both when it is deselected and when it is selected, so
	 * the character branch acts only when getSelection is true.
	 */
	public void widgetSelected(SelectionEvent se) {
		Debugger.debug(se);
		MenuItem selectedItem = (MenuItem)se.getSource();

		if (selectedItem == changeSizeItem) {
			mediator.changeDesktopSize();
		} else if (selectedItem == exitItem) {
			mediator.exit();
		} else if (selectedItem.getParent() == imoutoMenu
				&& selectedItem.getSelection()) {
			Imouto imouto = mediator.getImouto(selectedItem.getText());
			mediator.changeImouto(imouto.getImoutoDirectory().toString());
		} else if (selectedItem.getParent() == pluginMenu) {
			ImoutoTalkThreadBase thread = map.get(selectedItem);
			// A check item has already toggled when the event arrives, so getSelection is the new
			// state: true starts the thread and false stops it.
			if (selectedItem.getSelection()) {
				mediator.startThread(thread); 
			} else {
				mediator.stopThread(thread); 
			}
			//configMenuから項目を選択した場合
		} else if (selectedItem.getParent() == pluginConfigMenu) {
			Class threadClass = pluginConfigMap.get(selectedItem);
			Class threadConfigClass;
			try {
				threadConfigClass = Class.forName(threadClass.getName() + "Config");

				// Each choice of a settings item builds a new plugin instance, separate from the
				// one in map, and hands it to the Config class's (Mediator, plugin class)
				// constructor before open is called.
				Constructor c = threadClass.getConstructor(Mediator.class);
				ImoutoTalkThreadBase thread = (ImoutoTalkThreadBase)c.newInstance(mediator);
				
				Constructor configConstructor = threadConfigClass.getConstructor(Mediator.class, threadClass);
				PluginConfig pluginConfig = (PluginConfig)configConstructor.newInstance(mediator, thread);
				
				pluginConfig.open();
				
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every action is handled in widgetSelected, so default selection does nothing.
	 */
	public void widgetDefaultSelected(SelectionEvent se) {
	}
}
