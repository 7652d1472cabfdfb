/*
 * Loads the gateway's native library once, when the class initializes, and exposes its JNI entry
 * points through static wrappers gated by a load-success flag. The path comes from the
 * valvivik.gateway.so.path system property, or a default under /data/local/tmp when the property
 * is blank. If loading fails the flag stays false, and a description of the file and the device
 * ABIs is kept for loadError(). Each wrapper checks the flag first and returns a fixed fallback
 * instead, so no native method is invoked when the load failed.
 */
package com.valvivik.scrcpy.gateway;

import android.content.Context;
import android.os.Build;

import com.valvivik.scrcpy.util.Logger;

import java.io.File;

public final class ScrcpyGatewayNative {
	private static final String TAG = "Scrcpy/GatewayNative";
	private static final String SO_DIR = "/data/local/tmp/valvivik/lib";
	private static final String SO_NAME = "libmarmot_gateway.so";
	/**
	 * Written only in the static initializer and read by every wrapper.
	 */
	private static volatile boolean AVAILABLE;
	private static volatile String LOAD_ERROR = "";

	static {
		// A property that is empty or only whitespace falls back to the default path.
		String configuredPath = System.getProperty("valvivik.gateway.so.path", "").trim();
		File soFile = configuredPath.isEmpty()
				? new File(SO_DIR, SO_NAME)
				: new File(configuredPath);
		try {
			System.load(soFile.getAbsolutePath());
			AVAILABLE = true;
			LOAD_ERROR = "";
			Logger.info(TAG + " " + SO_NAME + " 加载成功(static): " + soFile.getAbsolutePath());
		} catch (Throwable t) {
			LOAD_ERROR = describeSoFile(soFile) + ": " + t.getMessage();
			Logger.warn(TAG + " " + SO_NAME + " 加载失败(static): " + LOAD_ERROR, t);
		}
	}

	private ScrcpyGatewayNative() {
	}

	public static boolean isAvailable() {
		return AVAILABLE;
	}

	public static String loadError() {
		return LOAD_ERROR == null ? "" : LOAD_ERROR;
	}

	/**
	 * Returns -1 when the library is not loaded, otherwise the native result code unchanged.
	 */
	public static int start(String configDir, ScrcpyGatewayRuntime runtime) {
		if (!isAvailable()) return -1;
		return nativeStart(configDir, runtime);
	}

	public static int stop() {
		// Unlike the other wrappers, stop reports 0 when the library is not loaded.
		if (!isAvailable()) return 0;
		return nativeStop();
	}

	/**
	 * Passes the application context, not the given one. A null context or an unloaded library is
	 * a silent no-op, and native failures are logged rather than rethrown.
	 */
	public static void initAndroidContext(Context context) {
		if (!isAvailable() || context == null) return;
		try {
			nativeInitAndroidContext(context.getApplicationContext());
			Logger.info(TAG + " Rust Gateway Android Context 初始化完成");
		} catch (Throwable t) {
			Logger.warn(TAG + " Rust Gateway Android Context 初始化失败: " + t);
		}
	}

	public static String status() {
		// When not loaded, returns a fixed JSON object with running and nativeAvailable set to
		// false. A null native result becomes "{}".
		if (!isAvailable()) return "{\"running\":false,\"nativeAvailable\":false}";
		String status = nativeStatus();
		return status == null ? "{}" : status;
	}

	public static int publishResponse(String responseTopic, String requestId, String payloadJson) {
		if (!isAvailable()) return -1;
		return nativePublishResponse(responseTopic, requestId, payloadJson);
	}

	public static int sendP2pFrame(String peerDeviceId, String frameJson) {
		if (!isAvailable()) return -1;
		return nativeSendP2pFrame(peerDeviceId, frameJson);
	}

	public static int sendP2pBinaryFrame(String peerDeviceId, String channelName, byte[] payload) {
		if (!isAvailable()) return -1;
		return nativeSendP2pBinaryFrame(peerDeviceId, channelName, payload);
	}

	public static int updateStorageRoots(String rootsJson) {
		if (!isAvailable()) return -1;
		return nativeUpdateStorageRoots(rootsJson);
	}

	public static void updateScrcpyAlive(boolean alive) {
		if (!isAvailable()) return;
		nativeUpdateScrcpyAlive(alive);
	}

	private static native int nativeStart(String configDir, ScrcpyGatewayRuntime runtime);

	private static native int nativeStop();

	private static native void nativeInitAndroidContext(Context context);

	private static native String nativeStatus();

	private static native int nativePublishResponse(String responseTopic, String requestId, String payloadJson);

	private static native int nativeSendP2pFrame(String peerDeviceId, String frameJson);

	private static native int nativeSendP2pBinaryFrame(String peerDeviceId, String channelName, byte[] payload);

	private static native int nativeUpdateStorageRoots(String rootsJson);

	private static native void nativeUpdateScrcpyAlive(boolean alive);

	/**
	 * Reports existence, readability and size, with size 0 for a missing file, together with the
	 * device ABIs, to help explain a load failure.
	 */
	private static String describeSoFile(File file) {
		StringBuilder sb = new StringBuilder();
		sb.append(file.getAbsolutePath())
				.append(" exists=").append(file.exists())
				.append(", file=").append(file.isFile())
				.append(", canRead=").append(file.canRead())
				.append(", length=").append(file.exists() ? file.length() : 0)
				.append(", abi=").append(primaryAbi());
		if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
			sb.append(", supportedAbis=");
			for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
				if (i > 0) sb.append(',');
				sb.append(Build.SUPPORTED_ABIS[i]);
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	private static String primaryAbi() {
		return Build.CPU_ABI;
	}
}
