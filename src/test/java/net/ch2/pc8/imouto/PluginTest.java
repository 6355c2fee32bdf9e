/*
 * Tests the talk plug-ins (random talk, the RSS reader and the settings windows) through the menu
 * of a started program. Each test first writes Groovy scripts into the working folder, where the
 * character's folder and the shared imouto folder each hold a random.groovy, then starts the
 * program and turns plug-ins on or off with the menu. RSS tests serve feeds from a local
 * HttpServer on a free port and stop it in finally. Checks poll the talk log, because plug-ins
 * speak on their own timing.
 */
package net.ch2.pc8.imouto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The talk plug-ins, started from the menu of a started program.
 */
class PluginTest extends StartedProgramTest {

	/**
	 * The import is put before script bodies so that they can use Soliloquy and Silence without
	 * qualifying them.
	 */
	private static final String IMPORTS = "import net.ch2.pc8.imouto.person.soliloquy.*\n";

	private static void write(String file, String text) throws IOException {
		FileUtils.writeStringToFile(new File(file), text, StandardCharsets.UTF_8);
	}

	private static String read(String file) throws IOException {
		return FileUtils.readFileToString(new File(file), StandardCharsets.UTF_8);
	}

	@Test
	void randomTalkSaysLinesAndSequencesFromBothScripts() throws IOException {
		// getSpan returning 1 shortens the gap between talks; her script holds one line, and the
		// shared script holds one sequence of two lines with a Silence between them.
		write("imouto/imouto/random.groovy", IMPORTS + "def getSpan() { 1 }\n[new Soliloquy('0005', 'ひとつめ')]\n");
		write("imouto/random.groovy", IMPORTS
				+ "[[new Soliloquy('0003', 'ふた'), new Silence(300), new Soliloquy('0001', 'つめ')]]\n");
		desktop = Desktop.start();
		Menu menu = menu();
		List<String> plugins = desktop.ui(() -> {
			List<String> names = new ArrayList<String>();
			// The first item of the character menu is the plug-in submenu; its names are sorted so
			// that the test does not depend on their order.
			for (MenuItem item : menu.getItems()[0].getMenu().getItems()) {
				names.add(item.getText());
			}
			return names;
		});
		assertEquals(List.of("O'Clock通知", "RSSリーダー", "ランダムトーク"), plugins.stream().sorted().toList());

		desktop.choose(menu(), "プラグイン", "ランダムトーク");
		desktop.waitForLog("おにーちゃんとおしゃべりしたいなー...\n");
		// Both scripts must be used: the sequence from the shared script is expected to show up as
		// one line, "ふたつめ".
		Desktop.waitFor("both scripts' lines", () -> desktop.log().contains("ひとつめ\n")
				&& desktop.log().contains("ふたつめ\n"), 40000);

		// Choosing the checked plug-in again turns it off.
		desktop.choose(menu(), "プラグイン", "ランダムトーク");
		desktop.waitForLog("おしゃべりやめるよ...\n");
	}

	@Test
	void randomTalkGoesOnWithoutHerScriptOrAnyLines() throws IOException, InterruptedException {
		new File("imouto/imouto/random.groovy").delete();
		// Her script is removed and the shared list is empty, so random talk starts with nothing
		// to say.
		write("imouto/random.groovy", "[]\n");
		desktop = Desktop.start();
		desktop.choose(menu(), "プラグイン", "ランダムトーク");
		desktop.waitForLog("おにーちゃんとおしゃべりしたいなー...");
		Thread.sleep(2000);
		// read again only after the first talk, which comes after the default span of 180 seconds
		write("imouto/imouto/random.groovy", IMPORTS + "def getSpan() { 1 }\n[new Soliloquy('0005', 'あとから')]\n");
		// The wait is longer than the 180-second first span.
		Desktop.waitFor("her line", () -> desktop.log().contains("あとから\n"), 200000);
	}

	@Test
	void rssReaderSpeaksTheItemsOfAFeed() throws IOException {
		// Port 0 lets the system pick a free port; base is built from the port that was actually
		// bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String base = "http://localhost:" + server.getAddress().getPort() + "/";
		byte[] feed = ("<?xml version='1.0' encoding='UTF-8'?>\n"
				+ "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns='http://purl.org/rss/1.0/'>\n"
				+ "<channel rdf:about='" + base + "index.rdf'><title>t</title><link>" + base + "</link>"
				+ "<items><rdf:Seq><rdf:li rdf:resource='" + base + "news/1'/></rdf:Seq></items></channel>\n"
				+ "<item rdf:about='" + base + "news/1'><title>新しい記事</title><link>" + base + "news/1</link></item>\n"
				+ "</rdf:RDF>\n").getBytes(StandardCharsets.UTF_8);
		server.createContext("/index.rdf", exchange -> {
			exchange.sendResponseHeaders(200, feed.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(feed);
			}
		});
		server.start();
		try {
			// a feed that is not there comes first
			write("imouto/imouto/rss.groovy", "def getSpan() { 1 }\n['" + base + "gone.rdf', '" + base + "index.rdf']\n");
			desktop = Desktop.start();
			desktop.choose(menu(), "プラグイン", "RSSリーダー");
			// An item is spoken as its title inside the sentence, followed by its link on the next
			// line.
			desktop.waitForLog("ねぇねぇ、新しい記事 だって。\n" + base + "news/1\n");
			int link = desktop.log().indexOf(base + "news/1");
			// The link in that message is underlined in link style in the log.
			assertEquals(SWT.UNDERLINE_LINK,
					(int) desktop.ui(() -> desktop.logText().getStyleRangeAtOffset(link).underlineStyle));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void rssReaderWaitsWhenTheFeedHasNoItems() throws IOException, InterruptedException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A channel with no items, so there is nothing to speak.
		byte[] feed = ("<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns='http://purl.org/rss/1.0/'>"
				+ "<channel rdf:about='http://localhost/'><title>t</title><link>http://localhost/</link></channel>"
				+ "</rdf:RDF>").getBytes(StandardCharsets.UTF_8);
		AtomicInteger requests = new AtomicInteger();
		server.createContext("/empty.rdf", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, feed.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(feed);
			}
		});
		server.start();
		try {
			write("imouto/imouto/rss.groovy", "def getSpan() { 1 }\n['http://localhost:" + server.getAddress().getPort()
					+ "/empty.rdf']\n");
			desktop = Desktop.start();
			desktop.choose(menu(), "プラグイン", "RSSリーダー");
			Thread.sleep(3000);
			// With a span of 1, the reader asks again, but no more than 5 times in 3 seconds.
			assertTrue(requests.get() >= 1 && requests.get() <= 5, requests + " requests");
		} finally {
			server.stop(0);
		}
	}

	@Test
	void settingsWindowsShowAndSaveTheScript() throws IOException {
		desktop = Desktop.start();
		String random = read("imouto/imouto/random.groovy");
		desktop.choose(menu(), "プラグイン設定", "ランダムトーク");
		assertEquals(random, desktop.ui(() -> text(desktop.shell("ランダムトークの設定")).getText()));
		desktop.run(() -> {
			text(desktop.shell("ランダムトークの設定")).setText("[]");
			// Escape closes the settings window and leaves the file unchanged.
			Desktop.key(text(desktop.shell("ランダムトークの設定")), SWT.ESC, 0);
		});
		assertFalse(desktop.isOpen("ランダムトークの設定"));
		assertEquals(random, read("imouto/imouto/random.groovy"));

		desktop.choose(menu(), "プラグイン設定", "ランダムトーク");
		desktop.run(() -> {
			text(desktop.shell("ランダムトークの設定")).setText("[]");
			// The 更新 button saves the text and closes the window.
			button(desktop.shell("ランダムトークの設定"), "更新").notifyListeners(SWT.Selection, new Event());
		});
		assertEquals("[]", read("imouto/imouto/random.groovy"));
		assertFalse(desktop.isOpen("ランダムトークの設定"));

		desktop.choose(menu(), "プラグイン設定", "RSSリーダー");
		assertEquals(read("imouto/imouto/rss.groovy"), desktop.ui(() -> text(desktop.shell("RSSリーダーの設定")).getText()));
		desktop.run(() -> {
			text(desktop.shell("RSSリーダーの設定")).setText("['http://localhost/a.rdf']");
			// Ctrl+S saves and closes as well, and the RSS reader then reports the new settings in
			// the log.
			Desktop.key(text(desktop.shell("RSSリーダーの設定")), 's', SWT.CTRL);
		});
		assertEquals("['http://localhost/a.rdf']", read("imouto/imouto/rss.groovy"));
		assertFalse(desktop.isOpen("RSSリーダーの設定"));
		desktop.waitForLog("RSSリーダーの設定を新しくしたよ。");
	}

	@Test
	void startedPluginRunsAgainAtTheNextStart() throws IOException {
		// Her script is the only source of lines, because the shared one is set to an empty list.
		write("imouto/imouto/random.groovy", IMPORTS + "def getSpan() { 1 }\n[new Soliloquy('0005', 'またね')]\n");
		// only her line, so the first talk after the restart is this one
		write("imouto/random.groovy", "[]\n");
		desktop = Desktop.start();
		desktop.choose(menu(), "プラグイン", "ランダムトーク");
		desktop.waitForLog("おにーちゃんとおしゃべりしたいなー...");
		desktop.close();

		desktop = Desktop.start();
		// After a restart, the plug-in that was on runs again without its start message, and its
		// menu item is still checked.
		desktop.waitForLog("またね\n");
		assertFalse(desktop.log().contains("おにーちゃんとおしゃべりしたいなー..."));
		Menu menu = menu();
		assertTrue(desktop.ui(() -> {
			for (MenuItem item : menu.getItems()[0].getMenu().getItems()) {
				if (item.getText().equals("ランダムトーク")) {
					return item.getSelection();
				}
			}
			return false;
		}));
	}

	/** The script area of a settings window. */
	private static StyledText text(Shell shell) {
		// Relies on the layout of the settings window: the script area is the first child of its
		// first composite.
		return (StyledText) ((Composite) shell.getChildren()[0]).getChildren()[0];
	}

	private static Button button(Shell shell, String label) {
		// The buttons sit in the shell's third child, and every child there is cast to Button; an
		// AssertionError reports a label that is not found.
		for (Control control : ((Composite) shell.getChildren()[2]).getChildren()) {
			if (((Button) control).getText().equals(label)) {
				return (Button) control;
			}
		}
		throw new AssertionError(label);
	}
}
