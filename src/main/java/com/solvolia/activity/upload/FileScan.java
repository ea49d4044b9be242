/*
 * Lists the direct children of one folder, skips names starting with a dot, and returns them
 * sorted with ComparatorAsc. Each folder entry records how many visible items it holds, written as
 * "(n)". Each file entry records a media id looked up through MediaUtil for image or video types,
 * otherwise "0". Folders whose contents cannot be listed are left out.
 */
package com.solvolia.activity.upload;

import android.content.Context;

import com.solvolia.activity.SystemInfo;
import com.solvolia.activity.upload.DirectoryInfo.DirectoryInfos;
import com.solvolia.util.ComparatorAsc;
import com.solvolia.util.media.MediaUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 这是一个扫描某个目录中的文件，并得到它下级文件和目录信息的方法类
 *
 */
public class FileScan {
	
	/**
	 * 定义过滤函数，过滤不是正常文件
	 */
	FilenameFilter fileter = new FilenameFilter() {
		
		// Used to count a subfolder's items, so hidden entries do not add to its "(n)" count.
		public boolean accept(File dir, String fileName) {			
			return !fileName.startsWith(".");
		}
	};
	
	/**
	 * 这是传递来的参数是一个文件夹全路径，最后返回得到的是它排序后的下级文件和目录
	 * @param filePathString
	 * @param context
	 * @return
	 */
	public ArrayList<DirectoryInfos> getFileDirectory(String filePathString, Context context) {
		// A path that is not a folder, or cannot be listed, yields an empty list.
		File fileUp2 = new File(filePathString);
		//在这里创建一个封装该文件夹下级目录情况的结果集
		ArrayList<DirectoryInfos> directoryInfos = new ArrayList<DirectoryInfos>();
		getFileList(fileUp2, directoryInfos,context);
		// 对于下级目录进行排序
		Collections.sort(directoryInfos, new ComparatorAsc());
		return directoryInfos;
	}
	
	/**
	 * 把给出的当前目录下的直接子文件和子目录信息存储到集合当中去
	 * @param currentFile
	 * @param folderpaths
	 * @param context
	 */
	private void getFileList(File currentFile, ArrayList<DirectoryInfos> folderpaths, Context context){
		
		try{
			//确定是一个文件夹
			if(currentFile.isDirectory()){
				// listFiles returns null when the folder cannot be read; the next check turns that
				// into no entries.
				File[] childFileGroup = currentFile.listFiles();
				if(childFileGroup != null){
					for(int i = 0; i < childFileGroup.length; i++){				
						//得到子文件的绝对路径						
						String childFileString = childFileGroup[i].getAbsolutePath();
						// The name taken below is the text after the last '/':
						// "/sdcard/DCIM/a.jpg" gives "a.jpg".
						File childFile = new File(childFileString);
						
						// 得到子文件的名字
						String childFileName = childFileString.substring(childFileString.lastIndexOf("/")+1);
						
						// 在这里过滤掉所有隐藏文件
						if (!(childFileName.startsWith("."))) {
							if(!(childFile == null)) {										
								// 如果子文件是一个目录							
								if(childFile.isDirectory() && !(childFile == null)){				
									// Listing also tests readability: a null result drops this
									// folder from the results.
									File[] childChildfiles = childFile.listFiles(fileter);
									// 在这里过滤掉无法列出内容的目录
									if (childChildfiles != null) {
										// 在这里封装目录中的信息									
										DirectoryInfos directoryInfo = new DirectoryInfos();
										directoryInfo.directoryName = childFileName;
										directoryInfo.isDirect = "yes";
										directoryInfo.check = "false";
										// 在这里采用(file.size())的方式表示	
										directoryInfo.childDirectoryContain = "(" + childChildfiles.length + ")";
										directoryInfo.currentDirectory = childFileString;
										directoryInfo.fatherDirectory = childFile.getParent();
										// Folders carry no media id, so "0" is stored.
										int meidId = 0;
										directoryInfo.meidId = String.valueOf(meidId);
										folderpaths.add(directoryInfo);												
									}
								// 如果子文件是文件
								}else {					
									DirectoryInfos directoryInfo = new DirectoryInfos();
									directoryInfo.directoryName = childFileName;
									directoryInfo.isDirect = "no";
									directoryInfo.childDirectoryContain = "";
									directoryInfo.check = "false";
									directoryInfo.currentDirectory = childFileString;
									directoryInfo.fatherDirectory = childFile.getParent();
									// 根据文件类型取得图片或视频的媒体ID
									int lastIndexOfPoint = childFileName.lastIndexOf(".");
									String fileType = childFileName.substring(lastIndexOfPoint + 1);
									// Level 2 looks up an image thumbnail id and level 6 a video
									// one; other levels keep 0.
									int level = SystemInfo.getLevel(fileType);
									int meidId = 0;
									if (level == 2) {
										// 得到数据库图片ID
										meidId = MediaUtil.getImageThumbnail(context, childFileString);
									}else if (level == 6) {
										// 得到数据库视频ID
										meidId = MediaUtil.getVideoThumbnail(context, childFileString);
									}									
									directoryInfo.meidId = String.valueOf(meidId);
									folderpaths.add(directoryInfo);													
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			// Any error ends the loop; entries already added stay in the list and are still sorted
			// by the caller.
			e.printStackTrace();
		}
	}
}
