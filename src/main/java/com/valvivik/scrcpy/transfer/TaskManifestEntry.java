/*
 * Records one file or directory of a source tree snapshot as a tab-separated line and compares it
 * with a later stat. parse expects seven fields: D for a directory (any other value means a file),
 * a URL-encoded path, then size, mtime, device, inode and mode as decimal numbers.
 */
package com.valvivik.scrcpy.transfer;

import android.system.StructStat;

import java.io.IOException;
import java.net.URLDecoder;

/**
 * 复制前源树状态镜像的 manifest 条目。
 */
public final class TaskManifestEntry {
	public final boolean isDirectory;
	public final String path;
	public final long size;
	public final long mtime;
	public final long device;
	public final long inode;
	public final int mode;

	public TaskManifestEntry(boolean isDirectory, String path, long size, long mtime, long device, long inode, int mode) {
		this.isDirectory = isDirectory;
		this.path = path;
		this.size = size;
		this.mtime = mtime;
		this.device = device;
		this.inode = inode;
		this.mode = mode;
	}

	public static TaskManifestEntry parse(String line) throws IOException {
		// The -1 limit keeps trailing empty fields, so a line with a missing last value still
		// fails the count check; non-numeric fields throw NumberFormatException.
		String[] fields = line.split("\\t", -1);
		if (fields.length != 7) throw new IOException("任务 manifest 格式错误");
		return new TaskManifestEntry(
				"D".equals(fields[0]),
				URLDecoder.decode(fields[1], "UTF-8"),
				Long.parseLong(fields[2]),
				Long.parseLong(fields[3]),
				Long.parseLong(fields[4]),
				Long.parseLong(fields[5]),
				Integer.parseInt(fields[6])
		);
	}

	public final boolean matchesStat(StructStat stat) {
		// A null stat never matches; mtime and path are not compared.
		return stat != null && device == stat.st_dev
				&& inode == stat.st_ino
				&& mode == stat.st_mode
				&& size == stat.st_size;
	}
}
