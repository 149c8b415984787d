package org.zaldatro.trackccforandroid;

/**
 * A dotted version such as "7.7" or "7.7.1", compared part by part as numbers; a missing part
 * counts as 0, so "7.7" equals "7.7.0". A part that is not a number throws NumberFormatException.
 */
public class Version implements Comparable<Version> {
	private final int[] mParts;

	public Version(String version) {
		String[] parts = version.trim().split("\\.");
		mParts = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			mParts[i] = Integer.parseInt(parts[i]);
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < Math.max(mParts.length, other.mParts.length); i++) {
			int a = i < mParts.length ? mParts[i] : 0;
			int b = i < other.mParts.length ? other.mParts[i] : 0;
			if (a != b)
				return Integer.compare(a, b);
		}
		return 0;
	}
}
