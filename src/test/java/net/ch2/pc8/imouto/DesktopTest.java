/*
 * End-to-end checks of the desktop program, one started program per test, created through Desktop
 * with a fresh working folder set up by the base class. The tests cover the greeting at start,
 * replies to typed lines, the talk window closing and opening again, dragging the character and
 * saving positions, switching characters, the sleep schedule and links in the log.
 */
package net.ch2.pc8.imouto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the desktop program, each through a started program.
 */
class DesktopTest extends StartedProgramTest {

	@Test
	void startsWithTheWindowsAndAGreetingByTheHour() throws IOException {
		// prepare has deleted the configuration folder, so this is a first start.
		assertFalse(new File("configuration/.config.xml").exists());
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		desktop = Desktop.start();

		// The greeting depends on the hour read just before start: 5–11 gives the morning line,
		// 12–18 the afternoon one, and anything else, such as hour 4 or 22, the evening one.
		String greeting = hour >= 5 && hour < 12 ? "おはよ、おにーちゃん。"
				: hour >= 12 && hour < 19 ? "やっほーなのだ！" : "おかえりなさい！おにーちゃん。";
		assertEquals(greeting + "\n", desktop.log());
		assertTrue(desktop.isOpen(Desktop.CHARACTER));
		assertTrue(desktop.isOpen(Desktop.TALK));
		assertFalse(desktop.isOpen("SplashWindow"));
		// The program has already saved the character's position during start-up.
		assertTrue(Desktop.config().containsKey("imoutoShell.x"));
	}

	@Test
	void answersEachLineAndSaysGoodbye() throws InterruptedException {
		desktop = Desktop.start();
		desktop.send("やあ");
		// her pause before the answer leaves the windows free
		Thread.sleep(300);
		long asked = System.currentTimeMillis();
		desktop.run(() -> {});
		// A quick syncExec after the send shows that the wait before her reply does not block the
		// UI thread.
		assertTrue(System.currentTimeMillis() - asked < 500);
		desktop.waitForLog("やあ\nこんにちは、おにーちゃん。\n");
		desktop.send("おい");
		desktop.waitForLog("おい\nなによー。");
		desktop.send("今何時？");
		desktop.waitForLog("今何時？\nえーと...");
		desktop.waitForLog("だよ～。\n");
		// (?s) lets .* run across the earlier lines of the log, so only the last answer is matched
		// against the time pattern.
		assertTrue(desktop.log().matches("(?s).*えーと\\.\\.\\.\\d{1,2}時\\d{1,2}分だよ～。\n"), desktop.log());
		desktop.send("こんばんは");
		desktop.waitForLog("こんばんは\nきづいたよー。\n");

		String before = desktop.log();
		desktop.send("");
		// An empty line adds nothing to the log.
		assertEquals(before, desktop.log());

		desktop.send("ばいばい");
		desktop.waitForLog("ばいばーい！");
		// The goodbye line ends the program on its own, with no close.
		desktop.waitForExit();
	}

	@Test
	void talkWindowClosesAndReopens() {
		desktop = Desktop.start();
		// Escape in the log closes the talk window, and a double-click on the character opens it
		// again.
		desktop.run(() -> Desktop.key(desktop.logText(), SWT.ESC, 0));
		assertFalse(desktop.isOpen(Desktop.TALK));
		desktop.run(() -> Desktop.mouse(desktop.shell(Desktop.CHARACTER), SWT.MouseDoubleClick, 1, 50, 50));
		assertTrue(desktop.isOpen(Desktop.TALK));

		// Ctrl+W in the input box closes the window, and Ctrl+T on the character opens it.
		desktop.run(() -> Desktop.key(desktop.shell(Desktop.TALK).getChildren()[1], 'w', SWT.CTRL));
		assertFalse(desktop.isOpen(Desktop.TALK));
		desktop.run(() -> Desktop.key(desktop.shell(Desktop.CHARACTER), 't', SWT.CTRL));
		assertTrue(desktop.isOpen(Desktop.TALK));

		desktop.run(() -> Desktop.key(desktop.logText(), SWT.ESC, 0));
		desktop.choose(menu(), "プラグイン", "O'Clock通知");
		// log() reads empty while the talk window is closed, so seeing the notice here proves the
		// plug-in opened the window again.
		desktop.waitForLog("おにーちゃんに時間、教えてあげる！");

		long idleFrom = System.currentTimeMillis();
		Desktop.waitFor("the idle close", () -> !desktop.isOpen(Desktop.TALK), 25000);
		// The window closes by itself after it has been idle for more than 18 seconds, within the
		// 25-second wait.
		assertTrue(System.currentTimeMillis() - idleFrom > 18000);
	}

	@Test
	void dragMovesTheCharacterSidewaysAndPositionsAreRestored() throws IOException {
		desktop = Desktop.start();
		Point start = desktop.ui(() -> desktop.shell(Desktop.CHARACTER).getLocation());
		desktop.run(() -> {
			Shell shell = desktop.shell(Desktop.CHARACTER);
			// The pointer moves by (-40, -50) from the press; the expected location takes only the
			// x part, because the drag moves the character sideways only.
			Desktop.mouse(shell, SWT.MouseDown, 1, 60, 60);
			Desktop.mouse(shell, SWT.MouseMove, 0, 20, 10);
			Desktop.mouse(shell, SWT.MouseUp, 1, 20, 10);
			desktop.shell(Desktop.TALK).setLocation(100, 120);
		});
		Point moved = desktop.ui(() -> desktop.shell(Desktop.CHARACTER).getLocation());
		assertEquals(new Point(start.x - 40, start.y), moved);
		// The new x is written to the configuration at once, before the program ends.
		assertEquals(String.valueOf(moved.x), Desktop.config().getProperty("imoutoShell.x"));
		desktop.close();

		desktop = Desktop.start();
		// After a restart, both the character's and the talk window's positions are read back.
		assertEquals(moved, desktop.ui(() -> desktop.shell(Desktop.CHARACTER).getLocation()));
		assertEquals(new Point(100, 120), desktop.ui(() -> desktop.shell(Desktop.TALK).getLocation()));
	}

	@Test
	void menuSwitchesCharactersAndEnds() throws IOException {
		Desktop.character("imouto/another", "もうひとり", "23:59", "00:00");
		// The second character reuses the first one's surface folder so that it can be drawn.
		org.apache.commons.io.FileUtils.copyDirectory(new File("imouto/imouto/surface"),
				new File("imouto/another/surface"));
		desktop = Desktop.start();

		desktop.choose(menu(), "いもうと", "もうひとり");
		// The directory is stored as a File path, so the separator depends on the platform.
		assertEquals(new File("imouto/another").getPath(), Desktop.config().getProperty("imouto.directoryName"));
		assertEquals("もうひとり", desktop.mediator.getNowImouto().getName());

		// The tray icon's menu holds the item that ends the program.
		desktop.choose(desktop.openMenu(() -> desktop.display.getSystemTray().getItem(0)), "おしまい");
		desktop.waitForExit();

		desktop = Desktop.start();
		assertEquals("もうひとり", desktop.mediator.getNowImouto().getName());
	}

	@Test
	void sleepsFromTheScheduleAndAnswersZzz() throws IOException {
		// Sleeping from 00:00 and waking at 23:59 means she is asleep at any start except during
		// the last minute of the day.
		Desktop.character("imouto/imouto", "いもうと", "00:00", "23:59");
		desktop = Desktop.start();
		assertTrue(desktop.log().startsWith("zzz...\n"), desktop.log());

		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream("imouto/imouto/.imoutoChangeableConfig")) {
			saved.load(in);
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// With no blur, the saved times are exactly today 00:00 for sleep and tomorrow 23:59 for
		// wake-up.
		assertEquals(day.format(Calendar.getInstance().getTime()) + " 00:00", saved.getProperty("sleep.today"));
		assertEquals(day.format(tomorrow.getTime()) + " 23:59", saved.getProperty("wakeup.tomorrow"));

		// Sends again until a "zzz..." reply follows a line, at most 300 times; while she is
		// asleep, the awake answer must never appear.
		for (int i = 0; i < 300 && !desktop.log().matches("(?s).*おい\nzzz...\n.*"); i++) {
			desktop.send("おい");
		}
		desktop.waitForLog("おい\nzzz...\n");
		assertFalse(desktop.log().contains("なによー。"));
	}

	@Test
	void addressesInTheLogAreLinks() {
		desktop = Desktop.start();
		desktop.send("見て http://localhost/news ね");
		desktop.waitForLog("きづいたよー。");
		String url = "http://localhost/news";
		int start = desktop.log().indexOf(url);
		// The last character of the address carries the link style and keeps the log's black
		// foreground; the space right after it is not underlined.
		StyleRange link = desktop.ui(() -> desktop.logText().getStyleRangeAtOffset(start + url.length() - 1));
		StyleRange after = desktop.ui(() -> desktop.logText().getStyleRangeAtOffset(start + url.length()));
		assertTrue(link.underline);
		assertEquals(SWT.UNDERLINE_LINK, link.underlineStyle);
		assertEquals(desktop.ui(() -> desktop.display.getSystemColor(SWT.COLOR_BLACK)), link.foreground);
		assertFalse(after.underline);
	}
}
