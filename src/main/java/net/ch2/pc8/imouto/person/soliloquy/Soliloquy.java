package net.ch2.pc8.imouto.person.soliloquy;

/**
 * <p>いもうとの台詞を保持するクラス。</p>
 *
 */
public class Soliloquy extends AbstractSoliloquy{

	private String faceID;
	
	private String message;

	/**
	 * 表情と台詞から生成する
	 * @param faceID 表情ID
	 * @param message 台詞
	 */
	public Soliloquy(String faceID, String message){
		this.faceID = faceID;
		this.message = message;
	}
	
	/**
	 * @return faceID
	 */
	public String getFaceID() {
		return faceID;
	}
	
	/**
	 * @return message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return 表情IDと台詞を表す文字列
	 */
	public String toString(){
		// For example, face "0005" with message "hi" prints "<<0005+hi>>". A null message prints
		// as "null".
		return new StringBuilder().append("<<").append(getFaceID()).append("+").append(getMessage()).append(">>").toString();
	}

}
