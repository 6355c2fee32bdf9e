/*
 * Checks that the library jars listed in two MD5 list files under lib are present with matching
 * checksums, installs them when they are not, and then deletes other jars from lib, all on a
 * background thread. run checks each group with checkInstalled and calls installJena or
 * installGroovy, up to three times per group. Both install methods fetch through download:
 * installJena extracts matching jar entries from a zip, and installGroovy copies one checked file.
 * The shared name set records what lib holds, and neededSet grows with every listed name so that
 * delFiles spares them. Every UI change is queued with SwingUtilities.invokeLater.
 */
package net.ch2.pc8.imouto.jardownload;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 削除やDL 動作モジュール.
 */
public class ImoutoDesktopJavaJarDownloaderThread extends Thread {
	
	private JButton startButton;
	private JTextArea messageArea;
	private JProgressBar progressBar;
	
	/**
	 * File names in lib at construction, plus each file an install method writes; checkInstalled
	 * tests presence against this set, not the disk.
	 */
	private TreeSet<String> set;
	/**
	 * Names to keep when delFiles runs: the two seeded here plus every name checkInstalled reads
	 * from a list.
	 */
	private TreeSet<String> neededSet;

	/**
	 * One digest shared by all checks and installs; digest() resets it after each result.
	 */
	private MessageDigest md5;
	
	private File tmpDir;
	private File libDir;
	
	/**
	 * コンストラクタ.
	 * @param startButton スタートボタン
	 * @param messageArea メッセージ表示エリア
	 * @param progressBar プログレスバー
	 */
	public ImoutoDesktopJavaJarDownloaderThread(
			JButton startButton, JTextArea messageArea, JProgressBar progressBar) {
		this.startButton  = startButton;
		this.messageArea  = messageArea;
		this.progressBar  = progressBar;
		// Download cache, relative to the working directory.
		tmpDir = new File("####download####");
		libDir = new File("lib" + File.separator);
		
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			appendMessage(e);
			System.exit(1);
		}

		set = new TreeSet<String>();
		String [] listFileNames = libDir.list();
		for (String listFileName : listFileNames) {
			set.add(listFileName);
		}

		neededSet = new TreeSet<String>();
		// Kept even though no MD5 list names them, so delFiles never removes them.
		neededSet.add("swt.jar");
		neededSet.add("sen.jar");

		
	}

	/**
	 * スレッド処理.
	 */
	public void run() {
		
		setStartButtonEnabled(false); // 二度押し防止
		
		appendMessage("●Jena を確認します...\n");
		boolean isJenaRequired = checkJena();
		int i = 0;
		// The post-increment test passes for i = 0, 1 and 2, so installation runs at most three
		// times before giving up.
		while (isJenaRequired && i++ < 3) { //3回強制リトライ
			appendMessage("■Jenaをインストールします...\n");
			installJena();
			isJenaRequired = checkJena();
		}
		appendMessage("→Jena..." + (isJenaRequired?"NG":"OK") + "\n");

		appendMessage("●Groovy を確認します...\n");
		boolean isGroovyRequired = checkGroovy();
		i = 0;
		while (isGroovyRequired && i++ < 3) { //3回強制リトライ
			appendMessage("■Groovyをインストールします...\n");
			installGroovy();
			isGroovyRequired = checkGroovy();
		}
		appendMessage("→Groovy..." + (isGroovyRequired?"NG":"OK") + "\n");
		
		// Cleanup runs only when both groups verified, so jars are never deleted after a failed
		// install.
		if (!isGroovyRequired && !isJenaRequired) {
			appendMessage("\n---\n★★処理成功。\n---\n");
			delFiles();
		} else {
			appendMessage("\n---\n★★処理失敗...\n---\n");
		}

		setStartButtonEnabled(true);
				
	}
	
	
	/**
	 * Jenaが必要か否かチェック.
	 */
	private boolean checkJena() {
		
		File jenaFile = new File("lib" + System.getProperty("file.separator") + "jenamd5.txt");
		// checkInstalled returns true when everything listed is fine, so the negation means an
		// install is needed.
		return !checkInstalled(jenaFile);

	}
	
	/**
	 * Groovyが必要か否かチェック.
	 */
	private boolean checkGroovy() {
		
		File groovyFile = new File("lib" + System.getProperty("file.separator") + "groovymd5.txt");
		return !checkInstalled(groovyFile);
		
	}
	
	
	
	/**
	 * Jenaをインストールします.
	 */
	private void installJena() {

		String file = download("lib" + System.getProperty("file.separator") + "jenaurl.txt");
		File jenaMd5File = new File("lib" + System.getProperty("file.separator") + "jenamd5.txt");

		ZipInputStream zis = null;
		FileOutputStream fos = null;
		try {
			zis = new ZipInputStream(new FileInputStream(file));
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) { //各zipエントリに対して動作をする
				// Drops the folder path inside the zip, e.g. "x/y/z.jar" becomes "z.jar", so every
				// jar lands directly in lib.
				String fileName = zipEntry.getName().substring(zipEntry.getName().lastIndexOf("/") + 1, zipEntry.getName().length());
				if (fileName.toLowerCase().endsWith(".jar")){
					appendMessage("  " + fileName + "を展開中...");
					// The whole entry is read, so a jar of any size, or an empty one, is hashed and
					// written in full.
					byte[] buf = IOUtils.toByteArray(zis);
					zis.closeEntry();
					// A jar not named in the list gives null and is skipped below without being
					// written.
					String md5expected = expectedMd5(jenaMd5File, fileName);
					md5.reset();
					md5.update(buf);
					String md5actual = toHexString(md5.digest());
					if (md5expected == null || !md5actual.equalsIgnoreCase(md5expected)) {
						appendMessage("MD5値が一致しません。 期待値：" + md5expected + " 実際：" + md5actual + "\n");
						continue;
					}
					// fos is reassigned per jar, so each is closed here; finally closes one left open
					// by an error.
					fos = new FileOutputStream("lib" + File.separator + fileName);
					fos.write(buf);
					fos.close();
					appendMessage("完了\n");
					
					// Recorded so the following checkJena finds the name in set.
					set.add(fileName);
					
				}
			}
		} catch (FileNotFoundException e) {
			appendMessage(e);
		} catch (IOException e) {
			appendMessage(e);
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch(IOException ioe) {
					
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					
				}
			}
		}
	}
	
	
	
	/**
	 * Groovyをインストールします.
	 */
	private void installGroovy() {
		
		String file = download("lib" + System.getProperty("file.separator") + "groovyurl.txt");
		try {
			// The part after the last separator is the name used to look up the list entry.
			String fileName = file.substring(file.lastIndexOf(System.getProperty("file.separator")) + 1, file.length());
			String md5expected = expectedMd5(
					new File("lib" + System.getProperty("file.separator") + "groovymd5.txt"), fileName);
			md5.reset();
			// reset discards any bytes fed in earlier without a digest before hashing the whole
			// file.
			String md5actual = toHexString(md5.digest(FileUtils.readFileToByteArray(new File(file))));
			if (md5expected == null || !md5actual.equalsIgnoreCase(md5expected)) {
				appendMessage("  " + file + "のMD5値が一致しません。 期待値：" + md5expected + " 実際：" + md5actual + "\n");
				return;
			}
			appendMessage("  " + file + "を" + libDir.getName() + "にコピー...");
			FileUtils.copyFileToDirectory(new File(file), libDir);
			appendMessage("完了\n");
			
			// Recorded so the following checkGroovy finds the file as present.
			set.add(file.substring(file.lastIndexOf(System.getProperty("file.separator")) + 1, file.length()));
			System.out.println(set);
		} catch (IOException e) {
			appendMessage(e);
		}
	}

	/**
	 * ダウンロードします.
	 * 
	 * @param file ダウンロード元URLの一覧ファイル
	 * @return ダウンロードされたファイルのパス 
	 * 
	 */
	private String download(final String file) {
		
		ArrayList<String> urls = new ArrayList<String>();
		FileOutputStream fos = null;
		URL url = null;
		int dest;
		String fileName = null;

		try {
			tmpDir.mkdir();
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				urls.add(line);
			}
			br.close();
			// Shuffling and then taking the first entry picks one URL from the list at random; the
			// rest are not tried.
			Collections.shuffle(urls);
			
			url = new URL(urls.remove(0));
			fileName = url.getFile().substring(url.getFile().lastIndexOf("/") + 1, url.getFile().length());			
			// The size the server reports, or -1 when it sends none; it is used both for the cache
			// test and for progress.
			dest = url.openConnection().getContentLength();

			File existConfirmFile = new File(tmpDir + File.separator + fileName);
			// 同名ファイルが存在し、かつサイズも一致すればダウンロードしない
			if (existConfirmFile.exists() && existConfirmFile.length() == dest) {
				
				appendMessage(tmpDir + File.separator + fileName + "が存在するのでダウンロードしません...\n");
				
				return tmpDir + File.separator + fileName;
			}

			fos = new FileOutputStream(tmpDir + File.separator + fileName);
			
			int i;
			int count = 0;
			appendMessage(url + "からダウンロード中...\n");
			appendMessage("  (下のプログレスバーで進捗表示をしています)");
			InputStream is = url.openStream();
			// Copies one byte per read and updates the bar each time; e.g. dest 200 and count 50
			// gives 25%.
			while((i = is.read()) != -1) {
				fos.write(i);
				// Counted in longs, so large files do not overflow; with no length sent (-1) or a
				// length of 0 the bar stays at 0 until the end.
				setProgressBarValue(dest > 0 ? (int) (count * 100L / dest) : 0);
				count++;
				
			}
			is.close();
			setProgressBarValue(100);
			appendMessage("完了\n");
		} catch (FileNotFoundException fnfe) {
			appendMessage(fnfe);
		} catch (IOException ioe) {
			appendMessage(ioe);
		}  finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					
				}
			}
		}
		// The path is returned even after a reported exception, so callers find a missing or
		// partial file through their own open or MD5 check.
		return tmpDir + File.separator + fileName;
	}
	
	/**
	 * チェックサムエンジン
	 * 
	 * @param file MD5値と該当ファイル名が記されたファイル
	 * @return すべてのファイルが存在し、MD5値が一致すればtrue
	 * 
	 */
	private boolean checkInstalled(final File file) {
		// Each list line is "md5 name" separated by spaces; the first missing or mismatched file,
		// or any I/O error, yields false.
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				StringTokenizer tokenizer = new StringTokenizer(line, " ");
				// Lines with fewer than two tokens are skipped, as in expectedMd5.
				if (tokenizer.countTokens() < 2) {
					continue;
				}
				String md5expected = tokenizer.nextToken();
				String fileName = tokenizer.nextToken();
				
				// Added before the file is checked, so every name read up to a failure is already
				// protected from deletion.
				neededSet.add(fileName);
				
				appendMessage("  lib" + File.separator + fileName + "を確認中...");
				
				if (!set.contains(fileName)) {
					appendMessage("  lib" + File.separator + fileName + "が存在しません!!\n");
					br.close();
					return false;
				}
				
				DataInputStream dis = new DataInputStream(new FileInputStream("lib" + File.separator + fileName));
				// Reads until readByte throws EOFException, which is the only way out of this loop
				// and triggers the comparison.
				for (;;) {
					try {
						byte b = dis.readByte();
						md5.update(b);
					} catch(EOFException e) {
						dis.close();
						// digest() also resets md5, so the next listed file starts from a fresh
						// state.
						String md5actual = toHexString(md5.digest());
						if (!md5actual.equalsIgnoreCase(md5expected)) {
							appendMessage("  lib" + File.separator + fileName + "のMD5値が異なります。 期待値："+ md5expected + " 実際：" + md5actual + "\n");
							br.close();
							return false;
						} else {
							appendMessage("OK\n");
						}
						break;
					}
				}
			}
			br.close();
			return true;
		} catch (FileNotFoundException e) {
			appendMessage(e);
		} catch (IOException e) {
			appendMessage(e);
		}

		return false;
	}
	
	
	/**
	 * MD5一覧ファイルから該当ファイルの期待値を取得します.
	 * @param md5File MD5値と該当ファイル名が記されたファイル
	 * @param fileName 対象ファイル名
	 * @return 期待されるMD5値 (記載が無ければnull)
	 */
	private String expectedMd5(final File md5File, final String fileName) throws IOException {
		// The first line whose second token equals fileName wins; later duplicates are ignored.
		BufferedReader br = new BufferedReader(new FileReader(md5File));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				StringTokenizer tokenizer = new StringTokenizer(line, " ");
				if (tokenizer.countTokens() >= 2) {
					String md5expected = tokenizer.nextToken();
					if (fileName.equals(tokenizer.nextToken())) {
						return md5expected;
					}
				}
			}
		} finally {
			br.close();
		}
		return null;
	}
	
	/**
	 * 不要ファイル削除.
	 * ゴミファイル
	 */
	private void delFiles() {
		// What remains are names neither listed nor seeded; of these, only .jar files are deleted,
		// and a failed delete is silent.
		set.removeAll(neededSet);

		for (String fileName : set) {
			if (fileName.toLowerCase().endsWith(".jar")) {
				File f = new File("lib" + File.separator + fileName); 
				if (f.delete()) {
					appendMessage("△lib" + File.separator + fileName + "を削除しました。\n");
				}
			}
		}
	}
	
	
	
	/**
	 * Helper to encode bytes into a hex string.
	 * @param buf バイナリ型
	 * @return String型の16進値
	 */
	private static String toHexString(final byte [] buf){
		// Each byte becomes two lowercase hex digits: masking turns byte -1 into 255, giving "ff",
		// and 10 is padded to "0a".
		String s = "";
	    
	    for (int i = 0; i < buf.length; ++i) {
			int n = buf[i] & 0xff;
			if (n < 0x10) {
				s += "0";
			}
			s += Integer.toHexString(n).toLowerCase();
		}
	    
	    return s;
	}
	
	/**
	 * 状況をテキストエリアに追記します
	 * @param str メッセージ
	 */
	private void appendMessage(final String str) {
		// Queued on the event thread, so messages appear in the order they were sent even though
		// this thread keeps running.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				messageArea.append(str);
			}
		});
	}

	/**
	 * 状況を例外メッセージとしてテキストエリアに追記します
	 * @param throwable スロー可能
	 */
	private void appendMessage(final Throwable throwable) {
		// Only the exception's message is shown, so one with a null message shows "null".
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				messageArea.append("\n\n E R R O R !! " + throwable.getMessage() + "\n\n\n");
			}
		});
	}
	
	/**
	 * スタートボタンの有効化、無効化を行います
	 * @param enabled true=有効 false=無効
	 */
	private void setStartButtonEnabled(final boolean enabled) {
		// Queued like the messages, so the button is re-enabled only after every earlier update
		// has been shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				startButton.setEnabled(enabled);
			}
		});
	}

	/**
	 * プログレスバーの進捗を記録します
	 * @param value 進捗パーセンテージ
	 */
	private void setProgressBarValue(final int value) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(value);
				// Shows the percentage as text on the bar as well as its fill.
				progressBar.setString(value + "%");
			}
		});
	}
	
}
