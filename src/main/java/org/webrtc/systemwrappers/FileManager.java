/*
 * Builds media, log and temp folder paths under a fixed root and creates each folder on demand; it
 * also checks paths and makes parent folders for files, signalling failure with an empty string or
 * -1.
 */
package org.webrtc.systemwrappers;

import android.content.Context;

import java.io.File;

public class FileManager {
	private final String separator = "/";
	private String runningPath;
	private final String mediaFolderName            = "media";
	private final String logFolderName              = "log";
	private final String tempFolderName             = "temp";

	public FileManager(Context context) {
		runningPath = "/sdcard";
	}

	public String GetRunningPathAndroid() {
		return runningPath;
	}

	public String GetMediaFolderAndroid() {
		// For the fixed root this gives "/sdcard/media/", with a trailing slash.
		final String mediaPath = runningPath + "/" + mediaFolderName +
				separator;

		File mediaFolder = new File(mediaPath);
		if (mediaFolder.exists()) {
			return mediaPath;
		} else {
			// mkdir creates only the last level, so this fails when the root is missing.
			if (mediaFolder.mkdir()) {
				return mediaPath;
			}
		}

		// An empty string means the folder neither existed nor could be made, so callers must
		// check for it.
		return "";
	}

	public String GetOutputLogFolderAndroid() {
		final String logPath = runningPath + "/" + logFolderName +
				separator;

		File logFolder = new File(logPath);
		if (logFolder.exists()) {
			return logPath;
		} else {
			if (logFolder.mkdir()) {
				return logPath;
			}
		}

		return "";
	}

	public String GetTempFolderAndroid() {
		final String tempPath = runningPath + "/" + tempFolderName +
				separator;

		File tempFolder = new File(tempPath);
		if (tempFolder.exists()) {
			return tempPath;
		} else {
			if (tempFolder.mkdir()) {
				return tempPath;
			}
		}

		return "";
	}

	public boolean IsPathExistsAndroid(final String path) {
		File f = new File(path);
		// exists is true for directories as well as files, unlike isFile below.
		return f.exists();
	}

	public boolean IsFileExistsAndroid(final String file) {
		File f = new File(file);
		return f.isFile();
	}

	public int CreateFilePathAndroid(final String file) {
		// Remove the file name.
		String path = file.substring(0, file.lastIndexOf(separator));
		File f = new File(path);
		if (!IsPathExistsAndroid(path)) {
			// We need to create the folders to the file.
			if (!f.mkdirs()) {
				return -1;
			}
		}
		return 0;
	}
}
