/*
 * Plain record of string fields that FileScan fills for each file or folder it lists.
 */
package com.solvolia.activity.upload;

public class DirectoryInfo {
	
	public static class DirectoryInfos {
		
	   public String currentDirectory;
	   public String directoryName;
	   public String childDirectoryContain;
	   public String fatherDirectory;
	   public String isDirect;
	   public String meidId;
	   public String check;
	}
}
