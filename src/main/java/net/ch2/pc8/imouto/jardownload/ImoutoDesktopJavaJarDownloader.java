/*
 * Builds a small Swing window with a read-only message area, a progress bar from 0 to 100 and a
 * start button. Each press of the button starts a new ImoutoDesktopJavaJarDownloaderThread and
 * hands it those three widgets. After that, the thread is the only code that acts on the widgets,
 * so what they show depends on it.
 */
package net.ch2.pc8.imouto.jardownload;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * lib/ のライブラリを確認してインストールするツールの画面.
 * スタートボタンを押すと{@link ImoutoDesktopJavaJarDownloaderThread}が動きます。
 */
public class ImoutoDesktopJavaJarDownloader {

	public static void main(String[] args) {
		// The widgets are created inside invokeLater so that they are built on the Swing event
		// dispatch thread and not on the main thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final JTextArea messageArea = new JTextArea(20, 60);
				messageArea.setEditable(false);
				final JProgressBar progressBar = new JProgressBar(0, 100);
				progressBar.setStringPainted(true);
				final JButton startButton = new JButton("スタート");
				startButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Each press makes and starts a new thread; the button itself is passed
						// in, so anything that stops a second run at the same time has to happen
						// inside that thread.
						new ImoutoDesktopJavaJarDownloaderThread(startButton, messageArea, progressBar).start();
					}
				});

				JPanel bottom = new JPanel(new BorderLayout());
				bottom.add(progressBar, BorderLayout.CENTER);
				bottom.add(startButton, BorderLayout.EAST);

				JFrame frame = new JFrame("ImoutoDesktop Java Jar Downloader");
				// Closing the window ends the whole JVM, including a download thread that is still
				// running.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(new JScrollPane(messageArea), BorderLayout.CENTER);
				frame.add(bottom, BorderLayout.SOUTH);
				// pack sizes the frame from the preferred sizes, which here come mostly from the
				// 20-row by 60-column text area.
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
