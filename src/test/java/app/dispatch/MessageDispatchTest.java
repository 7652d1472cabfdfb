package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.Main;
import com.valvivik.scrcpy.ServerHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatchTest {

    @Before
    public void boot() throws Exception {
        ServerHarness.boot();
    }

    @Test
    public void deviceQueriesAreAnsweredWithTheirRequestId() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject id = client.request("{\"type\":\"deviceId\",\"requestId\":\"r1\"}");
        assertTrue(id.toString(), id.getBoolean("ok"));
        assertEquals("r1", id.getString("requestId"));
        JSONObject screen = client.request("{\"type\":\"screenInfo\",\"requestId\":\"r2\"}");
        assertEquals("r2", screen.getString("requestId"));
        assertTrue(screen.toString(), screen.getBoolean("ok"));
        client.closeBlocking();
    }

    @Test
    public void unknownOrMissingTypeGetsAnError() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        JSONObject unknown = client.request("{\"type\":\"noSuchType\",\"requestId\":\"u1\"}");
        assertFalse(unknown.getBoolean("ok"));
        assertEquals("UNKNOWN_TYPE", unknown.getString("code"));
        client.send("{\"requestId\":\"u2\"}");
        JSONObject missing = client.await("", 10_000);
        assertNotNull(missing);
        assertEquals("MISSING_TYPE", missing.getString("code"));
        client.closeBlocking();
    }

    @Test
    public void cursorRegistrationIsAcknowledgedAndRecorded() throws Exception {
        ServerHarness.Client client = new ServerHarness.Client();
        client.send("{\"type\":\"cursorRegister\",\"capabilities\":[\"ime\",\"  \"]}");
        JSONObject ok = client.await("cursorRegisterOk", 10_000);
        assertEquals("cursorRegisterOk", ok.getString("type"));
        ClientManager clients = Main.serverContext;
        assertNotNull(clients.primarySocket);
        assertEquals(ClientType.CURSOR, clients.getClientMode(clients.primarySocket));
        assertEquals(1, clients.tags.size());
        client.closeBlocking();
    }

    @Test
    public void cursorRecoveryLogsAreAnsweredFromTheCursorApp() throws Exception {
        ServerHarness.Client cursor = new ServerHarness.Client();
        cursor.send("{\"type\":\"cursorRegister\"}");
        cursor.await("cursorRegisterOk", 10_000);
        ServerHarness.Client app = new ServerHarness.Client();
        app.send("{\"type\":\"cursorRecoveryLogs\",\"requestId\":\"c1\"}");
        JSONObject query = cursor.await("cursorRecoveryLogs", 10_000);
        cursor.send(new JSONObject().put("type", "cursorRecoveryLogsResult")
                .put("requestId", query.getString("requestId")).put("logs", "line1").toString());
        JSONObject reply = app.await("cursorRecoveryLogs", 10_000);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals("c1", reply.getString("requestId"));
        assertEquals("line1", reply.getJSONObject("data").getString("logs"));
        cursor.closeBlocking();
        app.closeBlocking();
    }
}
