/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. BattleCanvas only
 * holds one; it calls none of its drawing methods.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
