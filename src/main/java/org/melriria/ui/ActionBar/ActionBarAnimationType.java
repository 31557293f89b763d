package org.melriria.ui.ActionBar;

/** How a screen enters or leaves: fade, grow from / shrink to a point, or slide up-to-down / down-to-up. */
public enum ActionBarAnimationType {
    ALPHA,
    EXPAND,
    COLLAPSE,
    UTD,
    DTU
}
