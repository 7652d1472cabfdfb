package persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesFileTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savedValuesReadBackAndDiscardedFileIsGone() throws Exception {
        File settings = new File(temp.getRoot(), "valvivik/settings");
        PropertiesFile file = new PropertiesFile("Test", temp.getRoot(), settings, "a.properties");
        file.initialize();
        assertNull(file.load());

        Properties properties = new Properties();
        properties.setProperty("settingsRevision", "2");
        properties.setProperty("cursorHaloScale", "1.5");
        assertTrue(file.save(properties, "test"));
        assertEquals(properties, file.load());

        file.discard();
        assertNull(file.load());
        assertTrue(new File(settings, "a.properties.corrupt").isFile());
    }
}
