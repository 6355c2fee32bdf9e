/*
 * Finds the classes of one package, and optionally of its subpackages, and loads and initializes
 * each of them. One constructor walks every existing entry of the class path: it scans directories
 * recursively and reads other files as JAR archives. The other constructor reads one JAR file by
 * package name. Both routes test candidate names with isInPackage and append each loaded Class to
 * one shared list, which getPackageContents hands out. Classes that fail to load are skipped.
 */
package com.sun.java.forum.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import net.ch2.pc8.imouto.util.Debugger;

public class ListPackageContents implements FileFilter {
	private static final String CLASS_PATH = System.getProperty("java.class.path");
	private static final String PATH_SEPARATOR = System.getProperty("path.separator");
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	private static final String CLASS_EXTENSION = ".class";
	
	/**
	 * This is a regex matching one backslash, for use with replaceAll; on other platforms the
	 * separator itself is used as the pattern.
	 */
	private String fileRegex = "\\\\";
	private ArrayList<Class> packageContents = new ArrayList<Class>();
	
	public ListPackageContents(Package pack, boolean inclSub) {
		if (!"\\".equals(FILE_SEPARATOR)) {
			fileRegex = FILE_SEPARATOR;
		}
		
		StringTokenizer tokens = new StringTokenizer(CLASS_PATH, PATH_SEPARATOR);
		while (tokens.hasMoreTokens()) {
			File file = new File(tokens.nextToken());
			if (file.exists()) {
				if (file.isDirectory()) {
					// The extra 1 also strips the separator after the root, so "/cp/java/lang"
					// with root "/cp" (length 3, offset 4) becomes "java/lang".
					checkDirectoryContents(file, pack, file.getAbsolutePath().length() + 1, inclSub);
				} else {
					try {
						// A failure on one entry is printed and the loop goes on with the
						// remaining class path entries.
						checkJARFileContents(file, pack, null, inclSub);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Convenience constructor to check a JAR file for the classes of a package and its subpackages.
	 * 
	 * @param jarFile
	 * @param packageName
	 */
	public ListPackageContents(File jarFile, String packageName) {
		try {
			// With no Package given, the name is used as it stands and subpackages are always
			// included.
			checkJARFileContents(jarFile, null, packageName, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * As the listFiles filter, this keeps existing directories and files ending in ".class", and
	 * drops anything that no longer exists.
	 */
	public boolean accept(File pathName) {
		if (pathName.exists()) {
			if (pathName.isDirectory()) return true;
		} else {
			return false;
		}
		
		try {
			return pathName.getName().endsWith(CLASS_EXTENSION);
		} catch (Exception e) {
			return false;
		}
	}
	
	private void checkDirectoryContents(File directory, Package pack, int dirNameL, boolean inclSub) {
		File[] files = directory.listFiles(this);
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// This is the path relative to the class path root, in dotted form, such as
			// "java.lang" for a directory or "java.lang.String.class" for a file.
			String pName = file.getAbsolutePath().substring(dirNameL).replaceAll(fileRegex, ".");
			if (file.exists()) {
				/*
				 * If the file is a directory, and the package we are checking
				 * matches the package we have, either exactly or if we are
				 * considering sub-directories, then enter the directory. 
				 */
				Debugger.debug(file + ", " + pack + ", " + pName);
				// A directory is entered when its dotted name starts the package name, as an
				// ancestor "java" does for "java.lang", or, with subpackages wanted, when it lies
				// under the package.
				if (file.isDirectory() && (pack.getName().startsWith(pName) || (inclSub && pName.startsWith(pack.getName())))) {
					checkDirectoryContents(file, pack, dirNameL, inclSub);
				} else {
					String filePath = file.getAbsolutePath();
					String className = filePath.substring(dirNameL,filePath.length());
					className = className.replace(FILE_SEPARATOR.charAt(0), '.'); // replace the file separator by .
					if (isInPackage(className, pack.getName(), inclSub)) {
						className = className.substring(0, className.length() - CLASS_EXTENSION.length());
						try {							
							// Loading initializes each class, so its static initializers run;
							// classes that cannot be found, linked or initialized are skipped.
							packageContents.add(Class.forName(className, true, ClassLoader.getSystemClassLoader()));
						} catch (ClassNotFoundException e) {
						} catch (LinkageError e) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * Whether the name is a class file name, such as "java.lang.String.class", of a class of the
	 * package, or of a package below it when subpackages are wanted.
	 */
	private static boolean isInPackage(String classFileName, String packageName, boolean inclSub) {
		if (!classFileName.endsWith(CLASS_EXTENSION)) {
			return false;
		}
		// For package "java.lang" the prefix is "java.lang.", so "java.lang.String" matches.
		// "java.lang.ref.Reference" matches only with inclSub, because a dot follows the prefix.
		// An empty package name matches names with no dot at all.
		String prefix = packageName.length() == 0 ? "" : packageName + ".";
		String className = classFileName.substring(0, classFileName.length() - CLASS_EXTENSION.length());
		return className.startsWith(prefix) && (inclSub || className.indexOf('.', prefix.length()) < 0);
	}
	
	private void checkJARFileContents(File jarFile, Package pack, String packageName, boolean inclSub) throws Exception {
		if (pack != null) {
			packageName = pack.getName();
		}
		URL[] urls = {new URL("file:".concat(jarFile.getAbsolutePath()))};
		// The system class loader is the parent, so it is asked first for each class.
		URLClassLoader classLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
		
		InputStream is = new BufferedInputStream(new FileInputStream(jarFile));
		JarInputStream jis = new JarInputStream(is);
		try {
			JarEntry entry;
			while ((entry = jis.getNextJarEntry()) != null) {
				try {
					// JAR entry names always use '/', whatever the platform separator.
					String className = entry.getName().replace('/', '.');
					if (isInPackage(className, packageName, inclSub)) {
						className = className.substring(0, className.length() - CLASS_EXTENSION.length());
						packageContents.add(Class.forName(className, true, classLoader));
					}
				} catch (Exception e) {
				} catch (LinkageError e) {
				}
			}
		} finally {
			// Closing the outer stream also closes the wrapped file stream.
			jis.close();
		}
	}
	
	/**
	 * The caller gets this object's own list, so any change made to it is seen here too.
	 */
	public ArrayList<Class> getPackageContents() {
		return packageContents;
	}
	
	public static void main(String[] args) {
		ListPackageContents lpc = new ListPackageContents(Package.getPackage("java.lang"),true);
		Iterator iter = lpc.getPackageContents().iterator();
		while (iter.hasNext()) {
			Object item = iter.next();
			System.out.println(item);
		}
	}
}
