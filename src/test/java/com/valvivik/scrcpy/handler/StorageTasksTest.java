package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.ServerHarness;
import com.valvivik.scrcpy.filetask.FileIoGate;
import com.valvivik.scrcpy.host.SharedStorageHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Storage roots, batch delete and ZIP tasks through the booted server. */
@RunWith(RobolectricTestRunner.class)
public class StorageTasksTest {

    private File folder;
    private ServerHarness.Client client;

    @Before
    public void setUp() throws Exception {
        ServerHarness.boot();
        folder = SharedStorageHost.prepare("storage");
        client = new ServerHarness.Client();
    }

    @After
    public void tearDown() throws Exception {
        client.closeBlocking();
        SharedStorageHost.remove(folder);
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Sends a task request and reads frames until the task's progress event reaches an end state.
     * Returns the reply data first, then every progress event of the task.
     */
    private List<JSONObject> runTask(String type, String eventType, JSONObject request) throws Exception {
        String operationId = type + "-" + System.nanoTime();
        request.put("type", type).put("requestId", operationId)
                .put("clientInstanceId", "storage-test").put("clientOperationId", operationId);
        client.send(request.toString());
        JSONObject reply = null;
        List<JSONObject> events = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject next = client.texts.poll(500, TimeUnit.MILLISECONDS);
            if (next == null) {
                continue;
            }
            if (type.equals(next.optString("type"))) {
                assertTrue(next.toString(), next.getBoolean("ok"));
                reply = next.getJSONObject("data");
            } else if (eventType.equals(next.optString("type"))
                    && operationId.equals(next.getJSONObject("task").getString("clientOperationId"))) {
                events.add(next.getJSONObject("task"));
            }
            if (reply != null && !events.isEmpty() && isTerminal(events.get(events.size() - 1))) {
                events.add(0, reply);
                return events;
            }
        }
        throw new AssertionError("no end of " + operationId + ": " + events);
    }

    /** Asks for the task until it reaches an end state (its progress events may already be gone by). */
    private JSONObject awaitTaskEnd(String type, String taskId) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            client.send(new JSONObject().put("type", type).put("requestId", "end").put("taskId", taskId)
                    .put("clientInstanceId", "storage-test").toString());
            JSONObject task = client.await(type, 10_000).getJSONObject("data");
            if (isTerminal(task)) {
                return task;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no end of " + taskId);
    }

    private static boolean isTerminal(JSONObject task) throws Exception {
        String state = task.getString("state");
        return "completed".equals(state) || "failed".equals(state) || "cancelled".equals(state);
    }

    private static JSONObject last(List<JSONObject> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void listStorageRootsGivesTheInternalStorage() throws Exception {
        client.send("{\"type\":\"listStorageRoots\",\"requestId\":\"roots\"}");
        JSONObject reply = client.await("listStorageRoots", 10_000);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        JSONObject data = reply.getJSONObject("data");
        JSONObject internal = data.getJSONArray("roots").getJSONObject(0);
        assertEquals("internal", internal.getString("id"));
        assertEquals("/sdcard", internal.getString("path"));
        assertTrue(internal.getBoolean("writable"));
        // The figures of this machine's file system that holds the shared storage.
        assertEquals(new File("/storage/emulated/0").getTotalSpace(), internal.getLong("totalBytes"));
        assertTrue(internal.getLong("freeBytes") > 0);
        assertEquals(data.getLong("generation"), internal.getLong("generation"));
        assertFalse(internal.getString("storageInstanceToken").isEmpty());
    }

    @Test
    public void aNewVolumeIsAnnouncedAndListedAsARemovableRoot() throws Exception {
        client.send("{\"type\":\"listStorageRoots\",\"requestId\":\"before\"}");
        long before = client.await("listStorageRoots", 10_000).getJSONObject("data").getLong("generation");
        File volume = new File("/storage/FTEST-" + Long.toHexString(System.nanoTime()).toUpperCase());
        assertTrue(volume.mkdirs());
        try {
            // The watcher rescans every 5 s and tells every client of a change.
            JSONObject changed;
            do {
                changed = client.await("storageRootsChanged", 12_000);
                assertNotNull(changed);
            } while (changed.getLong("generation") <= before);
            client.send("{\"type\":\"listStorageRoots\",\"requestId\":\"roots\"}");
            JSONObject data = client.await("listStorageRoots", 10_000).getJSONObject("data");
            assertEquals(changed.getLong("generation"), data.getLong("generation"));
            JSONArray roots = data.getJSONArray("roots");
            JSONObject removable = null;
            for (int i = 0; i < roots.length(); i++) {
                if (roots.getJSONObject(i).getString("path").equals(volume.getPath())) {
                    removable = roots.getJSONObject(i);
                }
            }
            assertNotNull(roots.toString(), removable);
            assertEquals("removable:" + volume.getName(), removable.getString("id"));
            assertEquals("removable", removable.getString("kind"));
        } finally {
            volume.delete();
        }
    }

    private JSONObject deleteRequest(String... names) throws Exception {
        JSONArray items = new JSONArray();
        for (String name : names) {
            items.put(new JSONObject().put("path", new File(folder, name).getPath()));
        }
        return new JSONObject().put("sourceDirectory", folder.getPath()).put("items", items);
    }

    @Test
    public void batchDeleteRemovesEveryItemWithProgress() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        write("d/c.txt", "c");
        write("keep.txt", "k");
        List<JSONObject> run = runTask("startBatchDeleteTask", "batchDeleteTaskProgress", deleteRequest("a.txt", "b.txt", "d"));
        assertFalse(run.get(0).getString("cancelToken").isEmpty());
        JSONObject end = last(run);
        assertEquals(end.toString(), "completed", end.getString("state"));
        assertEquals(3, end.getInt("processedItems"));
        assertTrue(run.size() > 2);
        assertEquals(1, folder.list().length);
        assertEquals("k", read(new File(folder, "keep.txt")));

        client.send(new JSONObject().put("type", "getBatchDeleteTaskResults").put("requestId", "r")
                .put("taskId", end.getString("taskId")).put("clientInstanceId", "storage-test").toString());
        JSONObject results = client.await("getBatchDeleteTaskResults", 10_000);
        assertTrue(results.toString(), results.getBoolean("ok"));
        JSONArray page = results.getJSONObject("data").getJSONArray("resultPage");
        assertEquals(3, page.length());
        for (int i = 0; i < page.length(); i++) {
            assertEquals("deleted", page.getJSONObject(i).getString("status"));
        }
    }

    @Test
    public void cancelledBatchDeleteKeepsTheItemsNotYetStarted() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        String operationId = "cancel-" + System.nanoTime();
        String taskId;
        // Another file job holds the I/O gate, so the first item waits for it.
        FileIoGate.SHARED.semaphore.acquire();
        try {
            client.send(deleteRequest("a.txt", "b.txt").put("type", "startBatchDeleteTask").put("requestId", operationId)
                    .put("clientInstanceId", "storage-test").put("clientOperationId", operationId).toString());
            JSONObject started = client.await("startBatchDeleteTask", 10_000).getJSONObject("data");
            taskId = started.getString("taskId");
            client.send(new JSONObject().put("type", "cancelBatchDeleteTask").put("requestId", "c")
                    .put("taskId", taskId).put("clientInstanceId", "storage-test")
                    .put("cancelToken", started.getString("cancelToken")).toString());
            JSONObject cancel = client.await("cancelBatchDeleteTask", 10_000);
            assertTrue(cancel.toString(), cancel.getBoolean("ok"));
            client.send(new JSONObject().put("type", "listBatchDeleteTasks").put("requestId", "l")
                    .put("clientInstanceId", "storage-test").put("clientOperationId", operationId).toString());
            assertEquals(1, client.await("listBatchDeleteTasks", 10_000).getJSONObject("data").getJSONArray("tasks").length());
        } finally {
            FileIoGate.SHARED.semaphore.release();
        }
        JSONObject end = awaitTaskEnd("getBatchDeleteTask", taskId);
        assertEquals(end.toString(), "cancelled", end.getString("state"));
        assertEquals("a", read(new File(folder, "a.txt")));
        assertEquals("b", read(new File(folder, "b.txt")));
        assertEquals(2, folder.list().length);
    }

    private List<JSONObject> compress(String archiveName, String... names) throws Exception {
        JSONArray sources = new JSONArray();
        for (String name : names) {
            sources.put(new JSONObject().put("path", new File(folder, name).getPath()));
        }
        return runTask("startArchiveTask", "archiveTaskProgress", new JSONObject().put("operation", "compress")
                .put("sourceDirectory", folder.getPath()).put("targetDirectory", folder.getPath())
                .put("sources", sources).put("archiveName", archiveName));
    }

    @Test
    public void cancelledArchiveTaskLeavesNoArchive() throws Exception {
        write("c.txt", "gamma");
        String operationId = "cancel-" + System.nanoTime();
        String taskId;
        // Another file job holds the I/O gate, so the task waits after its validation.
        FileIoGate.SHARED.semaphore.acquire();
        try {
            client.send(new JSONObject().put("type", "startArchiveTask").put("requestId", operationId)
                    .put("clientInstanceId", "storage-test").put("clientOperationId", operationId)
                    .put("operation", "compress").put("sourceDirectory", folder.getPath()).put("targetDirectory", folder.getPath())
                    .put("sources", new JSONArray().put(new JSONObject().put("path", new File(folder, "c.txt").getPath())))
                    .put("archiveName", "c.zip").toString());
            JSONObject started = client.await("startArchiveTask", 10_000).getJSONObject("data");
            taskId = started.getString("taskId");
            client.send(new JSONObject().put("type", "listArchiveTasks").put("requestId", "l")
                    .put("clientInstanceId", "storage-test").put("clientOperationId", operationId).toString());
            assertEquals(1, client.await("listArchiveTasks", 10_000).getJSONObject("data").getJSONArray("tasks").length());
            client.send(new JSONObject().put("type", "getArchiveTask").put("requestId", "g")
                    .put("taskId", taskId).put("clientInstanceId", "another-client").toString());
            assertFalse(client.await("getArchiveTask", 10_000).getBoolean("ok"));
            client.send(new JSONObject().put("type", "cancelArchiveTask").put("requestId", "c")
                    .put("taskId", taskId).put("clientInstanceId", "storage-test")
                    .put("cancelToken", started.getString("cancelToken")).toString());
            JSONObject cancel = client.await("cancelArchiveTask", 10_000);
            assertTrue(cancel.toString(), cancel.getBoolean("ok"));
        } finally {
            FileIoGate.SHARED.semaphore.release();
        }
        JSONObject end = awaitTaskEnd("getArchiveTask", taskId);
        assertEquals(end.toString(), "cancelled", end.getString("state"));
        client.send(new JSONObject().put("type", "getArchiveTaskResults").put("requestId", "r")
                .put("taskId", end.getString("taskId")).put("clientInstanceId", "storage-test").toString());
        assertTrue(client.await("getArchiveTaskResults", 10_000).getBoolean("ok"));
        assertEquals(1, folder.list().length);
    }

    private List<JSONObject> extract(File archive, String mode) throws Exception {
        return runTask("startArchiveTask", "archiveTaskProgress", new JSONObject().put("operation", "extract")
                .put("archivePath", archive.getPath()).put("targetDirectory", folder.getPath())
                .put("destinationMode", mode));
    }

    @Test
    public void zipAndExtractRoundTripWithProgress() throws Exception {
        write("docs/a.txt", "alpha");
        write("docs/sub/b.txt", "beta");
        write("c.txt", "gamma");
        List<JSONObject> zipped = compress("bundle.zip", "docs", "c.txt");
        JSONObject zipEnd = last(zipped);
        assertEquals(zipEnd.toString(), "completed", zipEnd.getString("state"));
        assertTrue(zipped.size() > 2);
        File archive = new File(folder, "bundle.zip");
        assertTrue(archive.isFile());

        client.send(new JSONObject().put("type", "inspectArchive").put("requestId", "i")
                .put("archivePath", archive.getPath()).toString());
        JSONObject inspected = client.await("inspectArchive", 10_000);
        assertTrue(inspected.toString(), inspected.getBoolean("ok"));

        JSONObject end = last(extract(archive, "same_name_directory"));
        assertEquals(end.toString(), "completed", end.getString("state"));
        File out = new File(folder, "bundle");
        assertEquals(out.getCanonicalPath(), end.getString("outputPath"));
        assertEquals("alpha", read(new File(out, "docs/a.txt")));
        assertEquals("beta", read(new File(out, "docs/sub/b.txt")));
        assertEquals("gamma", read(new File(out, "c.txt")));
    }

    @Test
    public void extractionMeetingAnExistingNameKeepsItAndPublishesBeside() throws Exception {
        write("c.txt", "gamma");
        write("d.txt", "delta");
        assertEquals("completed", last(compress("bundle.zip", "c.txt", "d.txt")).getString("state"));
        Files.delete(new File(folder, "d.txt").toPath());
        write("c.txt", "mine");
        JSONObject end = last(extract(new File(folder, "bundle.zip"), "current_directory"));
        assertEquals(end.toString(), "completed", end.getString("state"));
        assertEquals("mine", read(new File(folder, "c.txt")));
        assertEquals("gamma", read(new File(folder, "c(1).txt")));
        assertEquals("delta", read(new File(folder, "d.txt")));
        assertEquals(2, end.getInt("publishedTopLevelCount"));
        assertEquals(1, end.getInt("renamedTopLevelCount"));
        assertEquals(0, end.getInt("failedTopLevelCount"));
        assertEquals("complete", end.getString("resultKind"));
    }

    @Test
    public void extractionOfAnEntryThatEscapesItsTargetIsRefused() throws Exception {
        File archive = new File(folder, "slip.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("ok.txt"));
            zip.write("ok".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("../../slip-escaped.txt"));
            zip.write("bad".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject end = last(extract(archive, "same_name_directory"));
        assertEquals(end.toString(), "failed", end.getString("state"));
        assertFalse(end.getString("errorCode").isEmpty());
        assertFalse(new File(folder.getParentFile(), "slip-escaped.txt").exists());
        assertFalse(new File(folder, "slip-escaped.txt").exists());
        assertEquals(1, folder.list().length);
    }
}
