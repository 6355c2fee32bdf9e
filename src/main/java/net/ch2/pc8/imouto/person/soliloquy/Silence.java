package net.ch2.pc8.imouto.person.soliloquy;

/**
 * <p>いもうとの台詞を変える時に生じる沈黙。</p>
 *
 */
public class Silence extends AbstractSoliloquy{

	/** 無言でいるミリ秒数（ミリセカンド） */
	private long time;
	
	/**
	 * 沈黙の長さを指定して生成する
	 * @param time ミリ秒
	 */
	public Silence(long time){
		this.time = time;
	}
	
	/**
	 * 文字列から生成する。数値でなければ2000ミリ秒になる
	 * @param str
	 */
	public Silence(String str){
		try {
			time = Long.parseLong(str);
		} catch (NumberFormatException nfe) {
			time = 2000;
		}
	}

	/**
	 * 既定の2000ミリ秒で生成する
	 */
	public Silence(){
		time = 2000;
	}
	
	/**
	 * @return time
	 */
	public long getTime() {
		return time;
	}
	
	/**
	 * @return 沈黙の長さを表す文字列
	 */
	public String toString(){
		// For example, the default instance prints "<2000msecs.>".
		return new StringBuilder().append("<").append(time).append("msecs.>").toString();
	}

}
