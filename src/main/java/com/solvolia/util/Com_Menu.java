package com.solvolia.util;

/**
 * Option menu of the main screen. It is the same menu as Share_Menu, whose statics
 * (createMenu, optionsItemSelected) it inherits.
 */
public class Com_Menu extends Share_Menu {
}
