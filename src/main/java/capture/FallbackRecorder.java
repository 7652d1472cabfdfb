package capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.view.Surface;

import app.capture.TransferResult;

import com.valvivik.scrcpy.util.Logger;

import java.io.File;
import java.nio.ByteBuffer;

import recorder.ScreenRecorder;

/**
 * Records the screen to an MP4 through an H.264 MediaCodec fed by a virtual display, until the
 * first key frame is written or the time runs out.
 */
public final class FallbackRecorder {

    public TransferResult recordMp4(String path, int width, int height, int timeoutMs) {
        MediaCodec codec = null;
        Surface input = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        ScreenRecorder display = new ScreenRecorder();
        int written = 0;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 4_000_000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            input = codec.createInputSurface();
            codec.start();
            display.startCapture(input, width, height);
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int track = -1;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long deadline = SystemClock.uptimeMillis() + Math.max(1, timeoutMs);
            boolean keyWritten = false;
            while (!keyWritten && SystemClock.uptimeMillis() <= deadline) {
                int index = codec.dequeueOutputBuffer(info, 10_000L);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!config && muxerStarted && data != null && info.size > 0) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                        written++;
                        keyWritten = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    }
                    codec.releaseOutputBuffer(index, false);
                }
            }
            if (written == 0) {
                return TransferResult.failure("CAPTURE_FRAME_TIMEOUT", "MediaCodec 录制超时，未产出视频帧");
            }
        } catch (Exception e) {
            Logger.warn("FallbackRecorder 录制失败: " + e.getMessage());
            return TransferResult.failure("CAPTURE_PIPELINE_FAILED", "MediaCodec 录制失败: " + e.getMessage());
        } finally {
            display.releaseDisplays();
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
            }
            if (input != null) {
                input.release();
            }
            if (muxer != null) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
        File file = new File(path);
        return file.length() > 0
                ? TransferResult.success(file.length(), false)
                : TransferResult.failure("CAPTURE_FALLBACK_FAILED", "MediaCodec 录制文件为空");
    }
}
