package net.ch2.pc8.imouto.person;

import net.ch2.pc8.imouto.Mediator;

import org.eclipse.swt.graphics.Color;

/**
 * トークウィンドウで話す人（いもうと、おにいちゃん）の基底クラス。
 */
public abstract class Person {

	/** Mediatorオブジェクト */
	protected Mediator mediator;

	/** 名前 */
	protected String name;

	/** 名前の色 */
	private Color color;

	/**
	 * @param mediator Mediatorオブジェクト
	 * @param name 名前。
	 * @param color 名前の色。
	 */
	public Person(Mediator mediator, String name, Color color) {
		// The SWT Color is kept as given and is never disposed here, so whoever created it must
		// keep it alive while this person is shown.
		this.mediator = mediator;
		this.name = name;
		this.color = color;
	}

	/**
	 * @return 名前
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return 名前の色
	 */
	public Color getColor() {
		return color;
	}
}
