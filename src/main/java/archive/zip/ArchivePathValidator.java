/*
 * Checks ZIP entry names one at a time and returns each in canonical slash-separated form. It
 * rejects absolute or drive-letter paths, backslashes, NUL characters, empty, '.' or '..'
 * components, and names Windows cannot store. One instance must see every entry of an archive,
 * because its sets remember each accepted path both exactly and lower-cased after NFC
 * normalization. A later duplicate, a case or Unicode variant, or a clash between file and
 * directory paths is therefore rejected.
 */
package archive.zip;

import com.valvivik.scrcpy.archive.ArchiveException;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;

public final class ArchivePathValidator {

    public final HashSet allPaths = new HashSet();
    public final HashSet allPathsLower = new HashSet();
    public final HashSet filePaths = new HashSet();
    public final HashSet dirPaths = new HashSet();
    public final HashSet filePathsLower = new HashSet();
    public final HashSet dirPathsLower = new HashSet();

    public static ArchiveException unsafeEntry(String message) {
        return new ArchiveException("ZIP_ENTRY_UNSAFE", message);
    }

    // Validates an entry name and records it to detect duplicates and file/directory prefix clashes.
    public final String normalizePath(String name, boolean isDir) throws ArchiveException {
        if (name == null || name.isEmpty() || name.indexOf(0) >= 0 || name.indexOf('\\') >= 0 || name.startsWith("/") || name.matches("^[A-Za-z]:.*")) {
            throw unsafeEntry("归档包含绝对路径或非法分隔符");
        }
        while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        if (name.isEmpty()) return "";
        String[] parts = name.split("/", -1);
        // Limits: at most 128 components, each at most 255 UTF-8 bytes, and a whole path of at
        // most 4096 chars.
        if (parts.length > 128) {
            throw new ArchiveException("ZIP_LIMIT_EXCEEDED", "归档目录层级超过限制");
        }
        StringBuilder valid = new StringBuilder();
        for (int index = 0; index < parts.length; index++) {
            String part = parts[index];
            if (part.isEmpty() || ".".equals(part) || "..".equals(part) || part.getBytes(StandardCharsets.UTF_8).length > 255) {
                throw unsafeEntry("归档包含越界或非法路径组件");
            }
            boolean windowsInvalid = part.endsWith(".") || part.endsWith(" ");
            for (int charIndex = 0; charIndex < part.length() && !windowsInvalid; charIndex++) {
                char ch = part.charAt(charIndex);
                windowsInvalid = ch < 0x20 || "<>:\"|?*".indexOf(ch) >= 0;
            }
            int dot = part.indexOf('.');
            // Device names are checked on the text before the first dot, so 'nul.txt' is rejected
            // while 'com10' passes.
            String base = (dot < 0 ? part : part.substring(0, dot)).toUpperCase(Locale.ROOT);
            if (windowsInvalid || "CON".equals(base) || "PRN".equals(base) || "AUX".equals(base) || "NUL".equals(base) || base.matches("COM[1-9]") || base.matches("LPT[1-9]")) {
                throw unsafeEntry("归档包含越界或非法路径组件");
            }
            if (valid.length() > 0) valid.append('/');
            valid.append(part);
            String parent = valid.toString();
            String parentLower = Normalizer.normalize(parent, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
            // Each component but the last is recorded as a directory before the clash check, and
            // nothing recorded is removed when a later check throws.
            if (index < parts.length - 1) {
                dirPaths.add(parent);
                dirPathsLower.add(parentLower);
            }
            // A file 'a' followed by 'a/b' fails here; 'a/b' followed by file 'a' fails at the
            // directory check below.
            if ((filePaths.contains(parent) || filePathsLower.contains(parentLower)) && index < parts.length - 1) {
                throw unsafeEntry("归档存在文件与子路径前缀冲突");
            }
        }
        String result = valid.toString();
        if (result.length() > 4096 || !allPaths.add(result)) {
            throw unsafeEntry("归档包含重复路径");
        }
        String lower = Normalizer.normalize(result, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
        // 'Readme.txt' then 'README.TXT' passes the exact check above but fails here.
        if (!allPathsLower.add(lower)) throw unsafeEntry("归档包含大小写或 Unicode 规范化冲突");
        if (!isDir) {
            if (dirPaths.contains(result) || dirPathsLower.contains(lower)) {
                throw unsafeEntry("归档存在目录与文件前缀冲突");
            }
            filePaths.add(result);
            filePathsLower.add(lower);
        }
        return result;
    }
}
