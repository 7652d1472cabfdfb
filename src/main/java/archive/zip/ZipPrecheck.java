/*
 * Gathers the results of inspecting a ZIP file and turns them into JSON for a client. The stat
 * fields let matchesStat confirm that the file on disk is still the one inspected: a change in
 * device, inode, mode, size or mtime makes it false, as does a null stat. toJson maps the flags to
 * warning strings and suggests a directory name taken from the file name.
 */
package archive.zip;

import android.system.StructStat;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ZipPrecheck {

    /**
     * Must be set before toJson, which reads its name.
     */
    public File file;
    public long size;
    public long mtime;
    public long device;
    public long inode;
    public int mode;
    public String fingerprint;
    public long entryCount;
    public long declaredUncompressedBytes;
    public boolean encrypted;
    public int unsafeEntryCount;
    public boolean zip64;
    public boolean unsupportedMethod;
    public long availableBytes;
    public boolean canStart;
    public boolean inspectionComplete;
    public ArrayList<ZipEntryInfo> warnings = new ArrayList<>();

    // True when the stat still describes the same file as the one inspected.
    public final boolean matchesStat(StructStat stat) {
        return stat != null
                && device == stat.st_dev
                && inode == stat.st_ino
                && mode == stat.st_mode
                && size == stat.st_size
                && mtime == stat.st_mtime;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray warningsJson = new JSONArray();
        try {
            // Warnings come in a fixed order: incomplete inspection, encryption, unsafe entries,
            // then unsupported method.
            if (!inspectionComplete) warningsJson.put("预检达到时间预算，启动任务后会完成全部校验");
            if (encrypted) warningsJson.put("不支持加密 ZIP");
            if (unsafeEntryCount > 0) warningsJson.put("发现不安全路径或链接条目");
            if (unsupportedMethod) warningsJson.put("包含不支持的压缩方法");
            String name = file.getName();
            // Finds the last '.zip' in the lower-cased name: 'Photos.ZIP' suggests 'Photos' and
            // 'a.zip.bak' suggests 'a'. A name that is just '.zip' (index 0), or that lacks it, is
            // kept whole.
            int dot = name.toLowerCase(Locale.ROOT).lastIndexOf(".zip");
            json.put("format", "zip");
            json.put("fingerprint", fingerprint);
            json.put("entryCount", entryCount);
            json.put("declaredUncompressedBytes", declaredUncompressedBytes);
            json.put("encrypted", encrypted);
            json.put("unsafeEntryCount", unsafeEntryCount);
            json.put("zip64", zip64);
            json.put("availableBytes", availableBytes);
            json.put("suggestedDirectoryName", dot > 0 ? name.substring(0, dot) : name);
            json.put("canStart", canStart);
            json.put("inspectionComplete", inspectionComplete);
            json.put("warnings", warningsJson);
            return json;
        } catch (Exception e) {
            throw new IllegalStateException("序列化 ZIP 预检失败", e);
        }
    }
}
