/*
 * Holds a bundled database file name and two resource ids in TextSpan; the constructor passes the
 * version id before the preference key id.
 */
package unnamed;

/**
 * A bundled database file with the string resources of its version preference key and of its
 * current version. DbAssetCopier reads the key from endIndex and the version from startIndex.
 */
public final class DatabaseVersionInfo extends TextSpan {
    public DatabaseVersionInfo(String fileName, int preferenceKeyResId, int versionResId) {
        super(fileName, versionResId, preferenceKeyResId);
    }
}
