package app.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvivik.scrcpy.ServerHarness;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpDiscoveryTest {

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    @Test
    public void probeOnLocalhostGetsAnnounceWithAddressForThatPeer() throws Exception {
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(5000);
            InetAddress server = InetAddress.getByName("127.0.0.1");
            // Other traffic is dropped without a reply; the probe after it still gets one.
            byte[] noise = "{\"magic\":\"other\",\"type\":\"probe\"}".getBytes(StandardCharsets.UTF_8);
            client.send(new DatagramPacket(noise, noise.length, server, 19871));
            byte[] announceOfOther = "{\"magic\":\"valvivik_discovery_v1\",\"type\":\"announce\"}".getBytes(StandardCharsets.UTF_8);
            client.send(new DatagramPacket(announceOfOther, announceOfOther.length, server, 19871));
            byte[] probe = "{\"magic\":\"valvivik_discovery_v1\",\"type\":\"probe\"}".getBytes(StandardCharsets.UTF_8);
            client.send(new DatagramPacket(probe, probe.length, server, 19871));

            byte[] buf = new byte[4096];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            client.receive(reply);
            JSONObject announce = new JSONObject(new String(buf, 0, reply.getLength(), StandardCharsets.UTF_8));
            assertEquals("valvivik_discovery_v1", announce.getString("magic"));
            assertEquals("announce", announce.getString("type"));
            assertEquals("127.0.0.1", announce.getString("host"));
            assertEquals("127.0.0.1", announce.getString("hostTarget"));
            assertEquals(19870, announce.getInt("servicePort"));
            assertTrue(announce.getString("deviceId").length() > 0);
            client.setSoTimeout(500);
            try {
                client.receive(reply);
                fail("a packet other than the probe was answered");
            } catch (SocketTimeoutException expected) {
            }
        }
    }
}
