package app.discovery;

import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.Main;
import com.valvivik.scrcpy.ServerHarness;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MdnsServiceTest {

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    @Test
    public void registrationAttemptAndResultAreLogged() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            // The started server's own instance registers again (Robolectric dropped the first one with its reset).
            Main.mdnsService.register();
        } finally {
            System.setOut(original);
        }
        String text = log.toString(StandardCharsets.UTF_8.name());
        assertTrue(text, text.contains("MdnsService 发起 mDNS 注册: ") && text.contains(" _valvivik._tcp 端口 19870"));
        assertTrue(text, text.contains("MdnsService mDNS 注册成功: "));
    }
}
