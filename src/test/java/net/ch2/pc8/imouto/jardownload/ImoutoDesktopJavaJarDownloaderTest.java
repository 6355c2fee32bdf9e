/*
 * Builds a zip of the Jena jars listed in lib/jenamd5.txt from the jars on the test's own class
 * path, and serves it and the groovy jar from a local HTTP server on port 8090. The test opens the
 * downloader through main, finds its window by title, and drives it with run, which clicks the
 * start button and polls the message area until a ★★ line appears. The first run must install each
 * listed jar byte for byte and remove lib/old-1.0.jar. The second run serves wrong groovy bytes
 * and must end with a failure that reports an MD5 mismatch.
 */
package net.ch2.pc8.imouto.jardownload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.ch2.pc8.imouto.Desktop;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The library downloader, from its window, against a zip and a jar served on this machine.
 */
class ImoutoDesktopJavaJarDownloaderTest {

	/**
	 * Bodies are keyed by request path and read on each request, so replacing an entry changes
	 * what the next run downloads without restarting the server.
	 */
	private final Map<String, byte[]> served = new HashMap<String, byte[]>();

	@Test
	void installsTheListedJarsAndReportsAnMd5Mismatch() throws Exception {
		Desktop.prepare();
		Map<String, File> jars = new HashMap<String, File>();
		// Maps each class path entry's file name to its file, so a listed jar name resolves to the
		// jar this test runs with; a name not on the class path gives null and the read below
		// throws.
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			jars.put(new File(path).getName(), new File(path));
		}
		// Each line's second space-separated field is taken as a jar name; for example, "hash
		// name.jar" gives name.jar.
		List<String> jenaJars = FileUtils.readLines(new File("lib/jenamd5.txt"), "UTF-8").stream()
				.map(line -> line.split(" ")[1]).toList();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Jars sit under apache-jena-2.13.0/lib inside the zip, next to a README entry that is
			// not a jar.
			out.putNextEntry(new ZipEntry("apache-jena-2.13.0/README"));
			for (String name : jenaJars) {
				out.putNextEntry(new ZipEntry("apache-jena-2.13.0/lib/" + name));
				out.write(Files.readAllBytes(jars.get(name).toPath()));
			}
		}
		served.put("/apache-jena-2.13.0.zip", zip.toByteArray());
		served.put("/groovy-4.0.27.jar", Files.readAllBytes(jars.get("groovy-4.0.27.jar").toPath()));
		// An unlisted jar in lib that the first run must delete.
		FileUtils.writeStringToFile(new File("lib/old-1.0.jar"), "old", "UTF-8");

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
		server.createContext("/", exchange -> {
			// A path that is not in served gives null, and body.length then throws.
			byte[] body = served.get(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// the thread asks for the length on a connection that it never reads, so each request gets a thread
		ExecutorService handlers = Executors.newCachedThreadPool();
		server.setExecutor(handlers);
		server.start();
		Frame frame = null;
		try {
			ImoutoDesktopJavaJarDownloader.main(new String[0]);
			// Drains events that main queued on the event thread, so the window exists before
			// Frame.getFrames is searched.
			SwingUtilities.invokeAndWait(() -> { });
			for (Frame f : Frame.getFrames()) {
				if (f.isVisible() && f.getTitle().equals("ImoutoDesktop Java Jar Downloader")) {
					frame = f;
				}
			}
			String log = run(frame);
			assertTrue(log.contains("→Jena...OK") && log.contains("→Groovy...OK") && log.contains("★★処理成功"), log);
			for (String name : jenaJars) {
				assertArrayEquals(Files.readAllBytes(jars.get(name).toPath()), Files.readAllBytes(new File("lib/" + name).toPath()));
			}
			assertTrue(new File("lib/groovy-4.0.27.jar").exists());
			assertFalse(new File("lib/old-1.0.jar").exists());

			// Removing the download folder and the installed groovy jar forces both to be fetched
			// again.
			FileUtils.deleteDirectory(new File("####download####"));
			new File("lib/groovy-4.0.27.jar").delete();
			served.put("/groovy-4.0.27.jar", "not groovy".getBytes());
			// run returns the whole area, so cutting off the first run's text leaves only the
			// second run's messages.
			log = run(frame).substring(log.length());
			assertTrue(log.contains("→Jena...OK") && log.contains("→Groovy...NG") && log.contains("★★処理失敗"), log);
			assertTrue(log.contains("MD5値が一致しません"), log);
		} finally {
			server.stop(0);
			handlers.shutdownNow();
			if (frame != null) {
				frame.dispose();
			}
		}
	}

	/** Clicks スタート and waits until the run ends; returns the whole message area. */
	private static String run(Container frame) throws Exception {
		JButton start = (JButton) find(frame, c -> c instanceof JButton && ((JButton) c).getText().equals("スタート"));
		JTextArea area = (JTextArea) find(frame, c -> c instanceof JTextArea);
		// Only text after this length is searched for ★★, so the marker left by an earlier run
		// does not end the wait at once.
		int before = area.getText().length();
		SwingUtilities.invokeAndWait(start::doClick);
		long end = System.currentTimeMillis() + 120000;
		String[] text = new String[1];
		do {
			Thread.sleep(200);
			// While the button is disabled the run counts as unfinished and the text reads as
			// empty; the read runs on the event thread.
			SwingUtilities.invokeAndWait(() -> text[0] = start.isEnabled() ? area.getText() : "");
		} while (!text[0].substring(Math.min(before, text[0].length())).contains("★★") && System.currentTimeMillis() < end);
		return text[0];
	}

	/**
	 * Searches depth first and returns the first match, or null if nothing in the tree matches.
	 */
	private static Component find(Container container, Predicate<Component> wanted) {
		for (Component component : container.getComponents()) {
			Component found = wanted.test(component) ? component
					: component instanceof Container ? find((Container) component, wanted) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
