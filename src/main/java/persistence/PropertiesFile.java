package persistence;

import com.valvivik.scrcpy.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * 一个设置用 properties 文件：读取、原子保存（临时文件 + rename）与损坏文件隔离。
 */
public final class PropertiesFile {

    private final String tag;
    private final File stateDirectory;
    private final File settingsDirectory;
    private final File file;

    public PropertiesFile(String tag, File stateDirectory, File settingsDirectory, String fileName) {
        this.tag = tag;
        this.stateDirectory = stateDirectory;
        this.settingsDirectory = settingsDirectory;
        this.file = new File(settingsDirectory, fileName);
    }

    public File getFile() {
        return file;
    }

    /**
     * 创建状态目录与设置目录；失败只记录日志，后续读写各自报告。
     */
    public synchronized void initialize() {
        for (File dir : new File[] {stateDirectory, settingsDirectory}) {
            if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
                Logger.error(tag + " 设置目录创建失败: " + dir.getAbsolutePath());
            }
        }
    }

    public void prepare() {
        initialize();
    }

    /**
     * 文件不存在时返回 null。
     */
    public synchronized Properties load() throws IOException {
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    public Properties readProperties() throws IOException {
        return load();
    }

    /**
     * 先写临时文件并 fsync，再 rename 覆盖目标文件。
     */
    public synchronized boolean save(Properties properties, String comment) {
        File tmp = new File(settingsDirectory, file.getName() + ".tmp");
        try {
            initialize();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
                properties.store(writer, comment);
                writer.flush();
                out.getFD().sync();
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error(tag + " 配置保存失败: " + e.getMessage());
            tmp.delete();
            return false;
        }
    }

    public boolean saveProperties(Properties properties, String comment) {
        return save(properties, comment);
    }

    /**
     * 把损坏的文件改名为 .corrupt 保留（覆盖上一份），原位置不再有文件。
     */
    public synchronized void discard() {
        if (!file.exists()) {
            return;
        }
        File corrupt = new File(settingsDirectory, file.getName() + ".corrupt");
        try {
            Files.move(file.toPath(), corrupt.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Logger.warn(tag + " 损坏配置已隔离: " + corrupt.getAbsolutePath());
        } catch (IOException e) {
            Logger.error(tag + " 损坏配置隔离失败，直接删除: " + e.getMessage());
            file.delete();
        }
    }

    public void quarantine() {
        discard();
    }
}
