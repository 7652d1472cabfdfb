package archive.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valvivik.scrcpy.archive.ArchiveException;

import org.junit.Test;

public class ArchivePathValidatorTest {

    private static void assertRejected(ArchivePathValidator validator, String name, boolean isDir) {
        try {
            validator.normalizePath(name, isDir);
            fail("accepted " + name);
        } catch (ArchiveException e) {
            assertEquals("ZIP_ENTRY_UNSAFE", e.code);
        }
    }

    @Test
    public void entriesThatEscapeTheTargetAreRejected() throws Exception {
        ArchivePathValidator validator = new ArchivePathValidator();
        assertEquals("dir/file.txt", validator.normalizePath("dir/file.txt", false));
        assertRejected(validator, "../evil.txt", false);
        assertRejected(validator, "a/../../evil.txt", false);
        assertRejected(validator, "/etc/passwd", false);
        assertRejected(validator, "C:/x.txt", false);
        assertRejected(validator, "a\\..\\b", false);
    }

    @Test
    public void duplicatesAndCaseCollisionsAreRejected() throws Exception {
        ArchivePathValidator validator = new ArchivePathValidator();
        validator.normalizePath("Readme.txt", false);
        assertRejected(validator, "README.TXT", false);
        assertRejected(validator, "Readme.txt", false);
        assertRejected(validator, "Readme.txt/inner", false);
    }
}
