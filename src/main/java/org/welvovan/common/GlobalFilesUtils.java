package org.welvovan.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public final class GlobalFilesUtils {

	public static void closeQuietly(Closeable c) {
		IOUtils.closeQuietly(c);
	}

	/**
	 * Writes the text as UTF-8, making the folder first. With rewrite the file is written afresh,
	 * otherwise the text is appended. Errors are printed.
	 */
	public static void saveToFile(File file, StringBuilder text, boolean rewrite) {
		try {
			FileUtils.writeStringToFile(file, text.toString(), StandardCharsets.UTF_8, !rewrite);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The name without its extension, for example "site.json" gives "site".
	 */
	public static String getFileName(String name) {
		return FilenameUtils.removeExtension(name);
	}

	public static String getStringFromFile(File file) throws IOException {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	/**
	 * Removes the characters that a file name cannot hold, for example "A/B: C?" gives "AB C".
	 */
	public static String createValidFileName(String name) {
		if (name == null)
			return null;
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "");
	}

	public static void deleteDirectory(File dir) {
		FileUtils.deleteQuietly(dir);
	}
}
