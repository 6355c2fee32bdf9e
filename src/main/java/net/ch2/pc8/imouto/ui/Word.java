/*
 * Pairs a line of text with an optional voice file; the String constructor always wraps the name
 * in a File, but the other two allow no voice, so getVoice can return null.
 */
package net.ch2.pc8.imouto.ui;

import java.io.File;

public class Word {
	private String typing;
	private File voice;

	public Word(String typing, String voiceFileName) {
		this.typing = typing;
		voice = new File(voiceFileName);
	}

	/**
	 * @param typing
	 * @param voice nullでもＯＫ
	 */
	public Word(String typing, File voice) {
		this.typing = typing;
		this.voice = voice;
	}
	
	public Word(String typing) {
		this.typing = typing;
		this.voice = null;
	}
	
	public String getTyping() {
		return typing;
	}
	
	/**
	 * @return nullの場合あり
	 */
	public File getVoice() {
		return voice;
	}
}
