/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a Graphics as a
 * DirectGraphics. Only what BattleCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
		};
	}
}
