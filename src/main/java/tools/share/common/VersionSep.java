/*
 * Splits a dotted version string into segments and compares it with another one segment by
 * segment, using String.compareTo on each pair of segments.
 */
package tools.share.common;

public class VersionSep {
	String versions[];

	public VersionSep(String version) {
		versions = version.split("\\.");
	}

	public String getVersionNo(int verno) {
		// Returns null for an index past the last segment.
		return versions.length <= verno ? null : versions[verno];
	}

	public int compareTo(String cmpversion) {
		String cmpvers[] = cmpversion.split("\\.");
		int rc = 0;
		for (int ii = 0; ii < versions.length; ii++) {
			if (cmpvers.length <= ii) {
				// When cmpversion runs out of segments first, this version counts as greater.
				return 1;
			} else if ((rc = versions[ii].compareTo(cmpvers[ii])) != 0) {
				return rc;
			}
		}
		return rc;
	}

	public static int compareVersion(String version1, String version2) {
		return new VersionSep(version1).compareTo(version2);
	}
}
