/*
 * Reads, replaces and wraps request IDs stored as a 2-byte big-endian length followed by UTF-8
 * bytes. requestId finds the ID from the first two header bytes: a remote chunk frame (version 1,
 * type 0x30) has its length at offset 3, and a v2 thumbnail frame (version 2, type 2) has it at
 * offset 2. replaceRequestId uses the same offsets to splice in a new ID. wrapReply prefixes a
 * reply with a 4-byte marker, a length and an ID, and wrappedRequestId and unwrapReply undo that.
 * An empty string always means no usable ID.
 */
package com.valvivik.scrcpy.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 二进制响应路由辅助工具。
 */
public final class BinaryResponseRouteResolver {
	/**
	 * Cap on ID length in UTF-8 bytes, applied both when reading and when writing, so every ID
	 * that can be written can also be read back.
	 */
	private static final int MAX_REQUEST_ID_BYTES = 256;
	/**
	 * Written as the first four bytes of a wrapped reply; wrappedRequestId rejects any packet that
	 * does not begin with it.
	 */
	private static final int WRAPPED_MAGIC = 0x47575231;

	private BinaryResponseRouteResolver() {
	}

	/**
	 * 提取网关响应或响应分块对应的请求 ID。
	 *
	 * @param data 网关响应或响应分块
	 * @return 网关请求 ID
	 */
	public static String requestId(byte[] data) {
		// Frames shorter than four bytes, or with any other version and type pair, carry no
		// routable ID.
		if (data == null || data.length < 4) return "";
		int type = data[1] & 0xFF;
		int version = data[0] & 0xFF;
		// Type 0x30 frames have one more byte before the length prefix, so reading starts at 3
		// instead of 2.
		if (type == 0x30 && version == 0x01) return readString(data, 3);
		if (type == 0x02 && version == 0x02) return readString(data, 2);
		return "";
	}

	/**
	 * 为未携带路由的内部设备响应附加内部请求 ID。
	 *
	 * @param requestId 内部设备请求 ID
	 * @param payload 设备响应字节
	 * @return 已包裹的设备响应
	 */
	public static byte[] wrapReply(String requestId, byte[] payload) {
		byte[] id = requestId.getBytes(StandardCharsets.UTF_8);
		// Empty IDs are refused because readString treats length 0 as no ID, so such a wrap could
		// never be routed.
		if (id.length == 0 || id.length > MAX_REQUEST_ID_BYTES) {
			throw new IllegalArgumentException("内部请求 ID 无效");
		}
		// Layout is marker (4), length (2), ID, payload; for example, ID "ab" with a 10-byte
		// payload gives 4 + 2 + 2 + 10 = 18 bytes.
		ByteBuffer out = ByteBuffer.allocate(6 + id.length + payload.length);
		out.putInt(WRAPPED_MAGIC).putShort((short) id.length).put(id).put(payload);
		return out.array();
	}

	/**
	 * 从已包裹的二进制设备响应中提取内部请求 ID。
	 *
	 * @param packet 已包裹的设备二进制响应
	 * @return 内部请求 ID
	 */
	public static String wrappedRequestId(byte[] packet) {
		// Six bytes cover the marker and the length prefix, which sits at offset 4.
		if (packet == null || packet.length < 6 || ByteBuffer.wrap(packet).getInt() != WRAPPED_MAGIC) return "";
		return readString(packet, 4);
	}

	/**
	 * 移除设备二进制响应的内部请求 ID 包裹。
	 *
	 * @param packet 已包裹的设备二进制响应
	 * @return 实际二进制响应
	 */
	public static byte[] unwrapReply(byte[] packet) {
		// Expects a wrapped packet of at least six bytes; the payload starts after the header and
		// ID, for example at index 8 for a 2-byte ID.
		int idLength = ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
		return Arrays.copyOfRange(packet, 6 + idLength, packet.length);
	}

	/**
	 * 将二进制请求中的请求 ID 替换为给定的请求 ID。
	 *
	 * @param data 原始网关二进制请求
	 * @param requestId 替换后的请求 ID
	 * @return 已改写的二进制请求，或新请求 ID 无效时为 {@code null}
	 */
	public static byte[] replaceRequestId(byte[] data, String requestId) {
		String current = requestId(data);
		// Frames with no readable ID, or that already carry the wanted ID, come back as the same
		// array with no copy.
		if (current.isEmpty() || current.equals(requestId)) return data;
		byte[] replacement = requestId.getBytes(StandardCharsets.UTF_8);
		// An empty or oversized new ID returns null instead of producing a frame that readString
		// would reject.
		if (replacement.length == 0 || replacement.length > MAX_REQUEST_ID_BYTES) return null;
		// requestId has already accepted only type 0x30 or type 2 frames, so these are the only
		// two offsets needed.
		int lengthOffset = ((data[1] & 0xFF) == 0x30) ? 3 : 2;
		int currentLength = ((data[lengthOffset] & 0xFF) << 8) | (data[lengthOffset + 1] & 0xFF);
		int valueOffset = lengthOffset + 2;
		// Size changes by the difference in ID lengths; for example, a 20-byte frame whose 4-byte
		// ID becomes 6 bytes grows to 22 bytes.
		byte[] result = new byte[data.length - currentLength + replacement.length];
		System.arraycopy(data, 0, result, 0, lengthOffset);
		result[lengthOffset] = (byte) (replacement.length >> 8);
		result[lengthOffset + 1] = (byte) replacement.length;
		System.arraycopy(replacement, 0, result, valueOffset, replacement.length);
		// Copies the header, then writes the new length and ID, then copies everything that
		// followed the old ID.
		System.arraycopy(data, valueOffset + currentLength, result, valueOffset + replacement.length,
				data.length - valueOffset - currentLength);
		return result;
	}

	/**
	 * Reads a 2-byte big-endian length at the given position and then that many UTF-8 bytes; the
	 * parameter named length holds that position.
	 */
	private static String readString(byte[] data, int length) {
		if (length < 0 || data.length < length + 2) return "";
		int size = ((data[length] & 0xFF) << 8) | (data[length + 1] & 0xFF);
		// A zero, oversized or truncated length gives the empty string.
		if (size <= 0 || size > MAX_REQUEST_ID_BYTES || data.length < length + 2 + size) return "";
		return new String(data, length + 2, size, StandardCharsets.UTF_8);
	}
}
