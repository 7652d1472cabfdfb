/*
 * Shared one-byte codes for binary frames: a single version byte, frame type codes grouped by
 * feature (icon and thumbnail, upload steps 0x10 to 0x14, gamepad 0x20 and 0x21, remote file chunk
 * 0x30), and a success or failure status byte. The route resolver reads a request ID only from
 * type 0x30 frames whose version byte is 0x01.
 */
package com.valvivik.scrcpy.protocol;

public final class BinaryFrameConstants {

	/**  所有二进制帧的协议版本。 */
	public static final byte FRAME_VERSION = 0x01;

	/**   应用图标帧。   */
	public static final byte FRAME_TYPE_APP_ICON = 0x01;

	/**   文件缩略图帧。   */
	public static final byte FRAME_TYPE_FILE_THUMBNAIL = 0x02;

	/**   受限文件上传开始帧。   */
	public static final byte FRAME_TYPE_FILE_UPLOAD_START = 0x10;

	/**   受限文件上传分片帧。   */
	public static final byte FRAME_TYPE_FILE_UPLOAD_CHUNK = 0x11;

	/**   受限文件上传确认帧。   */
	public static final byte FRAME_TYPE_FILE_UPLOAD_ACK = 0x12;

	/**   受限文件上传完成帧。   */
	public static final byte FRAME_TYPE_FILE_UPLOAD_COMPLETE = 0x13;

	/**   受限文件上传取消帧。   */
	public static final byte FRAME_TYPE_FILE_UPLOAD_CANCEL = 0x14;

	/**   远端文件分块帧。 */
	public static final byte FRAME_TYPE_REMOTE_FILE_CHUNK = 0x30;

	/**   虚拟手柄状态帧。   */
	public static final byte FRAME_TYPE_GAMEPAD_STATE = 0x20;

	/**   虚拟手柄震动帧。   */
	public static final byte FRAME_TYPE_GAMEPAD_RUMBLE = 0x21;

	/**   操作成功状态码。   */
	public static final byte STATUS_SUCCESS = 0x00;

	/**   操作失败状态码。   */
	public static final byte STATUS_FAILURE = 0x01;

	/**
	 * Private so the class only serves as a holder of constants.
	 */
	private BinaryFrameConstants() {
	}
}
