/*
 * One LogDumper thread runs "logcat -v time", keeps the lines whose tag carries this process's pid
 * and appends them to the log file, truncating the file once it grows past the size limit. start()
 * and stop() are synchronized, so at most one dumper exists through them. stop() clears the
 * running flag and destroys the logcat process, which ends the blocking read so the thread reaches
 * its cleanup.
 */
package com.solvolia.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * 崩溃日志：把本进程的logcat输出写到 <ext>/nds/syslog.log（EnvironmentShare.LOG_FILENAME），
 * 文件超过 EnvironmentShare.LOG_MAX_SIZE 时重新写起。
 */
public class LogcatHelper {
	private static LogcatHelper instance;
	private LogDumper logDumper;

	/**
	 * The context is not used.
	 */
	public static synchronized LogcatHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LogcatHelper();
		}
		return instance;
	}

	private LogcatHelper() {
	}

	public synchronized void start() {
		if (logDumper == null) {
			String dir = Environment.getExternalStorageDirectory() + "/nds/";
			logDumper = new LogDumper(String.valueOf(android.os.Process.myPid()), dir);
			logDumper.start();
		}
	}

	public synchronized void stop() {
		if (logDumper != null) {
			logDumper.stopLogs();
			// Cleared so that a later start() builds a fresh dumper, since a finished thread can't
			// be started again.
			logDumper = null;
		}
	}

	private static class LogDumper extends Thread {
		private final Pattern pidPattern;
		private final String dir;
		private volatile boolean running = true;
		private Process logcatProc;

		LogDumper(String pid, String dir) {
			// For pid 1234 this matches "(1234):" as well as a padded "( 1234):".
			this.pidPattern = Pattern.compile("\\(\\s*" + pid + "\\):");
			this.dir = dir;
		}

		void stopLogs() {
			running = false;
			synchronized (this) {
				if (logcatProc != null) {
					logcatProc.destroy();
				}
			}
		}

		@Override
		public void run() {
			BufferedReader reader = null;
			FileOutputStream out = null;
			try {
				File folder = new File(dir);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				File logFile = new File(folder, EnvironmentShare.LOG_FILENAME);
				Process proc = Runtime.getRuntime().exec(
						new String[] { "logcat", "-v", "time" });
				// Stored before running is checked, so a stopLogs racing with exec either destroys
				// the process itself or is seen just below.
				synchronized (this) {
					logcatProc = proc;
				}
				if (!running) {
					proc.destroy();
					return;
				}
				reader = new BufferedReader(new InputStreamReader(
						proc.getInputStream()), 1024);
				out = new FileOutputStream(logFile, true);
				String line;
				while (running && (line = reader.readLine()) != null) {
					// Only this process's lines; "-v time" prints "Tag(  pid):".
					if (!pidPattern.matcher(line).find()) {
						continue;
					}
					// Checked for each kept line; past the limit the file is reopened without
					// append, so it starts again from empty.
					if (logFile.length() > EnvironmentShare.LOG_MAX_SIZE) {
						out.close();
						out = new FileOutputStream(logFile, false);
					}
					out.write((line + "\n").getBytes("UTF-8"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				synchronized (this) {
					if (logcatProc != null) {
						logcatProc.destroy();
						logcatProc = null;
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
