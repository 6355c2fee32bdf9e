/*
 * Offers static debug hooks whose bodies are empty, so calls do nothing, though callers still
 * evaluate the arguments they pass.
 */
package net.ch2.pc8.imouto.util;

import java.io.FileWriter;
import java.text.SimpleDateFormat;

/**
 * デバッグ用クラス
 */
public class Debugger {
	
	private static final boolean isDebug = false;
	private static final boolean writeFile = false;
	
	static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
	static FileWriter fw;
	
	private Debugger(){}
	
	public static void debug(Object message){}
	
	public static void debug(Object[] messages){}

}
