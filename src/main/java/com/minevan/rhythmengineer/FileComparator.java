package com.minevan.rhythmengineer;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator<File> {
	final Browser browser;

	FileComparator(Browser browser) {
		this.browser = browser;
	}

	/**
	 * Boolean.compare puts false first, so a folder (!isDirectory() is false) sorts before a file.
	 */
	public int compare(File file1, File file2) {
		// Folders before files; equal otherwise, so the sort keeps the name order.
		return Boolean.compare(!file1.isDirectory(), !file2.isDirectory());
	}
}
