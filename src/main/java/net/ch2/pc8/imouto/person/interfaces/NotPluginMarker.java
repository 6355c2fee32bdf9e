package net.ch2.pc8.imouto.person.interfaces;

/**
 * プラグインではないことを示すマーカーインターフェイス。
 */
public interface NotPluginMarker {

}
