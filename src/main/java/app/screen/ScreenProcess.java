/*
 * Starts the screen server as a child process through Android's app_process, with the jar on
 * CLASSPATH and a key=value argument list derived from ScrcpyOptions, and later stops it. launch
 * merges the child's stdout and stderr and hands the stream to an ExecutorTask on a daemon thread.
 * That task can collect output into logLines, and joinLogLines turns the list into one string,
 * which the watchdog reports when the process has exited. The static helpers choose the effective
 * maximum size, locate the jar, and turn encoder-failure marker lines from that output into a
 * TransportSessionKey.
 */
package app.screen;

import app.util.GatewayCallbacks;
import archive.zip.ExecutorTask;
import com.valvivik.scrcpy.filetask.TransportSessionKey;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.util.RuntimePaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScreenProcess {
    public final String sessionId;
    public final String scid;
    public final String jarPath;
    public final GatewayCallbacks sink;
    /**
     * The list is synchronized, but iterating over it still needs its lock, as joinLogLines does.
     */
    public final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null before launch and after stop; the watchdog treats null as "not running".
     */
    public Process process;

    public ScreenProcess(String sessionId, String scid, String jarPath, GatewayCallbacks sink) {
        this.sessionId = sessionId;
        this.scid = scid;
        this.jarPath = jarPath;
        this.sink = sink;
    }

    public final void launch(ScrcpyOptions options) throws IOException {
        List args = new ArrayList();
        args.add("/system/bin/app_process");
        args.add("/");
        args.add("com.genymobile.scrcpy.Server");
        args.add("4.0");
        args.add("scid=" + scid);
        args.add("log_level=debug");
        args.add("audio=" + options.audioEnabled);
        args.add("control=" + options.controlEnabled);
        args.add("cleanup=false");
        args.add("tunnel_forward=true");
        // "udp" and "datagram" both choose the datagram sink, and only when transportMode is
        // "lan". The branches are tried in order, so at most one set of sink arguments is added.
        // If none applies, no sink arguments are passed at all.
        boolean datagramLan = "lan".equals(options.transportMode) && ("udp".equals(options.videoTransport) || "datagram".equals(options.videoTransport));
        boolean streamLan = "lan".equals(options.transportMode) && "tcp".equals(options.videoTransport);
        if (datagramLan) {
            args.add("send_dummy_byte=false");
            args.add("send_device_meta=false");
            args.add("valvivik_video_sink=lan_udp");
            args.add("valvivik_session_id=" + sessionId);
            args.add("valvivik_lan_client_host=" + options.lanClientHost);
            args.add("valvivik_lan_client_port=" + options.lanClientUdpPort);
            args.add("valvivik_lan_udp_token=" + options.lanUdpToken);
            // Example: an MTU of 1200 gives 1164, and an MTU of 400 gives 364, which is raised to
            // 512.
            args.add("valvivik_lan_fragment_payload=" + Math.max(512, options.videoDatagramMtu - 36));
            args.add("valvivik_fallback_allowed=false");
        } else if (streamLan) {
            args.add("send_dummy_byte=false");
            args.add("send_device_meta=false");
            args.add("valvivik_video_sink=lan_tcp");
            args.add("valvivik_session_id=" + sessionId);
            args.add("valvivik_lan_client_host=" + options.lanClientTcpHost);
            args.add("valvivik_lan_client_port=" + options.lanClientTcpPort);
            args.add("valvivik_lan_tcp_token=" + options.lanTcpToken);
            args.add("valvivik_fallback_allowed=false");
        } else if (options.videoSink.length() > 0 && options.videoIngestPort > 0 && options.videoIngestToken.length() > 0) {
            args.add("send_dummy_byte=false");
            args.add("send_device_meta=false");
            args.add("send_stream_meta=false");
            args.add("valvivik_video_sink=" + options.videoSink);
            args.add("valvivik_session_id=" + sessionId);
            args.add("valvivik_video_ingest_host=" + options.videoIngestHost);
            args.add("valvivik_video_ingest_port=" + options.videoIngestPort);
            args.add("valvivik_video_ingest_token=" + options.videoIngestToken);
            args.add("valvivik_fallback_allowed=false");
        }
        args.add("video_bit_rate=" + options.videoBitRate);
        args.add("max_fps=" + options.maxFps);
        int effectiveMaxSize = computeMaxSize(options);
        if (effectiveMaxSize > 0) {
            args.add("max_size=" + effectiveMaxSize);
        }
        if (options.videoCodec != null && options.videoCodec.length() > 0) {
            args.add("video_codec=" + options.videoCodec);
        }
        if (options.videoEncoder != null && options.videoEncoder.length() > 0) {
            args.add("video_encoder=" + options.videoEncoder);
        }
        if (options.screenCaptureBackend != null && options.screenCaptureBackend.length() > 0) {
            args.add("valvivik_screen_capture_backend=" + options.screenCaptureBackend);
        }
        if (options.videoEncodeMode != null && options.videoEncodeMode.length() > 0) {
            args.add("valvivik_video_encode_mode=" + options.videoEncodeMode);
        }
        // Quality is only passed in software_jpeg mode, even though it is always validated.
        if ("software_jpeg".equals(options.videoEncodeMode)) {
            args.add("valvivik_jpeg_quality=" + options.jpegQuality);
        }
        if (options.videoCodecOptions != null && options.videoCodecOptions.length() > 0) {
            args.add("video_codec_options=" + options.videoCodecOptions);
        }
        ProcessBuilder pb = new ProcessBuilder(args);
        pb.environment().put("CLASSPATH", jarPath);
        // Merging stderr into stdout lets the single reader thread drain all output, so the child
        // does not block on a full pipe.
        pb.redirectErrorStream(true);
        Logger.info("[ScreenGateway/Process] 启动官方 scrcpy server sessionId=" + sessionId + " scid=" + scid + " videoEncodeMode=" + options.videoEncodeMode + " jar=" + jarPath + " cmd=" + args);
        // process is assigned before the reader starts, so the watchdog can poll it right away.
        process = pb.start();
        InputStream is = process.getInputStream();
        Thread t = new Thread(new ExecutorTask(this, is, 9), "ScreenScrcpyLog-" + sessionId);
        // A daemon thread, so the log reader never keeps the JVM alive by itself.
        t.setDaemon(true);
        t.start();
    }

    public final void stop() {
        String targetScid = scid;
        String targetSessionId = sessionId;
        // The field is cleared before any waiting, so a second or concurrent stop returns at once.
        Process target = process;
        process = null;
        if (target == null) return;
        try {
            Logger.info("[ScreenGateway/Process] 停止官方 scrcpy server sessionId=" + targetSessionId + " scid=" + targetScid);
            target.destroy();
            // Polls every 50 ms for up to 1500 ms, about 30 tries. exitValue throws
            // IllegalThreadStateException while the child is still running.
            long deadline = System.currentTimeMillis() + 1500L;
            while (System.currentTimeMillis() < deadline) {
                try {
                    target.exitValue();
                    return;
                } catch (IllegalThreadStateException e) {
                    Thread.sleep(50L);
                }
            }
            Logger.warn("[ScreenGateway/Process] 官方 scrcpy server 未及时退出，已发送 destroy，可能需要下次启动前清理 sessionId=" + targetSessionId + " scid=" + targetScid);
            // Reached only when the child is still running after the grace period.
            target.destroyForcibly();
        } catch (Throwable t) {
            Logger.warn("[ScreenGateway/Process] 停止官方 scrcpy server 异常: " + t.getMessage(), t);
        }
    }

    /**
     * Lines are joined with " | ", so ["a", "b"] gives "a | b" and an empty list gives "".
     */
    public final String joinLogLines() {
        synchronized (logLines) {
            StringBuilder sb = new StringBuilder();
            for (String line : logLines) {
                if (sb.length() > 0) sb.append(" | ");
                sb.append(line);
            }
            return sb.toString();
        }
    }

    /**
     * In software_jpeg mode, 2560 becomes 1920, 1280 stays 1280, and 0 becomes 1920. Other modes
     * return maxSize unchanged, and null options return 0.
     */
    public static int computeMaxSize(ScrcpyOptions options) {
        if (options != null && "software_jpeg".equals(options.videoEncodeMode)) {
            if (options.maxSize > 0) {
                return Math.min(options.maxSize, 1920);
            }
            return 1920;
        }
        return options == null ? 0 : options.maxSize;
    }

    /**
     * Returns an absolute path only when the configured path names an existing regular file;
     * otherwise it returns null.
     */
    public static String findServerJar() {
        String preferred = RuntimePaths.get().getOfficialScrcpyServerJar();
        if (preferred != null && preferred.length() != 0) {
            File jar = new File(preferred);
            if (jar.isFile()) return jar.getAbsolutePath();
        }
        return null;
    }

    /**
     * The line must not be null. A key is returned only for one of the two listed codes, and only
     * when encoderFrameProduced is exactly "false". If that parameter is missing, it reads as ""
     * and the marker is ignored with a warning.
     */
    public static TransportSessionKey parseEncoderFailure(String line) {
        if (!line.contains("[VALVIVIK_ENCODER_FAILURE]")) {
            return null;
        }
        String code = extractParam(line, "code");
        if (!"SCRCPY_H264_ENCODER_INIT_FAILED".equals(code)
            && !"SCRCPY_H264_FIRST_FRAME_TIMEOUT".equals(code)) {
            Logger.warn("[ScreenGateway/Process] 忽略未知编码失败标记: " + line);
            return null;
        }
        String produced = extractParam(line, "encoderFrameProduced");
        if ("false".equals(produced)) {
            return new TransportSessionKey(code, 2, extractParam(line, "phase"));
        }
        Logger.warn("[ScreenGateway/Process] 忽略已产帧后的编码失败标记: code=" + code + " produced=" + produced);
        return null;
    }

    /**
     * Takes the text after the first "key=" up to the next space or the end. For "x code=ABC
     * phase=init" and key "code", the result is "ABC". A missing key gives "".
     */
    public static String extractParam(String line, String key) {
        String prefix = key.concat("=");
        int index = line.indexOf(prefix);
        if (index < 0) return "";
        int start = index + prefix.length();
        int end = line.indexOf(' ', start);
        return end < 0 ? line.substring(start) : line.substring(start, end);
    }
}
