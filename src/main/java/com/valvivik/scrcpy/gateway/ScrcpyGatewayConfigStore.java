/*
 * Turns a JSON control message into a TOML gateway config file and reads single values back from
 * that file by plain text scanning, without a TOML parser. saveFromControlMessage checks the
 * required fields and an optional CA hash, builds the text with put and putMultiline, and swaps it
 * in through a synced temporary file. Each read method re-reads the file on every call. String
 * values are written escaped and read back still escaped, so comparisons escape the JSON side as
 * well. The read helpers swallow failures and return 0, an empty string or false.
 */
package com.valvivik.scrcpy.gateway;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONObject;

final class ScrcpyGatewayConfigStore {
	private static final String TAG = "Scrcpy/GatewayConfig";
	private static final String CONFIG_NAME = "config.toml";

	/**
	 * Throws IllegalArgumentException when msg.mqtt, tvDeviceId, mqtt.host or mqtt.password is
	 * absent or empty. Other fields fall back to defaults, such as port 8883, tls true, keep-alive
	 * 30 and client id gateway_<tvDeviceId>. Returns the final config file.
	 */
	public File saveFromControlMessage(JSONObject msg) throws IOException, NoSuchAlgorithmException {
		JSONObject mqtt = msg.optJSONObject("mqtt");
		if (mqtt == null) {
			throw new IllegalArgumentException("缺少 mqtt 配置");
		}
		String tvDeviceId = required(msg, "tvDeviceId");
		String deviceName = msg.optString("deviceName", tvDeviceId);
		String runtimeInstanceId = msg.optString("runtimeInstanceId", "");
		// An absent or empty id gets a random one, so each save made without an id stores a
		// different value.
		if (runtimeInstanceId.length() == 0) {
			runtimeInstanceId = "scrcpy-" + UUID.randomUUID();
		}
		JSONObject tls = msg.optJSONObject("tls");
		JSONObject remote = msg.optJSONObject("remoteServer");
		// The PEM is trimmed and given exactly one trailing newline before hashing, so certSha256
		// must match that normalized text. The check runs only when both the PEM and the hash are
		// non-empty.
		String caCertPem = normalizePem(tls == null ? "" : tls.optString("caCertPem", ""));
		String certSha256 = tls == null ? "" : tls.optString("certSha256", "");
		if (caCertPem.length() > 0 && certSha256.length() > 0 &&
				!certSha256.equalsIgnoreCase(sha256(caCertPem.getBytes(StandardCharsets.UTF_8)))) {
			throw new IllegalArgumentException("CA PEM SHA-256 校验失败");
		}
		StringBuilder sb = new StringBuilder();
		put(sb, "runtime_type", "scrcpy_embedded");
		put(sb, "runtime_instance_id", runtimeInstanceId);
		put(sb, "tv_device_id", tvDeviceId);
		put(sb, "device_name", deviceName);
		// Numbers and booleans are written unquoted so readTomlLong and the tls substring check
		// can find them, while put quotes and escapes strings.
		sb.append("credential_version = ").append(msg.optLong("credentialVersion", 0)).append('\n');
		sb.append('\n');
		sb.append("[mqtt]\n");
		put(sb, "host", required(mqtt, "host"));
		sb.append("port = ").append(mqtt.optInt("port", 8883)).append('\n');
		sb.append("tls = ").append(mqtt.optBoolean("tls", true)).append('\n');
		put(sb, "client_id", mqtt.optString("clientId", "gateway_" + tvDeviceId));
		put(sb, "username", mqtt.optString("username", tvDeviceId));
		put(sb, "password", required(mqtt, "password"));
		sb.append("keep_alive_seconds = ").append(mqtt.optInt("keepAliveSeconds", 30)).append('\n');
		sb.append('\n');
		sb.append("[tls]\n");
		// server_name falls back to the MQTT host when tls is absent or has no serverName.
		put(sb, "server_name", tls == null ? mqtt.optString("host", "") : tls.optString("serverName", mqtt.optString("host", "")));
		put(sb, "cert_sha256", certSha256);
		// The PEM goes into a ''' block unescaped, and a missing certificate leaves the block
		// empty.
		putMultiline(sb, "ca_cert_pem", caCertPem);
		sb.append('\n');
		sb.append("[remote_server]\n");
		put(sb, "base_url", remote == null ? "" : remote.optString("baseUrl", ""));
		sb.append('\n');
		sb.append("[backend]\n");
		put(sb, "scrcpy_url", "ws://127.0.0.1:19870");

		File configDir = new File(RuntimePaths.get().getGatewayConfigDir());
		// A failure to create the directory raises IllegalStateException, which is kept apart from
		// the IllegalArgumentException used for bad input.
		if (!configDir.exists() && !configDir.mkdirs()) throw new IllegalStateException("创建配置目录失败: " + configDir);
		File tmp = new File(configDir, CONFIG_NAME + ".tmp");
		File config = configFile();
		// The full text is written to config.toml.tmp and synced to storage before the live file
		// is touched, so a failed write leaves the old config in place.
		try (FileOutputStream output = new FileOutputStream(tmp, false)) {
			output.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			output.getFD().sync();
		}
		// The old file is deleted before renameTo because rename may not overwrite an existing
		// target. If either step fails the method throws and the tmp file stays behind until
		// clear() removes it.
		if (config.exists() && !config.delete()) throw new IllegalStateException("删除旧配置失败: " + config);
		if (!tmp.renameTo(config)) throw new IllegalStateException("配置 rename 失败: " + config);
		Logger.info(TAG + " Gateway 配置已写入: " + config.getAbsolutePath() + ", tvDeviceId=" + tvDeviceId);
		return config;
	}

	public void clear() {
		File config = configFile();
		File tmp = new File(config.getParentFile(), CONFIG_NAME + ".tmp");
		// Files that are already absent are skipped. Only a failed delete throws.
		if (config.exists() && !config.delete()) throw new IllegalStateException("删除 Gateway 配置失败: " + config);
		if (tmp.exists() && !tmp.delete()) throw new IllegalStateException("删除 Gateway 临时配置失败: " + tmp);
		Logger.info(TAG + " Gateway 配置已清理");
	}

	public boolean hasConfig() {
		return configFile().isFile();
	}

	public File configFile() {
		return new File(RuntimePaths.get().getGatewayConfigDir(), CONFIG_NAME);
	}

	/**
	 * Returns false when the file is missing, shared has no mqtt object, or anything else throws.
	 * Strings are compared with escape() applied to the JSON side because readTomlString returns
	 * escaped text. The tls flag is checked by searching the whole file for "tls = true" or "tls =
	 * false".
	 */
	public boolean matchesSharedMqtt(JSONObject shared) {
		try {
			String toml = readText(configFile());
			JSONObject mqtt = shared.getJSONObject("mqtt");
			return readTomlString(toml, "tv_device_id").equals(shared.optString("tvDeviceId")) &&
					readTomlLong(toml, "credential_version") == shared.optLong("credentialVersion") &&
					readTomlString(toml, "host").equals(escape(mqtt.optString("host"))) &&
					readTomlLong(toml, "port") == mqtt.optLong("port") &&
					readTomlString(toml, "client_id").equals(escape(mqtt.optString("clientId"))) &&
					readTomlString(toml, "username").equals(escape(mqtt.optString("username"))) &&
					readTomlString(toml, "password").equals(escape(mqtt.optString("password"))) &&
					readTomlLong(toml, "keep_alive_seconds") == mqtt.optLong("keepAliveSeconds", 30) &&
					toml.contains("tls = " + mqtt.optBoolean("tls", true));
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * A return of 0 covers a missing file, a missing key and an unparsable value alike.
	 */
	public long readCredentialVersion() {
		try {
			return readTomlLong(readText(configFile()), "credential_version");
		} catch (Throwable ignored) {
			return 0;
		}
	}

	/**
	 * Hashes a line such as "tv1|h|gateway_tv1|tv1|3", built from device id, host, client id,
	 * username and credential version. Changing any of these changes the fingerprint, while
	 * changes to password or port leave it the same. Returns an empty string on failure.
	 */
	public String readMqttConfigFingerprint() {
		try {
			String toml = readText(configFile());
			return sha256((readTomlString(toml, "tv_device_id") + "|" +
					readTomlString(toml, "host") + "|" +
					readTomlString(toml, "client_id") + "|" +
					readTomlString(toml, "username") + "|" +
					readTomlLong(toml, "credential_version")).getBytes(StandardCharsets.UTF_8));
		} catch (Throwable ignored) {
			return "";
		}
	}

	public String readRuntimeInstanceId() {
		try {
			return readTomlString(readText(configFile()), "runtime_instance_id");
		} catch (Throwable ignored) {
			return "";
		}
	}

	public String readTvDeviceId() {
		try {
			return readTomlString(readText(configFile()), "tv_device_id");
		} catch (Throwable ignored) {
			return "";
		}
	}

	private boolean isUserUnlocked() {
		return true;
	}

	/**
	 * Backslashes are escaped before quotes, or the backslash added for each quote would be
	 * doubled. For example a"b\ becomes a\"b\\.
	 */
	private static void put(StringBuilder sb, String key, String value) {
		sb.append(key).append(" = \"").append(escape(value)).append("\"\n");
	}

	private static void putMultiline(StringBuilder sb, String key, String value) {
		sb.append(key).append(" = '''\n").append(value == null ? "" : value).append("'''\n");
	}

	/**
	 * A missing key and an empty value are both rejected.
	 */
	private static String required(JSONObject json, String key) {
		String value = json.optString(key, "");
		if (value.length() == 0) throw new IllegalArgumentException("缺少字段: " + key);
		return value;
	}

	private static String normalizePem(String value) {
		if (value == null || value.trim().length() == 0) return "";
		return value.trim() + "\n";
	}

	private static String escape(String value) {
		if (value == null) return "";
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	// Returns the raw (still escaped) text between the quotes of the first `key = "..."` occurrence.
	private static String readTomlString(String toml, String key) {
		// Matches by substring across the whole text, not per line or table, so the first
		// occurrence anywhere in the file wins.
		String marker = key + " = \"";
		int start = toml.indexOf(marker);
		if (start < 0) return "";
		int valueStart = start + marker.length();
		int end = valueStart;
		while (end < toml.length() && toml.charAt(end) != '"') {
			// A backslash steps over the next character so an escaped quote does not end the
			// value. For example a\"b" yields a\"b.
			end += toml.charAt(end) == '\\' ? 2 : 1;
		}
		// An unterminated value yields an empty string.
		if (end >= toml.length()) return "";
		return toml.substring(valueStart, end);
	}

	private static long readTomlLong(String toml, String key) {
		String marker = key + " = ";
		// Uses the first line whose trimmed text starts with "key = ". "port = 8883" gives 8883,
		// while a non-numeric value returns 0 at once and no later line is tried.
		for (String line : toml.split("\\r?\\n")) {
			String trimmed = line.trim();
			if (trimmed.startsWith(marker)) {
				try {
					return Long.parseLong(trimmed.substring(marker.length()).trim());
				} catch (NumberFormatException ignored) {
					return 0;
				}
			}
		}
		return 0;
	}

	private static String readText(File file) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Reads the whole file into memory and decodes it as UTF-8, the same encoding used when
		// saving.
		try (FileInputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
		}
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(bytes);
		StringBuilder sb = new StringBuilder();
		// Masking with 0xff keeps bytes positive, so -1 becomes "ff". The digest always gives 64
		// lowercase hex characters, and the save check uses equalsIgnoreCase so an uppercase hash
		// is also accepted.
		for (byte b : hash) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
