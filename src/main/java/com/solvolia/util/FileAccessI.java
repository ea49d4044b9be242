/*
 * Reads and writes blocks of one file at given offsets and can split a file into numbered part
 * files. The constructor opens the file read-write and seeks to nPos, so writes continue from that
 * point; getContent seeks to its own start for each read. The read, write and close methods are
 * synchronized so seek-and-read steps on a shared instance do not interleave; oSavedFile is
 * transient, so an open handle is never serialized.
 */
package com.solvolia.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.NumberFormat;

/**
 * 文件具体的存取
 * 把文件块写到具体硬盘位置去，以及从指定硬盘位置读取指定数量转换为数据流
 */
public class FileAccessI implements Serializable {
	transient RandomAccessFile oSavedFile;
	long nPos;

	public FileAccessI() throws IOException {
		this("", 0);
	}

	public FileAccessI(String sName, long nPos) throws IOException {
		oSavedFile = new RandomAccessFile(sName, "rw");
		this.nPos = nPos;
		oSavedFile.seek(nPos);

	}

	public synchronized void close() throws IOException {
		oSavedFile.close();
	}

	/**
	 * Writes at the current file pointer, which then moves forward; returns nLen on success and -1
	 * if the write fails.
	 */
	public synchronized int write(byte[] b, int nStart, int nLen) {
		int n = -1;
		try {
			oSavedFile.write(b, nStart, nLen);
			n = nLen;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return n;
	}
public  class  Detail{
	public int length;
	public byte[] b;
}
	/**
	 * Reads from offset nStart towards end offset length, at most 102400 bytes per call: nStart 0
	 * and length 50000 give a 50000-byte buffer, nStart 0 and length 300000 give 102400.
	 * buffer.length holds the bytes actually read, -1 at end of file, or 0 if the read throws.
	 */
	public synchronized Detail getContent(long nStart, long length) {
		Detail buffer=new Detail();
		if (length-nStart< 1024*100) {
			buffer.b = new byte[Integer.valueOf(String.valueOf(length)) - Integer.valueOf(String.valueOf(nStart))];
		} else {
			buffer.b = new byte[Integer.valueOf(String.valueOf(1024*100))];

		}
		try {
			oSavedFile.seek(nStart);
			buffer.length = oSavedFile.read(buffer.b);
		} catch (IOException e) {

			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * 获取总长度
	 */
	public long getFileLength() {
		// Returns 0 when the length cannot be read.
		Long length = 0L;
		try {
			length = oSavedFile.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * 文件分割
	 * @param sPath源文件
	 * @param pPath目的地(如E:\just\)
	 * @param size(每次读取的K)每个文件多大
	 * @param kind(文件类型)
	 * @throws Exception
	 */
	public void cc(String sPath, String pPath, int size, String kind)
			throws Exception {

		File file = new File(sPath);// 源文件
		long lenth = file.length();// 源长度
		long nowRead = 0L;
		int temp = 1024;
		DataInputStream infile = new DataInputStream(new FileInputStream(
				sPath));

		try {
		byte[] arr = new byte[temp];
		// Part count is the length divided by size KB, rounded up: 2500 bytes with size 1 gives
		// (2500 + 1023) / 1024 = 3 parts named pPath + "0" + kind through pPath + "2" + kind; an
		// empty file makes none.
		for (int i = 0; i < (lenth + size * 1024 - 1) / (size * 1024); i++) {// i代表的是文件数
			DataOutputStream outfile = new DataOutputStream(
					new FileOutputStream(pPath +i+ kind));
			try {
			// Each part gets up to size reads of at most 1024 bytes; reaching the end of the input
			// closes both streams and returns early.
			for (int j = 0; j < size; j++) {
				int num = 0;
				num = infile.read(
						arr);
				if (num == -1) {
					outfile.close();
					infile.close();
					return;
				}
				nowRead += num;
				outfile.write(arr, 0, num);
				double d = 1000L * nowRead / lenth / 1000.0;
				NumberFormat format = NumberFormat.getInstance();
				format.setMaximumFractionDigits(2);

			}
			} finally {
			outfile.close();
			}
		}

		} finally {
		infile.close();
		}
	}
}
