/*
 * Declares the single download entry point that Controller implements.
 */
package com.solvolia.activity.home;

public interface Controllerinterface {
	public void DownFile();

}
