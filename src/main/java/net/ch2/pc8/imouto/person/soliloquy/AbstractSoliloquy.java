package net.ch2.pc8.imouto.person.soliloquy;

/**
 * <p>独り言（台詞や沈黙）を表す抽象クラス。</p>
 *
 */
public abstract class AbstractSoliloquy {

}
