/*
 * Static checks used by ExpansionFileHandler: package-name and OBB file-name patterns, and a
 * canonical-path resolution that keeps the target file directly inside
 * <sharedRoot>/Android/obb/<package>.
 */
package com.valvivik.scrcpy.handler;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public final class ExpansionFilePolicy {
    /**
     * Needs at least two dot-separated segments, each starting with a letter: "com.example"
     * matches, while "example" and "com..x" do not.
     */
    private static final Pattern PACKAGE_PATTERN =
            Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");

    private ExpansionFilePolicy() {
    }

    public static boolean isValidPackageName(String packageName) {
        return packageName != null && PACKAGE_PATTERN.matcher(packageName).matches();
    }

    public static boolean isValidObbName(String fileName, String packageName) {
        if (!isValidPackageName(packageName) || fileName == null) {
            return false;
        }
        // Quoting makes the dots in the package name literal. For "com.example.game",
        // "main.12.com.example.game.obb" matches but "main.12.comXexample.game.obb" does not.
        String quoted = Pattern.quote(packageName);
        return fileName.matches("^(main|patch)\\.[0-9]+\\." + quoted + "\\.obb$");
    }

    public static java.io.File resolveTarget(
            java.io.File sharedRoot,
            String packageName,
            String fileName) throws java.io.IOException {
        if (!isValidObbName(fileName, packageName)) {
            throw new SecurityException("非法 OBB 包名或文件名");
        }
        java.io.File obbRootCandidate = new java.io.File(sharedRoot, "Android/obb");
        java.io.File packageDirCandidate = new java.io.File(sharedRoot, "Android/obb/" + packageName);
        // Canonical paths resolve symlinks and "..", so the checks compare real locations. The
        // trailing separator on root stops a sibling such as "obbX" from passing the prefix test.
        java.io.File obbRoot = obbRootCandidate.getCanonicalFile();
        java.io.File directory = packageDirCandidate.getCanonicalFile();
        String root = obbRoot.getPath() + java.io.File.separator;
        if (!directory.getPath().startsWith(root)) {
            throw new SecurityException("OBB 目标目录越界");
        }
        java.io.File targetCandidate = new java.io.File(directory, fileName);
        java.io.File target = targetCandidate.getCanonicalFile();
        // The canonical target must sit directly in the package directory, so a file-name symlink
        // cannot redirect the write elsewhere.
        if (!target.getParentFile().equals(directory)) {
            throw new SecurityException("OBB 目标路径越界");
        }
        return target;
    }
}
