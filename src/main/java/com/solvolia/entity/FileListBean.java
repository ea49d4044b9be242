package com.solvolia.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson target of a file listing reply: the "files" array.
 */
public class FileListBean extends BaseBean {

	/**
	 * Starts empty, so callers can take getFiles().size() of a bean made with new FileListBean().
	 */
	private List<FileBean> files = new ArrayList<FileBean>();

	public List<FileBean> getFiles() {
		return files;
	}

}
