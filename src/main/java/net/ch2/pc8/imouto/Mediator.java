/*
 * Mediator wires the desktop companion together. The constructor shows a splash window and builds
 * the sister window, the talk window, the older-brother speaker, the popup menu, the tray and a
 * window-watch thread. init() then loads configuration/.config.xml, opens the windows and runs the
 * SWT event loop until the sister window is disposed. Every spoken line passes through talk(),
 * which writes coloured text to the talk window and hands the brother's lines to the current
 * sister. Changes to window positions, the chosen sister or running user threads are stored in
 * properties and written back through notifyToChangeConfig and saveConfig.
 */
package net.ch2.pc8.imouto;

import com.asprise.books.javaui.ch06.BorderLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

import net.ch2.pc8.imouto.person.Imouto;
import net.ch2.pc8.imouto.person.ImoutoStatus;
import net.ch2.pc8.imouto.person.Onichan;
import net.ch2.pc8.imouto.person.Person;
import net.ch2.pc8.imouto.person.thread.DisposeWindowThread;
import net.ch2.pc8.imouto.person.thread.ImoutoTalkThreadBase;
import net.ch2.pc8.imouto.person.thread.ImoutoWritingThread;
import net.ch2.pc8.imouto.ui.PopupMenu;
import net.ch2.pc8.imouto.ui.TaskTray;
import net.ch2.pc8.imouto.ui.shell.ImoutoShell;
import net.ch2.pc8.imouto.ui.shell.TalkShell;
import net.ch2.pc8.imouto.util.Debugger;
import net.ch2.pc8.imouto.util.ImageFactory;
import net.ch2.pc8.imouto.util.MyProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class Mediator {
	/**
	 * トークウィンドウ
	 */
	private TalkShell talkShell;

	/**
	 * いもうと画像のウィンドウ
	 */
	private ImoutoShell imoutoShell;

	/**
	 * タスクトレイ(システムトレイ)
	 */
	private TaskTray taskTray;

	/**
	 * ポップアップメニュー
	 */
	private PopupMenu popupMenu;

	/** おにいちゃんの{@link Display}のインスタンス */
	private Display display = new Display();

	/** おにいちゃんのインスタンス */
	private Onichan onichan;

	/** 現在読み込まれている妹（この妹の言葉のみレスポンスが返ってきます） */
	private Imouto nowImouto;

	/** ロードされている妹のインスタンスを保持します */
	private ArrayList<Imouto> imoutos;

	/**
	 * アプリケーションのプロパティ（永続化されるプロパティ）を管理します。
	 * このプロパティは、configuration/.config.xmlにxmlファイルとして書き込まれ、起動時にも読み込まれます。
	 */
	private MyProperties properties;

	/**
	 * Path of the current sister's directory, set by loadConfig and setImoutoDirectory;
	 * setImoutoFace uses it as the prefix for surface image paths.
	 */
	private String imoutoDirectoryName;

	/**
	 * 起動中のユーザスレッドの集合
	 */
	private HashSet<Thread> threadSet;

	/**
	 * スタートしているスレッドのクラス名の一覧
	 * 
	 * <p>
	 * 設定ファイル保存時に参照されます
	 */
	private String threadNames;

	/** 画面描画監視スレッド */
	private DisposeWindowThread disposeWindowThread;

	/**
	 * スプラッシュウィンドウのシェル
	 */
	private Shell splash;

	/**
	 * スプラッシュウィンドウのラベル
	 */
	private Label loadLabel;

	/**
	 * スプラッシュウィンドウに出力するイメージ
	 */
	private Image img;

	/**
	 * 各クラスを初期化します。
	 * 
	 */
	public Mediator() {
		// The splash opens first so it stays visible while the windows and the configuration load;
		// init disposes it after loadConfig returns.
		this.openSplashWindow();

		this.imoutoShell = new ImoutoShell(this);
		this.createTalkShell();

		this.onichan = new Onichan(this, "おにーちゃん", this.display
				.getSystemColor(SWT.COLOR_BLACK));

		// Starts empty; createImouto is the only method here that adds to it, and getImouto throws
		// until a matching sister has been added.
		this.imoutos = new ArrayList<Imouto>(3);

		this.popupMenu = new PopupMenu(this);
		this.taskTray = new TaskTray(this);
		this.threadSet = new HashSet<Thread>(3);

		// Only constructed here; init starts it after the configuration is loaded.
		this.disposeWindowThread = new DisposeWindowThread(this);
	}

	public void openSplashWindow() {
		// Borderless and kept above other windows so it works as a plain splash image.
		this.splash = new Shell(SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_BACKGROUND);
		// titleなどは特に意味なし
		this.splash.setText("SplashWindow");

		this.splash.setLayout(new GridLayout(1, false));
		// The path is relative to the working directory; the Image is kept in a field because
		// disposeSplashWindow must free it separately.
		this.img = new Image(this.display, "splash.jpg");
		Label label = new Label(this.splash, SWT.NONE);
		label.setImage(this.img);

		this.loadLabel = new Label(this.splash, SWT.NONE);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		this.loadLabel.setLayoutData(gd);
		this.loadLabel.setText("Please wait a moment...");

		// pack() must run before getBounds so the size covers the image and the label, otherwise
		// the centring below would use a wrong size.
		this.splash.pack();

		// 画像が表示されているウィンドウを外側と見なした座標を取得
		// 画像のサイズプラスボーダーのサイズ
		Rectangle shellRect = this.splash.getBounds();
		// 画面の幅と高さ （ツール バーを含みます)
		Rectangle dispRect = this.display.getBounds();
		// shell の表示位置 (幅を基準とするためスプラッシュの横幅だけを使用)
		int x = (dispRect.width - shellRect.width) / 2;
		// shell の表示位置 (高さを基準とするためスプラッシュの縦幅だけを使用)
		int y = (dispRect.height - shellRect.height) / 2;
		// shell の表示位置を設定
		this.splash.setLocation(x, y);

		this.splash.open();
	}

	public void disposeSplashWindow() {
		// SWT images are operating-system resources that are not freed with the shell, so the
		// image is disposed explicitly as well.
		this.img.dispose();
		this.splash.dispose();
	}

	/**
	 * 設定ファイル .config.xml を読み込みます。
	 * <p>
	 * 内部的にはやっていることは以下の通りです。
	 * <ol>
	 * <li>{@link Properties}の読み込み(.config.xml) ⇒値の反映、ファイルが無ければ空の設定ファイルを作成して再読み込み
	 * </ol>
	 */
	private void loadConfig() {
		FileInputStream fis = null;

		try {
			// A missing file goes to the FileNotFoundException branch, which creates an empty
			// configuration and calls loadConfig again.
			fis = new FileInputStream("configuration/.config.xml");

			this.properties = new MyProperties();
			this.properties.loadFromXML(fis);

			// プロパティの項目"imouto.directoryName"を取得（見つからなければgetImoutoDirectories()の返す配列の先頭）
			this.imoutoDirectoryName = this.properties.get(
					"imouto.directoryName", getImoutoDirectories()[0]
							.getPath());
			Debugger.debug(this.imoutoDirectoryName);

			// Uses the popup menu built in the constructor, so loadConfig must not run before the
			// constructor finishes.
			this.popupMenu.selectNowImoutoMenuItem(this.imoutoDirectoryName);

			// Throws IllegalArgumentException unless createImouto has already added a sister for
			// this directory.
			this.nowImouto = getImouto(new File(this.imoutoDirectoryName));

			// 取得した妹の名前の画像をロード
			this.setImoutoDirectory(this.imoutoDirectoryName);

			// 妹のリロードを行うので、プロパティで保存されている座標と実際の位置の関連が崩れている場合があります。
			// この場合、画面上にウィンドウが表示されないでキーボードの操作ができなくなります。そのための処置を行います。
			int defaultX = this.imoutoShell.getShell().getMonitor()
					.getClientArea().width
					- this.imoutoShell.getImage().getImageData().width;
			// Only x is restored from the properties; y always takes defaultY, and
			// notifyToChangeConfig saves only imoutoShell.x.
			int defaultY = this.imoutoShell.getShell().getMonitor()
					.getClientArea().height
					- this.imoutoShell.getImage().getImageData().height;
			// プロパティで指定されているいもうと画像の位置へ移動
			this.imoutoShell.setLocation(this.properties.getInt(
					"imoutoShell.x", defaultX), defaultY);

			// プロパティで指定されているトークウィンドウの位置へ移動
			this.talkShell
					.setLocation(this.properties.getInt("talkShell.x",
							defaultX - this.talkShell.getShell().getSize().x),
							this.properties.getInt("talkShell.y", defaultY));

			// Null when the file has no startingThreads entry; startUserThreads then returns
			// without starting anything.
			this.threadNames = this.properties.getProperty("startingThreads");

			// -- 設定ファイルに記録されたユーザスレッドを起動
			this.startUserThreads();
		} catch (FileNotFoundException fnfe) {
			// Recovery path: write a minimal, empty properties XML document and retry. If the file
			// already exists, only the stack trace is printed.
			try {
				File xmlFile = new File("configuration/.config.xml");
				if (xmlFile.createNewFile()) {
					FileOutputStream fos = new FileOutputStream(xmlFile);
					OutputStreamWriter osw = new OutputStreamWriter(fos,
							"UTF-8");
					osw
							.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n</properties>\n");
					osw.flush();
					osw.close();
					// The recursive call now finds the file and takes the normal loading path.
					loadConfig();
				} else {
					fnfe.printStackTrace();
				}
			} catch (IOException ioe) {
				// An IOException here usually means the configuration directory is missing; mkdir
				// creates that one level only.
				File baseDir = new File("configuration/");
				if (baseDir.mkdir()) {
					// This call fails again with FileNotFoundException, which now creates the file
					// and loads a third time.
					loadConfig();
				} else {
					ioe.printStackTrace();
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * メインウィンドウを開き、イベントループを開始します。
	 */
	public void init() {
		// Must run before the windows open so their saved positions and the chosen sister are
		// already applied.
		this.loadConfig();

		this.disposeWindowThread.start();
		this.disposeSplashWindow();
		this.imoutoShell.open();
		this.talkShell.open();

		// 起動時に出力させる
		this.nowImouto.greet();

		// Standard SWT loop; it ends when the sister window is disposed, for example by exit().
		while (!this.imoutoShell.isDisposed()) {
			if (!this.display.readAndDispatch()) {
				this.display.sleep();
			}
		}
	}

	/** おにいちゃんの表示に使用する{@link Display}のインスタンスへのアクセスを提供します。 */
	public Display getDisplay() {
		return this.display;
	}

	/**
	 * おにいちゃんのインスタンスを返します。
	 * 
	 * @return おにいちゃんのインスタンス
	 */
	public Onichan getOnichan() {
		return this.onichan;
	}

	/**
	 * このMediatorの管理する{@link Imouto}のインスタンスのうちひとつである、
	 * 現在設定されている{@link Imouto}の{@link ImoutoWritingThread}へのアクセスを提供します。
	 */
	public ImoutoWritingThread getImoutoWritingThread() {
		return this.nowImouto.getImoutoWritingThread();
	}

	/** 現在ロードされている妹を返します */
	public Imouto getNowImouto() {
		return this.nowImouto;
	}

	/**
	 * ロードされている妹の集合を返します。
	 */
	public ArrayList getImoutos() {
		return this.imoutos;
	}

	/**
	 * 現在ロードされている妹のディレクトリの名前を取得します。
	 */
	public String getImoutoDirectoryName() {
		return this.imoutoDirectoryName;
	}

	/**
	 * トークウィンドウを生成します。
	 */
	private void createTalkShell() {
		// 作成
		this.talkShell = new TalkShell(this);
		this.talkShell.setLayout(new BorderLayout());
		this.talkShell.setText("talk to my little sister");
		this.talkShell.setImage(new Image(null, "icon.gif"));
	}

	/**
	 * トークウィンドウを開きます。
	 */
	public void openTalkShell() {
		// Stamps the shared static lastTalkTime with the current time, as talk and
		// disposedTalkShell also do.
		ImoutoTalkThreadBase.lastTalkTime = System.currentTimeMillis();

		// A closed talk window is rebuilt, then placed at the saved position, or at 0,0 when none
		// was saved.
		if (this.talkShell.isDisposed()) {
			this.createTalkShell();
			// 情報を設定
			this.talkShell.setLocation(this.properties.getInt("talkShell.x", 0),
					this.properties.getInt("talkShell.y", 0));
		}

		this.setOnTopAndOpen();
	}

	/**
	 * 各{@link Shell}をアクティブにしてから、トークウィンドウを開きます。
	 */
	public void setOnTopAndOpen() {
		// Both shells are forced active first so the talk window ends up in front when it opens.
		this.getShellOfImoutoShell().forceActive();
		this.getShellOfTalkShell().forceActive();
		this.talkShell.open();
	}

	/**
	 * トークウィンドウを閉じます。
	 */
	public void disposeTalkShell() {
		this.talkShell.dispose();
	}

	/**
	 * 閉じたトークウィンドウの後処理を行います
	 */
	public void disposedTalkShell() {
		ImoutoTalkThreadBase.lastTalkTime = System.currentTimeMillis();
	}

	/**
	 * ポップアップメニューを表示します。
	 */
	public void displayPopupMenu() {
		this.popupMenu.setVisible(true);
	}

	/**
	 * しゃべらせます。
	 * 
	 * @param person
	 *            しゃべるのが妹orおにい
	 * @param message
	 *            メッセージ
	 */
	public void talk(Person person, String message) {
		this.talk(person, message, null, true, true);
	}

	/**
	 * しゃべらせます
	 * 
	 * @param person
	 *            発言者
	 * @param message
	 *            内容
	 * @param voiceFileName
	 *            プレイするVOICEファイル
	 */
	public void talk(Person person, String message, String voiceFileName) {
		this.talk(person, message, voiceFileName, true, true);
	}

	/**
	 * Same as the full overload with no voice file.
	 */
	public void talk(Person person, String message, boolean isStart,
			boolean doLineFeed) {
		this.talk(person, message, null, isStart, doLineFeed);
	}

	/**
	 * Unlike the other overloads, this one passes isStart as false.
	 */
	public void talk(Person person, String message, String voiceFileName,
			boolean doLineFeed) {
		this.talk(person, message, voiceFileName, false, doLineFeed);
	}

	public void talk(Person person, String message, String voiceFileName,
			boolean isStart, boolean doLineFeed) {
		Debugger.debug(person + ":" + message);

		ImoutoTalkThreadBase.lastTalkTime = System.currentTimeMillis();

		// Any speech reopens the talk window, so a line is never written to a closed window.
		if (!this.isTalkShellOpen()) {
			this.openTalkShell();
		}
		// With doLineFeed false the text is appended without a newline, so the next call continues
		// the same line.
		this.talkShell.appendTextArea(person.getColor(), (doLineFeed ? message
				+ "\n" : message));

		// Reference comparison: only the Onichan instance made in the constructor counts as the
		// brother. Its lines clear the input box and go, trimmed, to the current sister's kiduku.
		if (person == this.onichan) {
			this.talkShell.clearInputText();
			this.nowImouto.kiduku(message.trim());
		}
	}

	/**
	 * 妹のファイルが存在するディレクトリのリストを返します。
	 */
	public File[] getImoutoDirectories() {
		// Keeps only subdirectories of imouto/, in the order listFiles returns them; element 0
		// serves as the default sister elsewhere.
		File[] listFiles = new File("imouto/").listFiles();
		ArrayList<File> resultFiles = new ArrayList<File>();

		for (int i = 0; i < listFiles.length; i++) {
			if (listFiles[i].isDirectory()) {
				resultFiles.add(listFiles[i]);
			}
		}

		return resultFiles.toArray(new File[0]);
	}

	/**
	 * 現在の状態をプロパティに格納し、設定ファイル.config.xmlに書き込みます。
	 * 
	 * @see Mediator#saveConfig()
	 */
	public void notifyToChangeConfig() {
		// Only shells that still exist are recorded; otherwise the last saved values stay in the
		// properties.
		if (!this.talkShell.isDisposed()) {
			this.properties.putInt("talkShell.x", this.talkShell.getLocation().x);
			this.properties.putInt("talkShell.y", this.talkShell.getLocation().y);
		}

		if (!this.imoutoShell.isDisposed()) {
			this.properties.putInt("imoutoShell.x", this.imoutoShell.getShell()
					.getLocation().x);
		}

		// A null threadNames means no thread list was loaded and none has been started since;
		// startThreadWithoutStartMessage sets it to an empty string so this branch runs.
		if (this.threadNames != null) {
			StringBuffer buf = new StringBuffer();
			for (Thread thread : this.threadSet) {
				// Each name is a thread class name followed by a comma, e.g. "A,B,".
				// StringTokenizer in startUserThreads skips the empty token after the last comma.
				// HashSet order is not fixed.
				buf.append(thread.getName() + ",");
			}
			this.threadNames = buf.toString();
			this.properties.put("startingThreads", this.threadNames);
		}

		this.saveConfig();
	}

	/**
	 * 設定保存を開始します。
	 * 
	 * @see Mediator#notifyToChangeConfig
	 */
	public void saveConfig() {
		Debugger.debug("設定ファイルに書き込みます。");

		try {
			// Opening the stream truncates the file, so the whole property set is rewritten each
			// time.
			FileOutputStream fos = new FileOutputStream(
					"configuration/.config.xml");

			Debugger.debug(this.properties);

			this.properties.storeToXML(fos, "Configration Infomation", "UTF-8");

			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 妹のデフォルトフェイスをセットします。
	 * <p>
	 * 具体的には現在の状態を取得して、default値に当てはまる状態ならばその状態の画像を、
	 * それ以外の状態ならdefaultの画像を表示します。
	 */
	public void setImoutoDefaultFace() {
		// Only ASLEEP has its own default face. Every other status uses FACE_SU.
		switch (this.getNowImouto().getStatus().status) {
		case ImoutoStatus.ASLEEP:
			this.setImoutoFace(Imouto.FACE_ASLEEP);
			break;

		default:
			this.setImoutoFace(Imouto.FACE_SU);
		}
	}

	/**
	 * 妹の顔(画像)をセットします。
	 * 
	 * @param faceID
	 *            妹のfaceID
	 */
	public void setImoutoFace(String faceID) {
		// ImageFactory returns either a single ImageData or an Object array holding a base path,
		// an overlay path and the overlay's x and y.
		Object data = ImageFactory.getImageData(this.imoutoDirectoryName
				+ "/surface/surface" + faceID + ".png");
		Debugger.debug(data);
		if (data instanceof ImageData) {
			this.imoutoShell.setImage((ImageData) data);
		} else {
			// 元画像、重ねる画像、重ねる位置のx, y
			Object[] results = (Object[]) data;
			// Composite faces are drawn by the four-argument setImage, which places the second
			// image over the first at the given offset.
			this.imoutoShell.setImage((ImageData) ImageFactory.getImageData((String) results[0]),
					(ImageData) ImageFactory.getImageData((String) results[1]),
					(Integer) results[2], (Integer) results[3]);
		}
	}

	/**
	 * 新しい妹を作成し、imoutosに格納します
	 * 
	 * @param imoutoDirectory
	 *            作成される妹の識別名となるディレクトリ名
	 * 
	 * @return 作成された妹
	 */
	public Imouto createImouto(File imoutoDirectory) {
		// Every sister speaks in red. The list is not checked for duplicates, and both getImouto
		// lookups return the first match.
		Imouto imouto = new Imouto(this, imoutoDirectory, this.display
				.getSystemColor(SWT.COLOR_RED));
		this.imoutos.add(imouto);
		return imouto;
	}

	/**
	 * 引数の指定するディレクトリの妹を返します
	 */
	public Imouto getImouto(File imoutoDirectory) {
		for (Imouto imouto : this.imoutos) {
			// File.equals compares path strings, so a relative and an absolute path to the same
			// directory do not match.
			if (imouto.getImoutoDirectory().equals(imoutoDirectory)) {
				return imouto;
			}
		}
		throw new IllegalArgumentException(imoutoDirectory.getPath());
	}

	/**
	 * 妹の名前から妹をとってきます
	 * 
	 * @param imoutoName
	 * @return 取り出した妹
	 */
	public Imouto getImouto(String imoutoName) {
		for (Imouto imouto : this.imoutos) {
			if (imouto.getName().equals(imoutoName)) {
				return imouto;
			}
		}
		throw new IllegalArgumentException(imoutoName);
	}

	/**
	 * 妹サマウィンドウを表示する座標を再設定します。
	 * 
	 * @param width
	 *            妹の表示領域の幅
	 * @param height
	 *            妹の表示領域の高さ
	 */
	private void changeImoutoShellLocation(int width, int height) {
		// Puts the window's bottom-right corner at the bottom-right of the display's client area,
		// e.g. a 1920x1040 area and a 200x300 image give 1720,740.
		this.imoutoShell.setLocation(this.display.getClientArea().width - width,
				this.display.getClientArea().height - height);
	}

	/**
	 * 妹の描画を行うシェルの参照を返します
	 */
	public Shell getShellOfImoutoShell() {
		return this.imoutoShell.getShell();
	}

	/**
	 * トークウィンドウのシェルを取得します。
	 */
	public Shell getShellOfTalkShell() {
		return this.talkShell.getShell();
	}

	/**
	 * アプリケーションを終了させます。
	 * <p>
	 * スレッドやウィンドウを解放した後にアプリケーションは終了します。
	 */
	public void exit() {
		// Threads stop first, then the tray and shells; the display goes last because the widgets
		// belong to it. Disposing the sister window also ends the loop in init.
		this.stopThreads();
		this.taskTray.dispose();
		this.talkShell.dispose();
		this.imoutoShell.dispose();
		this.display.dispose();
	}

	public void changeDesktopSize() {

	}

	/**
	 * 妹の表示ウィンドウが破棄されているかどうかを返します。
	 * 
	 * @see Shell#isDisposed()
	 */
	public boolean isImoutoShellDisposed() {
		return this.imoutoShell.isDisposed();
	}

	/**
	 * トークウィンドウの入力欄の入力停止および再開を指定します。
	 * <p>
	 * この入力停止および再開は、タイマースレッドの処理などに割り込ませる形を想定しているので
	 * 無制御に入力停止した場合ユーザビリティに悪影響を及ぼします。また、このメソッドは、
	 * {@link TalkShell#setInputText(boolean)}の項目も一読してください。
	 * </p>
	 * 
	 * @param b
	 *            入力停止ならfalse
	 * @see TalkShell#setInputText(boolean)
	 */
	public void setInputTextOfTalkShell(boolean b) {
		this.talkShell.setInputText(b);
	}

	/**
	 * トークウィンドウが開いているかどうか
	 */
	public boolean isTalkShellOpen() {
		return this.talkShell.isOpen();
	}

	/**
	 * 妹の設定を変更すると同時に、妹の画像をロードし直す。
	 * 
	 * @see Mediator#changeImouto(String)
	 */
	public void setImoutoDirectory(String imoutoDirectoryName) {
		// A null name falls back to the first sister directory, as in loadConfig.
		if (imoutoDirectoryName == null) {
			this.imoutoDirectoryName = this.getImoutoDirectories()[0].getPath();
		} else {
			this.imoutoDirectoryName = imoutoDirectoryName;
		}

		// -- 取得した妹の名前のサーフェスをロード
		ImageFactory.loadAllPngFiles(this.imoutoDirectoryName);

		// 画像を初期画像にします
		this.setImoutoDefaultFace();
	}

	/**
	 * 妹の変更を行います。
	 * 
	 * <ul>
	 * <li>nowImoutoの変更</li>
	 * <li>resourcesのロード(setImoutoDirectory)</li>
	 * <li>ウィンドウ位置の再設定</li>
	 * <li>Configurationの永続化</li>
	 * <li>ユーザスレッドの再起動</li>
	 * </ul>
	 * 
	 * @param imoutoDirectoryName
	 *            適応する妹の名前（フォルダ名）
	 */
	public void changeImouto(String imoutoDirectoryName) {
		// The old threads are interrupted but stay in threadSet, so notifyToChangeConfig below
		// still saves their names. startUserThreads then rebuilds from that list after clearing
		// the set.
		this.stopUserThreads();
		this.nowImouto = this.getImouto(new File(imoutoDirectoryName));
		this.setImoutoDirectory(imoutoDirectoryName);

		// Stored before notifyToChangeConfig so the new choice is written to the file.
		this.properties.put("imouto.directoryName", imoutoDirectoryName);
		// The window is moved using the new sister's image size, since it can differ from the
		// previous one.
		this.changeImoutoShellLocation(this.imoutoShell.getImage().getBounds().width,
				this.imoutoShell.getImage().getBounds().height);

		this.notifyToChangeConfig();
		this.startUserThreads();

		this.nowImouto.greet();
	}

	/**
	 * 設定ファイルから取得したユーザスレッドをスタートします。
	 * 
	 * <p>
	 * threadNames
	 * には設定ファイルから取得した値が格納されているはずなので、それに応じてカンマ区切りで各種クラス名を参照し、インスタンスを作成し、ポップアップメニューの項目を選択します
	 * </p>
	 * 
	 * @see Mediator#init
	 */
	public void startUserThreads() {
		// Cleared first so the set only holds threads started from the current list.
		this.threadSet.clear();

		if (this.threadNames == null) {
			// 何もないっす☆
			return;
		}

		StringTokenizer tokenizer = new StringTokenizer(this.threadNames, ",");

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			try {
				// Each token must be a fully qualified class name with a public constructor taking
				// a Mediator. Unknown names are skipped silently; other failures only print a
				// stack trace.
				Class clazz = Class.forName(token);

				try {
					Constructor constructor = clazz
							.getConstructor(Mediator.class);
					ImoutoTalkThreadBase threadBase = ((ImoutoTalkThreadBase) constructor
							.newInstance(this));

					// The new instance is handed to the popup menu here; this method does not call
					// startThread itself.
					this.popupMenu.selectThreadItem(threadBase);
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
			} catch (ClassNotFoundException e) {

			}
		}
	}

	/**
	 * 開始メッセージを出力してからスレッドを始動させます。
	 * 
	 * @param threadBase
	 *            開始するスレッド。
	 */
	public void startThread(ImoutoTalkThreadBase threadBase) {
		// The start message is spoken only when the sister's status allows a response; the thread
		// starts either way.
		if (this.getNowImouto().getStatus().canResponse()) {
			this.nowImouto.talk(Imouto.FACE_HOHOEMI, threadBase.getStartMessage());
		}

		this.startThreadWithoutStartMessage(threadBase);
	}

	/**
	 * スレッドをスタートさせます。
	 * 
	 * 開始されるスレッドの開始メッセージは出力されません。
	 * 
	 * @param threadBase
	 */
	public void startThreadWithoutStartMessage(ImoutoTalkThreadBase threadBase) {
		Thread th = new Thread(threadBase);
		// The thread is named after the class name, which stopThread matches on and
		// notifyToChangeConfig saves.
		th.setName(threadBase.getClassName());

		this.threadSet.add(th);
		th.start();

		// An empty non-null value makes notifyToChangeConfig rebuild the list from threadSet.
		this.threadNames = "";
		this.notifyToChangeConfig();
	}

	/**
	 * 指定されたスレッドを終了メッセージを出力して終了させ、threadSetから取り除きます。
	 * 
	 * @param threadBase
	 *            終了させるスレッド
	 */
	public void stopThread(ImoutoTalkThreadBase threadBase) {
		// Copied to an array so the set can be changed inside the loop; only the first thread with
		// a matching name is stopped.
		Thread[] threads = this.threadSet.toArray(new Thread[0]);

		for (int i = 0; i < threads.length; i++) {
			if (threadBase.getClassName().equals(threads[i].getName())) {

				if (this.getNowImouto().getStatus().canResponse()) {
					this.nowImouto.talk(Imouto.FACE_OCHIKOMI, threadBase.getEndMessage());
				}

				threads[i].interrupt();

				this.threadSet.remove(threads[i]);

				this.notifyToChangeConfig();

				break;
			}
		}
	}

	public void stopUserThreads() {
		// Interrupts only; the threads stay in threadSet, which callers such as changeImouto rely
		// on.
		Thread[] threads = this.threadSet.toArray(new Thread[0]);
		for (int i = 0; i < threads.length; i++) {
			threads[i].interrupt();
		}
	}

	/**
	 * スレッドを終了させます。
	 * <p>
	 * ユーザスレッド、各妹のライフサイクルスレッド、画面描画監視スレッドを終了させます。
	 */
	public void stopThreads() {
		this.stopUserThreads();
		for (Imouto imouto : this.imoutos) {
			imouto.stopImoutoLifeCycleThread();
		}
		// Part of shutdown from exit; nothing in this class assigns a new set afterwards.
		this.threadSet = null;
		this.disposeWindowThread.interrupt();
	}
}
