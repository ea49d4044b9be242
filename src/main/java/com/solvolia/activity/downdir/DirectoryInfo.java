/*
 * Mutable holder of a parent directory, a current directory and two string lists.
 */
package com.solvolia.activity.downdir;

import java.util.ArrayList;

public class DirectoryInfo {
	public String fatherDirectory;
	public String currentDirectory;
	public ArrayList<String> directoryName;
	public ArrayList<String> childDirectoryContain;
}
