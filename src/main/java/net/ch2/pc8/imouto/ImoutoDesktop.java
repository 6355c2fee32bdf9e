package net.ch2.pc8.imouto;

/*
 *
 * The main class of the IMouto Desktop.
 * Creates a Mediator.
 * 
 */
public class ImoutoDesktop {
	
	/**
	 * Starts the desktop by creating a Mediator and initializing it.
	 */
	public static void main(String[] args) {
		new Mediator().init();
	}
}
