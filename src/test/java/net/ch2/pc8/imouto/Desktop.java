/*
 * Test harness for the desktop program. prepare rebuilds the working folder from the repository
 * copies, and start runs new Mediator().init() as a task on one shared daemon thread, which
 * becomes the SWT UI thread. Tests then act through ui and run, which hand work to that thread
 * with syncExec, and they poll with waitFor until the log, shells or menus reach the expected
 * state. The loop Future finishing is what close and waitForExit treat as the end of the program.
 */
package net.ch2.pc8.imouto;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Test helper: lays out the working folder (target/run) from the repository, starts the program as
 * ImoutoDesktop does (new Mediator().init()) on one UI thread, and drives its widgets.
 */
public class Desktop {
	static final String TALK = "talk to my little sister";
	static final String CHARACTER = "偽";
	/**
	 * One static single-thread executor serves all tests, so a second start queues behind a
	 * program that is still running; close or waitForExit must end the earlier one first. The
	 * daemon flag keeps a hung program from holding the JVM open.
	 */
	private static final ExecutorService UI = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "ui");
		t.setDaemon(true);
		return t;
	});

	Mediator mediator;
	Display display;
	/**
	 * Completes when init returns or throws; get rethrows the failure wrapped in an
	 * ExecutionException.
	 */
	private Future<?> loop;

	/** Copies the shipped files into the working folder; she stays awake but from 23:59 to 24:00. */
	public static void prepare() throws IOException {
		// basedir holds the shipped files, while the relative paths below point into the current
		// working folder.
		File base = new File(System.getProperty("basedir"));
		// Folders left by an earlier test are deleted so that each test starts with no saved
		// configuration.
		for (String name : new String[] { "configuration", "imouto", "plugin", "lib", "####download####" }) {
			FileUtils.deleteDirectory(new File(name));
		}
		for (String name : new String[] { "splash.jpg", "icon.gif", "icon.ico" }) {
			FileUtils.copyFileToDirectory(new File(base, name), new File("."));
		}
		// The saved schedule file is skipped so that sleep and wake times are worked out again
		// from config.xml.
		FileUtils.copyDirectory(new File(base, "imouto"), new File("imouto"),
				f -> !f.getName().equals(".imoutoChangeableConfig"));
		FileUtils.copyDirectory(new File(base, "plugin"), new File("plugin"));
		FileUtils.copyDirectory(new File(base, "lib"), new File("lib"));
		character("imouto/imouto", "いもうと", "23:59", "00:00");
	}

	/** Writes a character's config.xml with no blur. */
	static void character(String folder, String name, String sleep, String wakeup) throws IOException {
		// Both blurs are 00:00, so calculateClockTime puts the sleep and wake-up times exactly on
		// the given minutes.
		Properties p = new Properties();
		p.setProperty("name", name);
		p.setProperty("sleep", sleep);
		p.setProperty("sleep.blur", "00:00");
		p.setProperty("wakeup", wakeup);
		p.setProperty("wakeup.blur", "00:00");
		new File(folder).mkdirs();
		try (OutputStream out = new FileOutputStream(folder + "/config.xml")) {
			p.storeToXML(out, null, "UTF-8");
		}
	}

	static Properties config() throws IOException {
		Properties p = new Properties();
		// Fails with an exception if the program has not yet written its configuration.
		try (var in = new java.io.FileInputStream("configuration/.config.xml")) {
			p.loadFromXML(in);
		}
		return p;
	}

	/** Starts the program and waits for its first line. */
	static Desktop start() {
		Desktop d = new Desktop();
		d.loop = UI.submit(() -> {
			Mediator m = new Mediator();
			// display and mediator are set before init runs, so the test thread can use them while
			// init is still going.
			d.display = m.getDisplay();
			d.mediator = m;
			m.init();
			return null;
		});
		// Stops waiting once the talk log has text or the task has already ended; mediator is
		// checked before log() touches the display.
		waitFor("the first line", () -> d.loop.isDone() || d.mediator != null && !d.log().isEmpty(), 30000);
		// A task that ended at start-up goes through waitForExit so that its exception reaches the
		// test.
		if (d.loop.isDone()) {
			d.waitForExit();
		}
		return d;
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// fail throws an AssertionError, which ends the polling loop.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	<T> T ui(Callable<T> callable) {
		// One-element arrays carry the result and the error out of the lambda; syncExec blocks
		// until the display thread has run it.
		Object[] result = new Object[1];
		RuntimeException[] error = new RuntimeException[1];
		display.syncExec(() -> {
			try {
				result[0] = callable.call();
			} catch (Exception e) {
				// Every exception, including a RuntimeException, is wrapped and rethrown on the
				// calling thread so that the test sees it.
				error[0] = new RuntimeException(e);
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	void run(Runnable runnable) {
		ui(() -> {
			runnable.run();
			return null;
		});
	}

	/** The open shell with this title, or null. Call on the UI thread. */
	Shell shell(String title) {
		for (Shell shell : display.getShells()) {
			// Only a visible, undisposed shell whose title matches exactly counts; a hidden talk
			// window therefore reads as closed.
			if (!shell.isDisposed() && title.equals(shell.getText()) && shell.isVisible()) {
				return shell;
			}
		}
		return null;
	}

	boolean isOpen(String title) {
		return ui(() -> shell(title) != null);
	}

	/** The talk log, empty while the talk window is closed. */
	String log() {
		// Before start or after exit there is no live display to sync with, so the log reads as
		// empty.
		if (display == null || display.isDisposed()) {
			return "";
		}
		return ui(() -> shell(TALK) == null ? "" : logText().getText());
	}

	StyledText logText() {
		// Relies on the layout of the talk window: the log is child 0 and the input box, used by
		// send, is child 1.
		return (StyledText) shell(TALK).getChildren()[0];
	}

	void waitForLog(String text) {
		waitFor("\"" + text + "\" in the log", () -> log().contains(text), 15000);
	}

	/** Types a line into the talk window and presses Ctrl+Enter. */
	void send(String line) {
		run(() -> {
			Text input = (Text) shell(TALK).getChildren()[1];
			input.setText(line);
			// The key press is sent straight to the widget's listeners and does not pass through
			// the operating system.
			key(input, SWT.CR, SWT.CTRL);
		});
	}

	static void key(Control control, int keyCode, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.stateMask = stateMask;
		control.notifyListeners(SWT.KeyDown, event);
	}

	static void mouse(Control control, int type, int button, int x, int y) {
		Event event = new Event();
		event.button = button;
		event.x = x;
		event.y = y;
		control.notifyListeners(type, event);
	}

	/** Right-clicks the widget and returns the menu that shows. */
	Menu openMenu(Callable<Widget> target) {
		Menu[] shown = new Menu[1];
		Listener listener = e -> {
			// Only top-level menus are kept; a menu that has a parent item is a cascade submenu.
			if (e.widget instanceof Menu && ((Menu) e.widget).getParentItem() == null) {
				shown[0] = (Menu) e.widget;
			}
		};
		run(() -> {
			display.addFilter(SWT.Show, listener);
			try {
				// MenuDetect makes the widget pop up its context menu.
				target.call().notifyListeners(SWT.MenuDetect, new Event());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The Show event can arrive after run returns, so the waiting is done on the test thread
		// while the UI thread keeps dispatching events.
		waitFor("the menu", () -> shown[0] != null, 5000);
		run(() -> {
			display.removeFilter(SWT.Show, listener);
			// The popup is hidden again; its items stay usable for choose.
			shown[0].setVisible(false);
		});
		return shown[0];
	}

	/** Chooses the menu item at the end of the path of item texts, as a click does. */
	void choose(Menu menu, String... path) {
		run(() -> {
			Menu current = menu;
			for (int i = 0; i < path.length; i++) {
				MenuItem found = null;
				for (MenuItem item : current.getItems()) {
					if (item.getText().equals(path[i])) {
						// If two items have the same text, the last one wins.
						found = item;
					}
				}
				if (found == null) {
					fail("no menu item " + path[i]);
				}
				if (i < path.length - 1) {
					current = found.getMenu();
				} else {
					if ((found.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
						// This copies what a click does: a radio item becomes selected and a check
						// item flips, so a checked check item ends up unchecked.
						found.setSelection((found.getStyle() & SWT.RADIO) != 0 || !found.getSelection());
					}
					found.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	void waitForExit() {
		try {
			// Waits at most 20 seconds; a timeout, or a failure inside the program, is rethrown as
			// a RuntimeException.
			loop.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Ends the program as おしまい does, if it still runs. */
	void close() {
		if (loop != null && !loop.isDone()) {
			// asyncExec queues exit on the UI thread without blocking on it; the loop ending is
			// then awaited separately.
			display.asyncExec(() -> mediator.exit());
			waitForExit();
		}
	}
}
