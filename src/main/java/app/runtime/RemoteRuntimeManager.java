package app.runtime;

import android.os.Build;

import com.valvivik.scrcpy.gateway.GatewayWorkerSupervisor;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the remote-access native runtime (libmarmot_gateway.so and cloudflared) installed: pulls
 * the manifest's OCI image for this ABI, switches active.json/previous.json, records the state in
 * state.json and tells the gateway worker supervisor when a runtime is ready.
 */
public final class RemoteRuntimeManager {
    public static final RemoteRuntimeManager instance = new RemoteRuntimeManager();

    private static final String GATEWAY_SO_NAME = "libmarmot_gateway.so";
    private static final String CLOUDFLARED_NAME = "cloudflared";
    private static final String TMP_RUNTIME_DIR = "/data/local/tmp/valvivik";
    private static final long INSTALL_DELAY_MS = 5000L;
    private static final long RETRY_BASE_MS = 60_000L;
    private static final long RETRY_MAX_MS = 60 * 60_000L;
    private static final int HTTP_TIMEOUT_MS = 15_000;
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    public static final String remoteRootPath = RuntimePaths.get().getRemoteRuntimeRoot();
    public static final String manifestPath = RuntimePaths.get().getRemoteRuntimeManifestPath();
    public static final String activePath = remoteRootPath + "/active.json";
    public static final String previousPath = remoteRootPath + "/previous.json";
    private static final String statePath = remoteRootPath + "/state.json";
    private static final String failurePath = remoteRootPath + "/failures.json";

    public volatile GatewayWorkerSupervisor supervisor;
    public volatile RuntimeListener listener;
    public volatile boolean debugEnabled;
    public final AtomicBoolean installing = new AtomicBoolean(false);
    public final AtomicBoolean preparing = new AtomicBoolean(false);

    private RemoteRuntimeManager() {
    }

    /**
     * The first of the device's ABIs that the manifest lists, or null.
     */
    public static String selectAbi(RuntimeManifest manifest) {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null || abis.length == 0) {
            abis = new String[]{Build.CPU_ABI};
        }
        for (String abi : abis) {
            if (abi != null && manifest.abis.containsKey(abi)) {
                return abi;
            }
        }
        return null;
    }

    public static synchronized void writeRuntimeState(String state, String message, String abi, String tag) {
        try {
            JSONObject json = new JSONObject();
            json.put("state", state);
            json.put("message", message == null ? "" : message);
            json.put("abi", abi == null ? "" : abi);
            json.put("tag", tag == null ? "" : tag);
            json.put("updatedAtMs", System.currentTimeMillis());
            writeJsonAtomically(json, new File(statePath));
        } catch (Exception e) {
            Logger.warn("RemoteRuntime 写入 state.json 失败: " + e.getMessage());
        }
    }

    /**
     * Creates the native runtime directory under /data/local/tmp when missing, then probes it.
     */
    public static boolean ensureTmpWritable() {
        File dir = new File(TMP_RUNTIME_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        return probeTmpWritable();
    }

    public static boolean probeTmpWritable() {
        File probe = new File(TMP_RUNTIME_DIR, ".valvivik_runtime_probe");
        try {
            try (FileOutputStream out = new FileOutputStream(probe)) {
                out.write('1');
            }
            return probe.length() == 1;
        } catch (Exception e) {
            return false;
        } finally {
            probe.delete();
        }
    }

    public static boolean isActiveReady(ActiveRuntime active, AbiEntry entry, boolean debugEnabled) {
        boolean ready = active != null && entry != null
                && entry.abi.equals(active.abi)
                && entry.tag.equals(active.tag)
                && isRuntimeFilesPresent(active);
        if (debugEnabled) {
            Logger.debug("RemoteRuntime active 检查 activeTag=" + (active == null ? "" : active.tag)
                    + " expectedTag=" + (entry == null ? "" : entry.tag) + " ready=" + ready);
        }
        return ready;
    }

    public static boolean isRuntimeFilesPresent(ActiveRuntime active) {
        return active != null
                && active.gatewaySoPath != null && new File(active.gatewaySoPath).isFile()
                && active.cloudflaredPath != null && new File(active.cloudflaredPath).isFile();
    }

    /**
     * A generation can be switched to only when it names itself and its files are still there.
     */
    public static boolean validateGeneration(ActiveRuntime runtime) {
        return runtime != null && runtime.generation != null && !runtime.generation.isEmpty()
                && isRuntimeFilesPresent(runtime);
    }

    public static synchronized void recordFailure(AbiEntry entry, String message) {
        try {
            JSONObject failures = readJsonFile(new File(failurePath));
            if (failures == null) {
                failures = new JSONObject();
            }
            String key = failureKey(entry);
            JSONObject item = failures.optJSONObject(key);
            int count = item == null ? 0 : item.optInt("count", 0);
            item = new JSONObject();
            item.put("count", count + 1);
            item.put("lastAtMs", System.currentTimeMillis());
            item.put("message", message == null ? "" : message);
            failures.put(key, item);
            writeJsonAtomically(failures, new File(failurePath));
            writeRuntimeState("failed", message, entry.abi, entry.tag);
        } catch (Exception e) {
            Logger.warn("RemoteRuntime 记录安装失败出错: " + e.getMessage());
        }
    }

    public static synchronized void clearFailure(AbiEntry entry) {
        try {
            JSONObject failures = readJsonFile(new File(failurePath));
            if (failures != null && failures.remove(failureKey(entry)) != null) {
                writeJsonAtomically(failures, new File(failurePath));
            }
        } catch (Exception e) {
            Logger.warn("RemoteRuntime 清理失败记录出错: " + e.getMessage());
        }
    }

    /**
     * After n failures of one abi/tag the next attempt waits 2^(n-1) minutes, at most an hour.
     */
    public static synchronized boolean isRetryAllowed(AbiEntry entry) {
        try {
            JSONObject failures = readJsonFile(new File(failurePath));
            JSONObject item = failures == null ? null : failures.optJSONObject(failureKey(entry));
            if (item == null) {
                return true;
            }
            int count = Math.max(1, item.optInt("count", 1));
            long delay = Math.min(RETRY_MAX_MS, RETRY_BASE_MS << Math.min(count - 1, 20));
            return System.currentTimeMillis() - item.optLong("lastAtMs", 0L) >= delay;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Deletes every installed version except the active and the previous one.
     */
    public static synchronized void pruneOldVersions(ActiveRuntime active) {
        File[] versions = new File(remoteRootPath, "versions").listFiles();
        if (versions == null) {
            return;
        }
        ActiveRuntime previous = ActiveRuntime.read(new File(previousPath));
        for (File version : versions) {
            if (isInside(active, version) || isInside(previous, version)) {
                continue;
            }
            Logger.info("RemoteRuntime 清理旧版本: " + version.getName());
            deleteRecursively(version);
        }
    }

    public static String sanitizeFileName(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String readStreamToString(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Null when the file does not exist.
     */
    public static JSONObject readJsonFile(File file) throws IOException, JSONException {
        if (!file.isFile()) {
            return null;
        }
        return new JSONObject(readStreamToString(new FileInputStream(file)));
    }

    public static void writeJsonAtomically(JSONObject object, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("创建目录失败: " + dir);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            if (file.exists() && !file.delete()) {
                throw new IOException("删除旧文件失败: " + file);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("替换文件失败: " + file);
            }
        }
    }

    /**
     * Installs in the background after a short delay; a second call while one runs is dropped.
     */
    public void startInstall(RuntimeManifest manifest, AbiEntry entry, ActiveRuntime active) {
        if (!installing.compareAndSet(false, true)) {
            Logger.info("RemoteRuntime runtime 已在安装中，跳过");
            return;
        }
        writeRuntimeState("installing", "远程 runtime 安装中", entry.abi, entry.tag);
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(INSTALL_DELAY_MS);
                installFromOci(manifest, entry, active);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logger.warn("RemoteRuntime runtime 安装线程被中断");
            } catch (Exception e) {
                Logger.error("RemoteRuntime runtime 安装失败: " + e.getMessage(), e);
                recordFailure(entry, e.getMessage());
                notifyUnavailable("failed", e.getMessage());
            } finally {
                installing.set(false);
            }
        }, "RemoteRuntime-Install");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Tells the supervisor (and any extra listener) that this runtime can be used.
     */
    public void notifyReady(ActiveRuntime active, boolean freshlyInstalled) {
        RuntimeInfo info = new RuntimeInfo(active);
        GatewayWorkerSupervisor target = supervisor;
        if (target != null) {
            target.onRuntimeReady(info, freshlyInstalled);
        }
        RuntimeListener extra = listener;
        if (extra != null && extra != target) {
            extra.onRuntimeReady(info, freshlyInstalled);
        }
    }

    private void notifyUnavailable(String code, String detail) {
        GatewayWorkerSupervisor target = supervisor;
        if (target != null) {
            target.onRuntimeUnavailable(code, detail);
        }
        RuntimeListener extra = listener;
        if (extra != null && extra != target) {
            extra.onRuntimeUnavailable(code, detail);
        }
    }

    /**
     * Starts one background preparation; force skips the failure backoff.
     */
    public void startPrepare(String reason, boolean force) {
        if (!preparing.compareAndSet(false, true)) {
            Logger.debug("RemoteRuntime 准备已在执行，跳过 reason=" + reason);
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                requestRepair(reason, force);
            } catch (Exception e) {
                Logger.error("RemoteRuntime 准备失败 reason=" + reason + ": " + e.getMessage(), e);
            } finally {
                preparing.set(false);
            }
        }, "RemoteRuntime-Prepare");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Announces the active runtime when it matches the manifest; otherwise installs it now.
     */
    public void requestRepair(String reason, boolean force) {
        Logger.info("RemoteRuntime 准备 runtime reason=" + reason + " force=" + force);
        RuntimeManifest manifest = RuntimeManifest.loadBundled();
        String abi = selectAbi(manifest);
        if (abi == null) {
            writeRuntimeState("unsupportedAbi", "当前设备 ABI 不在 runtime manifest 中", null, null);
            return;
        }
        AbiEntry entry = (AbiEntry) manifest.abis.get(abi);
        if (!ensureTmpWritable()) {
            writeRuntimeState("tmpUnavailable",
                    "外网访问需要 /data/local/tmp 写权限，用于加载 native runtime；当前设备不支持开启外网访问",
                    entry.abi, entry.tag);
            return;
        }
        ActiveRuntime active = ActiveRuntime.loadActive();
        if (isActiveReady(active, entry, debugEnabled)) {
            writeRuntimeState("ready", "远程 runtime 已就绪", entry.abi, entry.tag);
            notifyReady(active, false);
            return;
        }
        if (!force && !isRetryAllowed(entry)) {
            writeRuntimeState("backoff", "远程 runtime 安装失败，稍后重试", entry.abi, entry.tag);
            return;
        }
        if (!installing.compareAndSet(false, true)) {
            Logger.info("RemoteRuntime runtime 已在安装中，跳过 reason=" + reason);
            return;
        }
        try {
            installFromOci(manifest, entry, active);
        } catch (Exception e) {
            Logger.error("RemoteRuntime runtime 安装失败: " + e.getMessage(), e);
            recordFailure(entry, e.getMessage());
            notifyUnavailable("failed", e.getMessage());
        } finally {
            installing.set(false);
        }
    }

    public JSONObject getStatus() throws JSONException {
        JSONObject status;
        try {
            status = readJsonFile(new File(statePath));
        } catch (Exception e) {
            status = null;
        }
        if (status == null) {
            status = new JSONObject();
            status.put("state", "unknown");
            status.put("message", "");
        }
        ActiveRuntime active = ActiveRuntime.loadActive();
        status.put("installing", installing.get());
        status.put("preparing", preparing.get());
        status.put("activeTag", active.tag == null ? "" : active.tag);
        status.put("activeAbi", active.abi == null ? "" : active.abi);
        status.put("generation", active.generation == null ? "" : active.generation);
        status.put("runtimeFilesPresent", isRuntimeFilesPresent(active));
        return status;
    }

    /**
     * Pulls the image tag of this ABI from the manifest's OCI registry into versions/&lt;generation&gt;,
     * then makes it the active runtime (the old one becomes previous) and announces it.
     */
    public void installFromOci(RuntimeManifest manifest, AbiEntry entry, ActiveRuntime active) throws Exception {
        String generation = sanitizeFileName(entry.tag + "-" + entry.abi);
        File versionDir = new File(new File(remoteRootPath, "versions"), generation);
        File staging = new File(versionDir.getPath() + ".partial");
        deleteRecursively(staging);
        if (!staging.mkdirs()) {
            throw new IOException("创建安装目录失败: " + staging);
        }
        writeRuntimeState("downloading", "远程 runtime 下载中", entry.abi, entry.tag);
        String base = app.oci.OciApkInstaller.registryBase(manifest.registry) + "/v2/" + manifest.namespace + "/" + manifest.name;
        String[] token = new String[]{null};
        JSONObject imageManifest = new JSONObject(new String(httpGet(base + "/manifests/" + entry.tag,
                "application/vnd.oci.image.manifest.v1+json, application/vnd.docker.distribution.manifest.v2+json",
                token, null), StandardCharsets.UTF_8));
        JSONArray layers = imageManifest.optJSONArray("layers");
        if (layers == null || layers.length() == 0) {
            throw new IOException("runtime 镜像没有 layer: " + entry.tag);
        }
        writeRuntimeState("installing", "远程 runtime 安装中", entry.abi, entry.tag);
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            String digest = layer.getString("digest");
            File blob = new File(staging, ".blob-" + i);
            httpGet(base + "/blobs/" + digest, "*/*", token, blob);
            verifyDigest(blob, digest);
            JSONObject annotations = layer.optJSONObject("annotations");
            String title = annotations == null ? "" : annotations.optString("org.opencontainers.image.title", "");
            if (!title.isEmpty()) {
                File target = new File(staging, new File(title).getName());
                if (!blob.renameTo(target)) {
                    throw new IOException("保存 layer 失败: " + title);
                }
            } else {
                String mediaType = layer.optString("mediaType", "");
                String flags = mediaType.contains("gzip") ? "-xzf" : "-xf";
                Process process = new ProcessBuilder("tar", flags, blob.getAbsolutePath(), "-C", staging.getAbsolutePath())
                        .redirectErrorStream(true).start();
                String output = readStreamToString(process.getInputStream());
                if (process.waitFor() != 0) {
                    throw new IOException("解压 layer 失败: " + output.trim());
                }
                blob.delete();
            }
        }
        deleteRecursively(versionDir);
        if (!staging.renameTo(versionDir)) {
            throw new IOException("启用安装目录失败: " + versionDir);
        }
        File so = findFile(versionDir, GATEWAY_SO_NAME);
        File cloudflared = findFile(versionDir, CLOUDFLARED_NAME);
        if (so == null || cloudflared == null) {
            throw new IOException("runtime 镜像缺少 " + (so == null ? GATEWAY_SO_NAME : CLOUDFLARED_NAME));
        }
        cloudflared.setExecutable(true, false);

        ActiveRuntime installed = new ActiveRuntime();
        installed.abi = entry.abi;
        installed.tag = entry.tag;
        installed.source = "oci";
        installed.runtimeRoot = RuntimePaths.get().getRuntimeRoot();
        installed.remoteRuntimeRoot = remoteRootPath;
        installed.gatewaySoPath = so.getAbsolutePath();
        installed.cloudflaredPath = cloudflared.getAbsolutePath();
        installed.generation = generation;
        synchronized (this) {
            if (validateGeneration(active) && !generation.equals(active.generation)) {
                active.write(new File(previousPath));
            }
            installed.write(new File(activePath));
        }
        writeRuntimeState("ready", "远程 runtime 已就绪", entry.abi, entry.tag);
        clearFailure(entry);
        pruneOldVersions(installed);
        Logger.info("RemoteRuntime runtime 安装完成 generation=" + generation);
        notifyReady(installed, true);
    }

    /**
     * GET with the registry's anonymous bearer-token handshake: a 401 names the token realm, the
     * token is fetched once and kept in token[0]. The body goes to target, or is returned when
     * target is null.
     */
    private static byte[] httpGet(String url, String accept, String[] token, File target) throws IOException, JSONException {
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", accept);
            if (token[0] != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token[0]);
            }
            try {
                int code = connection.getResponseCode();
                if (code == 401 && token[0] == null && attempt == 0) {
                    token[0] = fetchToken(connection.getHeaderField("WWW-Authenticate"));
                    continue;
                }
                if (code != 200) {
                    throw new IOException("HTTP " + code + " " + url);
                }
                if (target == null) {
                    return readStreamToString(connection.getInputStream()).getBytes(StandardCharsets.UTF_8);
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                return null;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("registry 鉴权失败: " + url);
    }

    private static String fetchToken(String challenge) throws IOException, JSONException {
        if (challenge == null || !challenge.startsWith("Bearer ")) {
            throw new IOException("registry 需要不支持的鉴权: " + challenge);
        }
        String realm = null;
        StringBuilder query = new StringBuilder();
        Matcher matcher = AUTH_PARAM.matcher(challenge);
        while (matcher.find()) {
            if ("realm".equals(matcher.group(1))) {
                realm = matcher.group(2);
            } else {
                query.append(query.length() == 0 ? "?" : "&").append(matcher.group(1)).append('=')
                        .append(URLEncoder.encode(matcher.group(2), "UTF-8"));
            }
        }
        if (realm == null) {
            throw new IOException("registry 鉴权缺少 realm");
        }
        JSONObject response = new JSONObject(new String(httpGet(realm + query, "application/json",
                new String[]{null}, null), StandardCharsets.UTF_8));
        String token = response.optString("token", response.optString("access_token", ""));
        if (token.isEmpty()) {
            throw new IOException("registry 未返回 token");
        }
        return token;
    }

    private static void verifyDigest(File file, String digest) throws Exception {
        if (!digest.startsWith("sha256:")) {
            throw new IOException("不支持的 digest: " + digest);
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                sha.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        if (!digest.substring(7).equalsIgnoreCase(hex.toString())) {
            throw new IOException("layer 校验失败: " + digest);
        }
    }

    private static File findFile(File dir, String name) {
        File[] children = dir.listFiles();
        if (children == null) {
            return null;
        }
        for (File child : children) {
            if (child.isFile() && child.getName().equals(name)) {
                return child;
            }
        }
        for (File child : children) {
            if (child.isDirectory()) {
                File found = findFile(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean isInside(ActiveRuntime runtime, File versionDir) {
        return runtime != null && runtime.gatewaySoPath != null
                && runtime.gatewaySoPath.startsWith(versionDir.getAbsolutePath() + File.separator);
    }

    private static String failureKey(AbiEntry entry) {
        return entry.abi + "|" + entry.tag;
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
