/*
 * Checks the JSON control messages of the IME push flow. The string constants name message types
 * and a source value. isNotificationReply tests the source field. The two isValid methods accept
 * credential and notification-reply messages only when their fields are present and within limits.
 * Missing keys read as empty or zero through the opt defaults, so they fail the checks instead of
 * throwing.
 */
package com.valvivik.scrcpy.protocol;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * APP 推送模式中 TV、网关与 APP 之间的 IME 专用控制消息。
 */
public final class ImePushProtocol {
	public static final String NOTIFICATION_SOURCE = "notification_reply";
	public static final String APP_CLIENT_COUNT = "appClientCount";
	public static final String APP_CLIENT_COUNT_QUERY = "appClientCountQuery";
	public static final String IME_INPUT_RESULT = "imeInputResult";
	public static final String TV_PUSH_CREDENTIAL = "tvPushCredential";
	public static final String TV_PUSH_CREDENTIAL_ACK = "tvPushCredentialAck";

	private ImePushProtocol() {
	}

	public static boolean isNotificationReply(JSONObject message) {
		return NOTIFICATION_SOURCE.equals(message.optString("source", ""));
	}

	public static boolean isValidCredential(JSONObject message) {
		String secret = message.optString("push_secret", "");
		// Requires schema 2, three non-blank IDs within their limits, an optional device name of
		// at most 128 chars, a positive secret version and timestamp, and a 32-byte secret.
		return message.optInt("schema_version", 0) == 2
				&& bounded(message, "requestId", 64)
				&& bounded(message, "tv_device_id", 128)
				&& bounded(message, "app_device_id", 128)
				&& boundedOptional(message, "app_device_name", 128)
				&& message.optInt("secret_version", 0) > 0
				&& message.optLong("updated_at", 0L) > 0L
				&& isValidSecret(secret);
	}

	public static boolean isValidNotificationReply(JSONObject message) {
		String text = message.optString("text", "");
		// Only commit actions with non-blank text up to 4096 UTF-8 bytes pass; the limit counts
		// bytes, so 1366 three-byte characters (4098 bytes) fail.
		return isNotificationReply(message)
				&& bounded(message, "requestId", 64)
				&& bounded(message, "ime_session_id", 64)
				&& "commit".equals(message.optString("action", ""))
				&& !text.trim().isEmpty()
				&& text.getBytes(StandardCharsets.UTF_8).length <= 4096;
	}

	private static boolean bounded(JSONObject message, String key, int max) {
		// Trimming makes whitespace-only values count as missing; the max counts chars, not bytes.
		String value = message.optString(key, "").trim();
		return !value.isEmpty() && value.length() <= max;
	}

	private static boolean boundedOptional(JSONObject message, String key, int max) {
		// An absent key passes because its default is empty; the value is not trimmed here.
		return message.optString(key, "").length() <= max;
	}

	private static boolean isValidSecret(String encoded) {
		// The length cap is checked before decoding; 32 bytes in URL-safe base64 without padding
		// is 43 chars.
		if (encoded.isEmpty() || encoded.length() > 128) return false;
		try {
			return android.util.Base64.decode(
					encoded,
					android.util.Base64.URL_SAFE
							| android.util.Base64.NO_PADDING
							| android.util.Base64.NO_WRAP
			).length == 32;
		} catch (IllegalArgumentException e) {
			// Malformed base64 makes decode throw, and that counts as an invalid secret.
			return false;
		}
	}
}
