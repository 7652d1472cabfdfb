package com.valvivik.scrcpy.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * v1/v2 二进制缩略图帧协议。
 *
 * <p>帧类型固定为 {@code 0x02}，版本分别用于区分无请求 ID 的 v1 帧与带请求 ID 的 v2 状态帧。
 */
public final class ThumbnailFrameProtocol {

	/**
	 *  缩略图帧类型。
	 */
	public static final int FRAME_TYPE = 0x02;

	/**
	 *  v1 帧版本。
	 */
	public static final int VERSION_V1 = 0x01;

	/**
	 *  v2 状态帧版本。
	 */
	public static final int VERSION_V2 = 0x02;

	/**
	 *  支持路径的最大原始 UTF-8 字节数。
	 */
	public static final int MAX_PATH_BYTES = 16 * 1024;

	/**
	 *  请求 ID 的最大原始 UTF-8 字节数。
	 */
	public static final int MAX_REQUEST_ID_BYTES = 256;

	/**
	 *  允许的最大原始图像字节数。
	 */
	public static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

	/**
	 *  缩略图生成的协议化状态码。
	 */
	public enum Status {
		/**
		 * Each status byte on the wire is the explicit code, not the enum order, so new constants
		 * must keep the existing codes.
		 */
		SUCCESS(0), UNSUPPORTED(1), NOT_FOUND(2), SOURCE_CHANGED(3), PERMISSION_DENIED(4), GENERATE_FAILED(5), INVALID_REQUEST(6);
		public final int code;
		Status(int code) { this.code = code; }
	}

	private ThumbnailFrameProtocol() {}

	/**
	 * 构建无请求 ID 的 v1 成功缩略图帧。
	 *
	 * @param filePath 原始设备路径
	 * @param imageData 图像字节
	 * @return 二进制帧载荷
	 * @throws IOException 输出流失败时抛出
	 */
	public static byte[] buildV1(String filePath, byte[] imageData) throws IOException {
		// The v1 layout is: version, type, 2-byte path length, path, 4-byte image length, image. A
		// null image is written as length 0.
		byte[] path = utf8(filePath, "path", MAX_PATH_BYTES);
		byte[] image = checkedImage(imageData);
		ByteArrayOutputStream out = new ByteArrayOutputStream(2 + 2 + path.length + 4 + image.length);
		DataOutputStream stream = new DataOutputStream(out);
		stream.writeByte(VERSION_V1);
		stream.writeByte(FRAME_TYPE);
		stream.writeShort(path.length);
		stream.write(path);
		stream.writeInt(image.length);
		stream.write(image);
		stream.flush();
		return out.toByteArray();
	}

	/**
	 * 构建带请求 ID、路径、源组身份、状态和图像字节的 v2 缩略图帧。
	 *
	 * @param requestId 端点最终响应的请求 ID
	 * @param filePath 原始设备路径
	 * @param status 协议化状态
	 * @param sourceGroupToken 源组标识
	 * @param generation 源组世代
	 * @param imageData 成功字节，或非成功状态的 {@code null}
	 * @return 二进制帧载荷
	 * @throws IOException 输出流失败时抛出
	 */
	public static byte[] buildV2(
			String requestId, String filePath, Status status, long sourceGroupToken, long generation, byte[] imageData
	) throws IOException {
		// Validates the ID and path first, so a bad argument throws before any bytes are written.
		byte[] id = utf8(requestId, "requestId", MAX_REQUEST_ID_BYTES);
		byte[] path = utf8(filePath, "path", MAX_PATH_BYTES);
		// A non-success status always writes a zero-length image, even when image data is passed.
		byte[] image = status == Status.SUCCESS ? checkedImage(imageData) : new byte[0];
		if (status == Status.SUCCESS && image.length == 0) {
			throw new IllegalArgumentException("SUCCESS 必须携带非空图片");
		}
		// The capacity sums the fixed fields, and 16 covers the two longs. For example, a 4-byte
		// ID, 10-byte path and 100-byte image give 2+2+4+2+10+1+16+4+100 = 141.
		ByteArrayOutputStream out = new ByteArrayOutputStream(2 + 2 + id.length + 2 + path.length + 1 + 16 + 4 + image.length);
		DataOutputStream stream = new DataOutputStream(out);
		stream.writeByte(VERSION_V2);
		stream.writeByte(FRAME_TYPE);
		stream.writeShort(id.length);
		stream.write(id);
		stream.writeShort(path.length);
		stream.write(path);
		stream.writeByte(status.code);
		stream.writeLong(sourceGroupToken);
		stream.writeLong(generation);
		stream.writeInt(image.length);
		stream.write(image);
		stream.flush();
		return out.toByteArray();
	}

	private static byte[] utf8(String value, String name, int limit) {
		if (value == null || value.isEmpty()) throw new IllegalArgumentException(name + " 不能为空");
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The 0xFFFF bound keeps the length within the unsigned 16 bits that writeShort emits.
		if (bytes.length > limit || bytes.length > 0xFFFF) {
			throw new IllegalArgumentException(name + " 过长: " + bytes.length);
		}
		return bytes;
	}

	private static byte[] checkedImage(byte[] data) {
		// Null counts as an empty image here. buildV2 rejects the empty image for SUCCESS.
		byte[] image = data == null ? new byte[0] : data;
		if (image.length > MAX_IMAGE_BYTES) {
			throw new IllegalArgumentException("缩略图过大: " + image.length);
		}
		return image;
	}
}
