package org.welvovan.common.helpers;

public final class JavaHelper {

	private static String os() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isWindows() {
		return os().contains("win");
	}

	public static boolean isMac() {
		return os().contains("mac");
	}

	/**
	 * Linux, the BSDs and other Unix systems.
	 */
	public static boolean isUnix() {
		String os = os();
		return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("bsd") || os.contains("sunos");
	}

	/**
	 * The Implementation-Version of the jar that holds the class, or null when run from classes.
	 */
	public static String getAppVersion(Class<?> cls) {
		return cls.getPackage().getImplementationVersion();
	}
}
