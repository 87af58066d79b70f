/*
 * Measures and empties the app's internal and external cache directories. getTotalCacheSize sums
 * file lengths recursively through getFolderSize and formats the total with getFormatSize.
 * clearAllCache deletes everything inside both directories but keeps the two directories
 * themselves.
 */
package com.torranor.tangsong.tools;

import java.io.File;
import java.text.DecimalFormat;

import android.content.Context;

/**
 * Size and clearing of the app's cache folders (internal and external).
 */
public class DataCleanManager {
	public static String getTotalCacheSize(Context context) {
		long size = getFolderSize(context.getCacheDir());
		// getExternalCacheDir can return null when external storage is unavailable, and
		// getFolderSize counts a null folder as 0.
		size += getFolderSize(context.getExternalCacheDir());
		return getFormatSize(size);
	}

	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	private static long getFolderSize(File file) {
		long size = 0;
		File[] files = file == null ? null : file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getFolderSize(f) : f.length();
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children go first because File.delete fails on a directory that still holds
				// files.
				deleteContents(f);
				f.delete();
			}
		}
	}

	// e.g. "0.0Byte", "12.3KB", "1.2MB"
	private static String getFormatSize(long size) {
		DecimalFormat df = new DecimalFormat("0.0");
		// For example, 1536 bytes is not under 1024 but is under 1048576, so it prints as 1.5KB.
		if (size < 1024) {
			return df.format(size) + "Byte";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / 1024.0 / 1024) + "MB";
		}
		return df.format(size / 1024.0 / 1024 / 1024) + "GB";
	}
}
