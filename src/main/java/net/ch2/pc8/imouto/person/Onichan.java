package net.ch2.pc8.imouto.person;

import net.ch2.pc8.imouto.Mediator;

import org.eclipse.swt.graphics.Color;

/**
 * Only the constructor arguments and the name shown by toString are defined here.
 */
public class Onichan extends Person {

	/**
	 * 
	 * @param name おにいちゃんの名前。
	 * @param color 名前の色。
	 */
	public Onichan(Mediator mediator, String name, Color color) {
		super(mediator, name, color);
	}
	
	/**
	 * おにいちゃんの名前を表示する。
	 * @return おにいちゃんの名前。
	 */
	public String toString() {
		return getName();
	}

}
