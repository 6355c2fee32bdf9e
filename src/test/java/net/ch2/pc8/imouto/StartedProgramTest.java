package net.ch2.pc8.imouto;

import java.io.IOException;

import org.eclipse.swt.widgets.Menu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the tests that start the program: a fresh working folder before each test, and the
 * program ended after it.
 */
abstract class StartedProgramTest {

	protected Desktop desktop;

	@BeforeEach
	void prepare() throws IOException {
		// A fresh working folder for each test, so no saved state carries over.
		Desktop.prepare();
	}

	@AfterEach
	void close() {
		// desktop is null when the test failed before starting. Ending the program frees the
		// shared UI thread for the next test.
		if (desktop != null) {
			desktop.close();
		}
	}

	/** Right-clicks the character and returns her menu. */
	protected Menu menu() {
		return desktop.openMenu(() -> desktop.shell(Desktop.CHARACTER));
	}
}
