package com.valvivik.scrcpy.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valvivik.scrcpy.ServerHarness;
import com.valvivik.scrcpy.filetask.FileIoGate;
import com.valvivik.scrcpy.host.SharedStorageHost;
import com.valvivik.scrcpy.transfer.FileTransferManager;
import com.valvivik.scrcpy.transfer.FileTransferTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File browser, transfer tasks, binary upload and chunked download through the booted server. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    private File folder;
    private ServerHarness.Client client;

    @Before
    public void setUp() throws Exception {
        ServerHarness.boot();
        folder = SharedStorageHost.prepare("files");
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

    private JSONObject request(String type, JSONObject body) throws Exception {
        body.put("type", type);
        body.put("requestId", type + "-" + System.nanoTime());
        JSONObject reply = client.request(body.toString());
        assertNotNull(type + " got no reply", reply);
        return reply;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listFilesListsFoldersFirstAndHidesStagingEntries() throws Exception {
        write("b.txt", "b");
        new File(folder, "a-dir").mkdir();
        write(".valvivik-upload-x.part", "staging");
        JSONObject reply = request("listFiles", new JSONObject().put("path", folder.getPath()));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        JSONArray files = reply.getJSONObject("data").getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("a-dir", files.getJSONObject(0).getString("name"));
        assertTrue(files.getJSONObject(0).getBoolean("isDirectory"));
        assertEquals("b.txt", files.getJSONObject(1).getString("name"));
        assertEquals("internal", reply.getJSONObject("data").getString("storageRootId"));
    }

    @Test
    public void createFolderMakesItAndRefusesAnExistingName() throws Exception {
        JSONObject made = request("createFolder", new JSONObject().put("path", folder.getPath()).put("name", "new"));
        assertTrue(made.toString(), made.getBoolean("ok"));
        assertTrue(new File(folder, "new").isDirectory());
        assertFalse(request("createFolder", new JSONObject().put("path", folder.getPath()).put("name", "new")).getBoolean("ok"));
    }

    @Test
    public void renameFileRenamesInPlaceAndNeverOverwrites() throws Exception {
        File a = write("a.txt", "a");
        write("taken.txt", "keep");
        JSONObject clash = request("renameFile", new JSONObject().put("path", a.getPath()).put("newName", "taken.txt"));
        assertFalse(clash.getBoolean("ok"));
        assertEquals("keep", read(new File(folder, "taken.txt")));
        JSONObject reply = request("renameFile", new JSONObject().put("path", a.getPath()).put("newName", "c.txt"));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertFalse(a.exists());
        assertEquals("a", read(new File(folder, "c.txt")));
    }

    @Test
    public void copyFileCopiesUnderAFreeName() throws Exception {
        File a = write("a.txt", "a");
        JSONObject reply = request("copyFile", new JSONObject().put("path", a.getPath()).put("targetDir", folder.getPath()));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals(new File(folder, "a(1).txt").getCanonicalPath(), reply.getJSONObject("data").getString("path"));
        assertEquals("a", read(new File(folder, "a(1).txt")));
        assertEquals("a", read(a));
    }

    @Test
    public void moveFileMovesAndRefusesItsOwnSubfolder() throws Exception {
        File dir = new File(folder, "d");
        File inner = new File(dir, "inner");
        inner.mkdirs();
        File a = write("a.txt", "a");
        JSONObject reply = request("moveFile", new JSONObject().put("path", a.getPath()).put("targetDir", dir.getPath()));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertFalse(a.exists());
        assertEquals("a", read(new File(dir, "a.txt")));
        JSONObject intoItself = request("moveFile", new JSONObject().put("path", dir.getPath()).put("targetDir", inner.getPath()));
        assertFalse(intoItself.getBoolean("ok"));
        assertTrue(dir.isDirectory());
    }

    @Test
    public void deleteFileDeletesAFolderTree() throws Exception {
        write("d/x/y.txt", "y");
        JSONObject reply = request("deleteFile", new JSONObject().put("path", new File(folder, "d").getPath()));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertFalse(new File(folder, "d").exists());
        assertEquals(0, folder.list().length);
    }

    @Test
    public void pathsOutsideTheStorageRootsAreRefused() throws Exception {
        File outside = File.createTempFile("outside", ".txt");
        try {
            assertFalse(request("listFiles", new JSONObject().put("path", outside.getParent())).getBoolean("ok"));
            assertFalse(request("deleteFile", new JSONObject().put("path", outside.getPath())).getBoolean("ok"));
            assertFalse(request("copyFile", new JSONObject().put("path", outside.getPath())
                    .put("targetDir", folder.getPath())).getBoolean("ok"));
            assertFalse(request("remoteFileInfo", new JSONObject().put("path", outside.getPath())).getBoolean("ok"));
            // A path that climbs out of /sdcard is judged by where it lands.
            assertFalse(request("listFiles", new JSONObject().put("path", folder.getPath() + "/../../etc")).getBoolean("ok"));
            assertTrue(outside.exists());
            assertEquals(0, folder.list().length);
        } finally {
            outside.delete();
        }
    }

    @Test
    public void scanApkFilesFindsApksBelowTheFolder() throws Exception {
        write("deep/x/app.apk", "apk");
        write("notes.txt", "t");
        JSONObject reply = request("scanApkFiles", new JSONObject().put("path", folder.getPath()));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        JSONArray files = reply.getJSONObject("data").getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals(new File(folder, "deep/x/app.apk").getCanonicalPath(), files.getJSONObject(0).getString("path"));
    }

    @Test
    public void fileThumbnailsSendsABinaryFramePerFile() throws Exception {
        File image = new File(folder, "p.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", image);
        client.send(new JSONObject().put("type", "fileThumbnails").put("requestId", "th1")
                .put("thumbnailProtocolVersion", 2).put("maxWidth", 64)
                .put("files", new JSONArray().put(image.getPath()).put(new File(folder, "gone.png").getPath())).toString());
        int seen = 0;
        boolean success = false;
        boolean notFound = false;
        while (seen < 2) {
            byte[] frame = client.binaries.poll(10, TimeUnit.SECONDS);
            assertNotNull("thumbnail frame missing", frame);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
            in.readByte();
            in.readByte();
            byte[] id = new byte[in.readUnsignedShort()];
            in.readFully(id);
            byte[] path = new byte[in.readUnsignedShort()];
            in.readFully(path);
            int status = in.readUnsignedByte();
            in.readLong();
            in.readLong();
            int imageLength = in.readInt();
            assertEquals("th1", new String(id, StandardCharsets.UTF_8));
            if (new String(path, StandardCharsets.UTF_8).equals(image.getPath())) {
                success = status == 0 && imageLength > 0;
            } else {
                notFound = status == 2;
            }
            seen++;
        }
        assertTrue(success);
        assertTrue(notFound);
    }

    // ---- OBB deploy

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static int pm(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "pm";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        return process.waitFor();
    }

    private JSONObject deployObb(String packageName, String fileName, File staged, String sha) throws Exception {
        return request("deployExpansionFiles", new JSONObject().put("packageName", packageName)
                .put("files", new JSONArray().put(new JSONObject().put("fileName", fileName)
                        .put("stagingPath", staged.getPath()).put("sha256", sha).put("size", staged.length()))));
    }

    @Test
    public void deployExpansionFilesPublishesAStagedObbForAnInstalledPackage() throws Exception {
        String packageName = "com.ftest.obb" + Long.toHexString(System.nanoTime());
        String fileName = "main.1." + packageName + ".obb";
        File obbDir = new File("/sdcard/Android/obb/" + packageName);
        byte[] content = "obb bytes".getBytes(StandardCharsets.UTF_8);
        File staged = write("staged.obb", "obb bytes");
        try {
            JSONObject notInstalled = deployObb(packageName, fileName, staged, sha256(content));
            assertEquals("PACKAGE_IDENTITY_UNVERIFIED", notInstalled.getString("code"));

            assertEquals(0, pm("install", TestApks.write(new File(folder, "app.apk"), packageName, 1, "1").getPath()));
            JSONObject wrongDigest = deployObb(packageName, fileName, staged, sha256("other".getBytes(StandardCharsets.UTF_8)));
            assertFalse(wrongDigest.getJSONObject("data").getBoolean("complete"));
            assertEquals("EXPANSION_CHECKSUM_MISMATCH",
                    wrongDigest.getJSONObject("data").getJSONArray("results").getJSONObject(0).getString("errorCode"));
            assertFalse(new File(obbDir, fileName).exists());

            JSONObject reply = deployObb(packageName, fileName, staged, sha256(content));
            assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("complete"));
            assertEquals("obb bytes", read(new File(obbDir, fileName)));
            assertFalse(staged.exists());
            assertEquals(1, obbDir.list().length);
        } finally {
            pm("uninstall", packageName);
            SharedStorageHost.remove(obbDir);
        }
    }

    // ---- transfer tasks

    private static boolean terminal(String state) {
        return "completed".equals(state) || "failed".equals(state) || "cancelled".equals(state);
    }

    /** Reads frames until the progress event of the operation reaches an end state; returns it. */
    private JSONObject awaitTransferEnd(String operationId) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject next = client.texts.poll(500, TimeUnit.MILLISECONDS);
            if (next != null && "fileTransferProgress".equals(next.optString("type"))) {
                JSONObject data = next.getJSONObject("data");
                if (operationId.equals(data.getString("clientOperationId")) && terminal(data.getString("state"))) {
                    return data;
                }
            }
        }
        throw new AssertionError("no end of transfer " + operationId);
    }

    private JSONObject startTransfer(String operation, File source, File targetDir, String operationId) throws Exception {
        client.send(new JSONObject().put("type", "startFileTransfer").put("requestId", operationId)
                .put("operation", operation).put("sourcePath", source.getPath()).put("targetDir", targetDir.getPath())
                .put("clientInstanceId", "files-test").put("clientOperationId", operationId).toString());
        JSONObject reply = client.await("startFileTransfer", 10_000);
        assertNotNull(reply);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("data");
    }

    @Test
    public void fileTransferCopiesAFolderAndReportsTheTask() throws Exception {
        write("src/a.txt", "a");
        write("src/sub/b.txt", "b");
        File target = new File(folder, "target");
        target.mkdir();
        String operationId = "copy-" + System.nanoTime();
        JSONObject started = startTransfer("copy", new File(folder, "src"), target, operationId);
        assertFalse(started.getString("cancelToken").isEmpty());
        JSONObject end = awaitTransferEnd(operationId);
        assertEquals(end.toString(), "completed", end.getString("state"));
        assertEquals("b", read(new File(target, "src/sub/b.txt")));
        assertEquals("a", read(new File(folder, "src/a.txt")));

        JSONObject task = request("getFileTransferTask", new JSONObject().put("taskId", started.getString("taskId"))
                .put("clientInstanceId", "files-test"));
        assertEquals("completed", task.getJSONObject("data").getString("state"));
        JSONObject foreign = request("getFileTransferTask", new JSONObject().put("taskId", started.getString("taskId"))
                .put("clientInstanceId", "someone-else"));
        assertEquals("TASK_ACCESS_FORBIDDEN", foreign.getString("code"));
        JSONObject list = request("listFileTransferTasks", new JSONObject().put("clientInstanceId", "files-test")
                .put("clientOperationId", operationId));
        assertEquals(1, list.getJSONObject("data").getJSONArray("tasks").length());

        // A restart that finds the copy published but not yet marked completed completes it.
        FileTransferTask copy = FileTransferManager.INSTANCE.tasks.get(started.getString("taskId"));
        copy.state = "running";
        FileTransferManager.INSTANCE.recoverTask(copy);
        assertEquals(copy.errorCode, "completed", copy.state);
    }

    @Test
    public void fileTransferMoveNeverOverwritesAnExistingName() throws Exception {
        File source = write("a.txt", "new");
        File target = new File(folder, "target");
        write("target/a.txt", "old");
        String operationId = "move-" + System.nanoTime();
        startTransfer("move", source, target, operationId);
        JSONObject end = awaitTransferEnd(operationId);
        assertEquals(end.toString(), "failed", end.getString("state"));
        assertEquals("old", read(new File(target, "a.txt")));
        assertEquals("new", read(source));
        assertEquals(1, target.list().length);
    }

    @Test
    public void cancelledFileTransferStopsWithoutATarget() throws Exception {
        write("src/a.txt", "a");
        File target = new File(folder, "target");
        target.mkdir();
        String operationId = "cancel-" + System.nanoTime();
        // Another file job holds the I/O gate, so the task waits after its scan.
        FileIoGate.SHARED.semaphore.acquire();
        JSONObject started;
        try {
            started = startTransfer("copy", new File(folder, "src"), target, operationId);
            JSONObject cancel = request("cancelFileTransfer", new JSONObject().put("taskId", started.getString("taskId"))
                    .put("clientInstanceId", "files-test").put("cancelToken", "wrong"));
            assertEquals("TASK_CANCEL_FORBIDDEN", cancel.getString("code"));
            cancel = request("cancelFileTransfer", new JSONObject().put("taskId", started.getString("taskId"))
                    .put("clientInstanceId", "files-test").put("cancelToken", started.getString("cancelToken")));
            assertTrue(cancel.toString(), cancel.getBoolean("ok"));
        } finally {
            FileIoGate.SHARED.semaphore.release();
        }
        JSONObject end = awaitTransferEnd(operationId);
        assertEquals(end.toString(), "cancelled", end.getString("state"));
        assertEquals(0, target.list().length);
    }

    // ---- binary upload and chunked download

    private static byte[] startFrame(String name, int size, int chunks, JSONObject extension) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.writeByte(0x01);
        out.writeByte(0x10);
        out.writeShort(nameBytes.length);
        out.write(nameBytes);
        out.writeLong(size);
        out.writeInt(chunks);
        byte[] ext = extension.toString().getBytes(StandardCharsets.UTF_8);
        out.writeShort(ext.length);
        out.write(ext);
        return bytes.toByteArray();
    }

    private static byte[] chunkFrame(int index, byte[] data, int from, int length) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0x01);
        out.writeByte(0x11);
        out.writeInt(index);
        out.writeInt(length);
        out.write(data, from, length);
        return bytes.toByteArray();
    }

    /** The storage identity of the folder, as a listing gives it to the client. */
    private JSONObject uploadIdentity(String requestId, String policy) throws Exception {
        JSONObject listing = request("listFiles", new JSONObject().put("path", folder.getPath())).getJSONObject("data");
        return new JSONObject().put("uploadOwner", "files-test").put("requestId", requestId).put("conflictPolicy", policy)
                .put("storageRootId", listing.getString("storageRootId"))
                .put("storageInstanceToken", listing.getString("storageInstanceToken"))
                .put("storageGeneration", listing.getLong("storageGeneration"))
                .put("targetDir", folder.getPath());
    }

    /** Uploads in chunks of 10 bytes; returns the last frame the server sent (COMPLETE or a failed ACK). */
    private byte[] upload(String name, byte[] content, JSONObject identity) throws Exception {
        int chunks = (content.length + 9) / 10;
        client.send(startFrame(name, content.length, chunks, identity));
        for (int i = 0; i < chunks; i++) {
            client.send(chunkFrame(i, content, i * 10, Math.min(10, content.length - i * 10)));
        }
        while (true) {
            byte[] frame = client.binaries.poll(10, TimeUnit.SECONDS);
            assertNotNull("upload got no end frame", frame);
            boolean failedAck = frame[1] == 0x12 && frame[6] != 0;
            if (frame[1] == 0x13 || failedAck) {
                return frame;
            }
        }
    }

    private static String completePath(byte[] frame) {
        assertEquals(0x13, frame[1]);
        int length = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        return new String(frame, 5, length, StandardCharsets.UTF_8);
    }

    @Test
    public void binaryUploadThenChunkedDownloadGivesTheSameBytes() throws Exception {
        byte[] content = new byte[47];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        byte[] end = upload("up.bin", content, uploadIdentity("up-" + System.nanoTime(), "error"));
        assertEquals("upload failed: " + new String(end, StandardCharsets.UTF_8), 0, end[2]);
        File saved = new File(folder, "up.bin");
        assertEquals(saved.getCanonicalPath(), completePath(end));
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        String[] left = folder.list();
        assertEquals(1, left.length);

        JSONObject info = request("remoteFileInfo", new JSONObject().put("path", saved.getPath()));
        assertTrue(info.toString(), info.getBoolean("ok"));
        assertEquals(47, info.getJSONObject("data").getLong("size"));
        String token = info.getJSONObject("data").getString("fileToken");
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        for (int offset = 0; offset < 47; offset += 20) {
            client.send(new JSONObject().put("type", "remoteFileChunk").put("requestId", "c" + offset)
                    .put("path", saved.getPath()).put("offset", offset).put("length", 20).put("fileToken", token).toString());
            byte[] frame = client.binaries.poll(10, TimeUnit.SECONDS);
            assertNotNull("chunk missing", frame);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
            assertEquals(0x01, in.readByte());
            assertEquals('0', in.readByte());
            assertEquals(0, in.readByte());
            byte[] id = new byte[in.readUnsignedShort()];
            in.readFully(id);
            assertEquals("c" + offset, new String(id, StandardCharsets.UTF_8));
            assertEquals(offset, in.readLong());
            assertEquals(47, in.readLong());
            in.skipBytes(in.readUnsignedShort());
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            downloaded.write(data);
        }
        assertArrayEquals(content, downloaded.toByteArray());
        assertTrue(request("remoteFileCancel", new JSONObject().put("targetRequestId", "c40")).getBoolean("ok"));
        assertTrue(request("remoteFileClose", new JSONObject().put("fileToken", token)).getBoolean("ok"));
    }

    @Test
    public void uploadNameClashNeverOverwritesTheExistingFile() throws Exception {
        write("up.bin", "old");
        String clashId = "clash-" + System.nanoTime();
        byte[] refused = upload("up.bin", "new content".getBytes(StandardCharsets.UTF_8), uploadIdentity(clashId, "error"));
        assertTrue(refused[1] == 0x12 || refused[2] != 0);
        assertEquals("old", read(new File(folder, "up.bin")));
        assertEquals(1, folder.list().length);
        JSONObject result = client.request(new JSONObject().put("type", "uploadResult").put("requestId", clashId)
                .put("uploadOwner", "files-test").toString()).getJSONObject("data");
        assertFalse(result.toString(), result.getBoolean("ok"));
        assertTrue(result.getBoolean("terminal"));

        String renameId = "rename-" + System.nanoTime();
        byte[] renamed = upload("up.bin", "new content".getBytes(StandardCharsets.UTF_8), uploadIdentity(renameId, "auto_rename"));
        assertEquals(0, renamed[2]);
        File other = new File(completePath(renamed));
        assertFalse(other.getName().equals("up.bin"));
        assertEquals("new content", read(other));
        assertEquals("old", read(new File(folder, "up.bin")));
        result = client.request(new JSONObject().put("type", "uploadResult").put("requestId", renameId)
                .put("uploadOwner", "files-test").toString()).getJSONObject("data");
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals(other.getPath(), result.getString("savedPath"));
    }

    @Test
    public void cancelledUploadLeavesNoFile() throws Exception {
        byte[] content = new byte[40];
        client.send(startFrame("cancel.bin", content.length, 4, uploadIdentity("cancel-" + System.nanoTime(), "error")));
        client.send(chunkFrame(0, content, 0, 10));
        client.send(new byte[]{0x01, 0x14});
        byte[] frame = client.binaries.poll(10, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(0x13, frame[1]);
        assertEquals(1, frame[2]);
        client.send(chunkFrame(1, content, 10, 10));
        Thread.sleep(200);
        assertEquals(0, folder.list().length);
    }
}
