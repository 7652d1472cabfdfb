/*
 * Holds one immutable set of screen-streaming settings built from a JSON request. fromJson reads
 * encoder settings from the nested "options" object and transport settings from the root object.
 * It replaces missing, blank or out-of-range values with defaults, and throws
 * IllegalArgumentException for an unknown encode mode or a JPEG quality outside 10..100. It leaves
 * the four video-ingest fields empty. withVideoIngest returns a copy with them filled in, and
 * ScreenProcess.launch reads them to decide which sink arguments to pass.
 */
package app.screen;

import app.util.GatewayUtils;

import org.json.JSONObject;

public final class ScrcpyOptions {
    public final int videoBitRate;
    public final int maxFps;
    /**
     * A value of 0 or less means no max_size argument is passed, except in software_jpeg mode,
     * where ScreenProcess.computeMaxSize caps it at 1920.
     */
    public final int maxSize;
    public final boolean audioEnabled;
    public final boolean controlEnabled;
    public final String videoCodec;
    public final String videoEncoder;
    public final String videoEncodeMode;
    /**
     * fromJson enforces 10..100, but the constructor does not check this or any other field.
     */
    public final int jpegQuality;
    public final String screenCaptureBackend;
    public final String videoCodecOptions;
    public final String transportMode;
    public final String videoTransport;
    public final String lanClientHost;
    /**
     * fromJson stores 0 when this port is missing or outside 0..65535; lanClientTcpPort follows
     * the same rule.
     */
    public final int lanClientUdpPort;
    public final String lanUdpToken;
    public final int udpProtocolVersion;
    public final String lanClientTcpHost;
    public final int lanClientTcpPort;
    public final String lanTcpToken;
    public final int tcpProtocolVersion;
    /**
     * Default 1200; ScreenProcess subtracts 36 from it to get the fragment payload it passes, with
     * a floor of 512.
     */
    public final int videoDatagramMtu;
    public final String requestedVideoProtocol;
    public final int requestedVideoProtocolVersion;
    public final int requestedVideoLaneCount;
    public final int requestedMaxFragmentPayload;
    public final String videoPacerMode;
    public final String requestedVideoSource;
    public final boolean allowVideoFallback;
    public final int receiverReadyProtocolVersion;
    public final int reliableBootstrapProtocolVersion;
    /**
     * Empty from fromJson; withVideoIngest always sets it to 127.0.0.1.
     */
    public final String videoIngestHost;
    public final String videoIngestToken;
    public final String videoSink;
    public final int videoIngestPort;

    /**
     * The parameter order differs from the field order: maxSize comes after controlEnabled, and
     * the ingest group ends sink, host, port, token. Positional callers must follow this list, not
     * the fields.
     */
    public ScrcpyOptions(int videoBitRate,
                          int maxFps,
                          String videoCodec,
                          String videoEncoder,
                          String videoEncodeMode,
                          int jpegQuality,
                          String screenCaptureBackend,
                          boolean audioEnabled,
                          boolean controlEnabled,
                          int maxSize,
                          String videoCodecOptions,
                          String transportMode,
                          String videoTransport,
                          String lanClientHost,
                          int lanClientUdpPort,
                          String lanUdpToken,
                          int udpProtocolVersion,
                          String lanClientTcpHost,
                          int lanClientTcpPort,
                          String lanTcpToken,
                          int tcpProtocolVersion,
                          int videoDatagramMtu,
                          String requestedVideoProtocol,
                          int requestedVideoProtocolVersion,
                          int requestedVideoLaneCount,
                          int requestedMaxFragmentPayload,
                          String videoPacerMode,
                          String requestedVideoSource,
                          boolean allowVideoFallback,
                          int receiverReadyProtocolVersion,
                          int reliableBootstrapProtocolVersion,
                          String videoSink,
                          String videoIngestHost,
                          int videoIngestPort,
                          String videoIngestToken) {
        this.videoBitRate = videoBitRate;
        this.maxFps = maxFps;
        this.videoCodec = videoCodec;
        this.videoEncoder = videoEncoder;
        this.videoEncodeMode = videoEncodeMode;
        this.jpegQuality = jpegQuality;
        this.screenCaptureBackend = screenCaptureBackend;
        this.audioEnabled = audioEnabled;
        this.controlEnabled = controlEnabled;
        this.maxSize = maxSize;
        this.videoCodecOptions = videoCodecOptions;
        this.transportMode = transportMode;
        this.videoTransport = videoTransport;
        this.lanClientHost = lanClientHost;
        this.lanClientUdpPort = lanClientUdpPort;
        this.lanUdpToken = lanUdpToken;
        this.udpProtocolVersion = udpProtocolVersion;
        this.lanClientTcpHost = lanClientTcpHost;
        this.lanClientTcpPort = lanClientTcpPort;
        this.lanTcpToken = lanTcpToken;
        this.tcpProtocolVersion = tcpProtocolVersion;
        this.videoDatagramMtu = videoDatagramMtu;
        this.requestedVideoProtocol = requestedVideoProtocol;
        this.requestedVideoProtocolVersion = requestedVideoProtocolVersion;
        this.requestedVideoLaneCount = requestedVideoLaneCount;
        this.requestedMaxFragmentPayload = requestedMaxFragmentPayload;
        this.videoPacerMode = videoPacerMode;
        this.requestedVideoSource = requestedVideoSource;
        this.allowVideoFallback = allowVideoFallback;
        this.receiverReadyProtocolVersion = receiverReadyProtocolVersion;
        this.reliableBootstrapProtocolVersion = reliableBootstrapProtocolVersion;
        this.videoSink = videoSink;
        this.videoIngestHost = videoIngestHost;
        this.videoIngestPort = videoIngestPort;
        this.videoIngestToken = videoIngestToken;
    }

    public static ScrcpyOptions fromJson(JSONObject root) {
        // When "options" is missing or is not a JSON object, an empty object is used, so every
        // encoder setting takes its default.
        JSONObject options = root.optJSONObject("options");
        if (options == null) {
            options = new JSONObject();
        }
        // optInt returns the default when the key is missing or cannot be read as a number.
        // Explicit values of zero or less are corrected further down.
        int bitRate = options.optInt("videoBitRate", 4_000_000);
        int maxFps = options.optInt("maxFps", 60);
        String codec = options.optString("videoCodec", "h264");
        String encoder = options.optString("videoEncoder", "");
        String encodeMode = options.optString("videoEncodeMode", "auto_software_fallback");
        int jpegQuality = options.optInt("jpegQuality", 55);
        String screenCaptureBackend = options.optString("screenCaptureBackend", "auto");
        boolean audio = options.optBoolean("audio", false);
        boolean control = options.optBoolean("control", true);
        int maxSize = options.optInt("maxSize", 0);
        String codecOptions = options.optString("videoCodecOptions", "");
        // These keys are read from the root object, not from "options". Several names differ from
        // the fields, for example "preferVideoTransport" becomes videoTransport and
        // "clientUdpHost" becomes lanClientHost.
        String transportMode = root.optString("transportMode", "lan");
        String videoTransport = root.optString("preferVideoTransport", "tcp");
        String clientUdpHost = root.optString("clientUdpHost", "");
        int clientUdpPort = root.optInt("clientUdpPort", 0);
        String clientUdpToken = root.optString("clientUdpToken", "");
        int udpProtocolVersion = root.optInt("udpProtocolVersion", 1);
        String clientTcpHost = root.optString("clientTcpHost", "");
        int clientTcpPort = root.optInt("clientTcpPort", 0);
        String clientTcpToken = root.optString("clientTcpToken", "");
        int tcpProtocolVersion = root.optInt("tcpProtocolVersion", 1);
        int videoDatagramMtu = root.optInt("videoDatagramMtu", 1200);
        String requestedVideoProtocol = root.optString("requestedVideoProtocol", "MSVD");
        int requestedVideoProtocolVersion = root.optInt("requestedVideoProtocolVersion", 1);
        int requestedVideoLaneCount = root.optInt("requestedVideoLaneCount", 1);
        int requestedMaxFragmentPayload = root.optInt("requestedMaxFragmentPayload", 1200);
        String videoPacerMode = root.optString("videoPacerMode", "balanced");
        String requestedVideoSource = root.optString("requestedVideoSource", "");
        boolean allowVideoFallback = root.optBoolean("allowVideoFallback", false);
        int receiverReadyProtocolVersion = root.optInt("requestedVideoReceiverReadyProtocolVersion", 0);
        int reliableBootstrapProtocolVersion = root.optInt("requestedVideoReliableBootstrapProtocolVersion", 0);
        // Bad numbers are replaced, not rejected. For example, a videoBitRate of -5 becomes
        // 4,000,000, and a maxFps of 0 becomes 60.
        if (bitRate <= 0) bitRate = 4_000_000;
        if (maxFps <= 0) maxFps = 60;
        // optString returns an explicit empty string as it is, so blank values that need a default
        // are replaced here.
        if (codec == null || codec.length() == 0) codec = "h264";
        if (encoder == null) encoder = "";
        // The match is exact and case-sensitive. "Hardware" or an explicit "" throws, carrying the
        // received value in the message.
        if (!("software_jpeg".equals(encodeMode)
            || "hardware".equals(encodeMode)
            || "auto_software_fallback".equals(encodeMode))) {
            throw new IllegalArgumentException(GatewayUtils.concat("SCRCPY_VIDEO_ENCODE_MODE_UNSUPPORTED: ", encodeMode));
        }
        // Quality is checked in every encode mode, not only in software_jpeg. For example, 9
        // throws and 100 passes.
        if (jpegQuality < 10 || jpegQuality > 100) {
            throw new IllegalArgumentException("jpegQuality 必须在 10..100: " + jpegQuality);
        }
        if (screenCaptureBackend == null || screenCaptureBackend.length() == 0) screenCaptureBackend = "auto";
        if (codecOptions == null) codecOptions = "";
        if (transportMode == null || transportMode.length() == 0) transportMode = "lan";
        if (videoTransport == null || videoTransport.length() == 0) videoTransport = "tcp";
        if (clientUdpHost == null) clientUdpHost = "";
        // An out-of-range port is reset rather than rejected. For example, 70000 becomes 0, which
        // also keeps it out of the argument list ScreenProcess builds.
        if (clientUdpPort < 0 || clientUdpPort > 65535) clientUdpPort = 0;
        if (clientUdpToken == null) clientUdpToken = "";
        if (udpProtocolVersion <= 0) udpProtocolVersion = 1;
        if (clientTcpHost == null) clientTcpHost = "";
        if (clientTcpPort < 0 || clientTcpPort > 65535) clientTcpPort = 0;
        if (clientTcpToken == null) clientTcpToken = "";
        if (tcpProtocolVersion <= 0) tcpProtocolVersion = 1;
        if (videoDatagramMtu <= 0) videoDatagramMtu = 1200;
        if (requestedVideoProtocol == null || requestedVideoProtocol.length() == 0) requestedVideoProtocol = "MSVD";
        if (requestedVideoProtocolVersion <= 0) requestedVideoProtocolVersion = 1;
        if (requestedVideoLaneCount <= 0) requestedVideoLaneCount = 1;
        if (requestedMaxFragmentPayload <= 0) requestedMaxFragmentPayload = 1200;
        if (videoPacerMode == null || videoPacerMode.length() == 0) videoPacerMode = "balanced";
        if (requestedVideoSource == null) requestedVideoSource = "";
        // These two versions may be 0, and only negatives are reset. The other protocol versions
        // above reset anything at or below 0 to 1.
        if (receiverReadyProtocolVersion < 0) receiverReadyProtocolVersion = 0;
        if (reliableBootstrapProtocolVersion < 0) reliableBootstrapProtocolVersion = 0;
        // The ingest fields are passed as "", "", 0, "". This keeps ScreenProcess.launch's ingest
        // branch disabled until withVideoIngest supplies a sink, port and token.
        return new ScrcpyOptions(bitRate,
            maxFps,
            codec,
            encoder,
            encodeMode,
            jpegQuality,
            screenCaptureBackend,
            audio,
            control,
            maxSize,
            codecOptions,
            transportMode,
            videoTransport,
            clientUdpHost,
            clientUdpPort,
            clientUdpToken,
            udpProtocolVersion,
            clientTcpHost,
            clientTcpPort,
            clientTcpToken,
            tcpProtocolVersion,
            videoDatagramMtu,
            requestedVideoProtocol,
            requestedVideoProtocolVersion,
            requestedVideoLaneCount,
            requestedMaxFragmentPayload,
            videoPacerMode,
            requestedVideoSource,
            allowVideoFallback,
            receiverReadyProtocolVersion,
            reliableBootstrapProtocolVersion,
            "",
            "",
            0,
            "");
    }

    /**
     * Copies every other field unchanged. The host is fixed to loopback, and a null token becomes
     * "". videoSink is stored as given.
     */
    public final ScrcpyOptions withVideoIngest(String videoSink, String ingestToken, int ingestPort) {
        return new ScrcpyOptions(
            videoBitRate,
            maxFps,
            videoCodec,
            videoEncoder,
            videoEncodeMode,
            jpegQuality,
            screenCaptureBackend,
            audioEnabled,
            controlEnabled,
            maxSize,
            videoCodecOptions,
            transportMode,
            videoTransport,
            lanClientHost,
            lanClientUdpPort,
            lanUdpToken,
            udpProtocolVersion,
            lanClientTcpHost,
            lanClientTcpPort,
            lanTcpToken,
            tcpProtocolVersion,
            videoDatagramMtu,
            requestedVideoProtocol,
            requestedVideoProtocolVersion,
            requestedVideoLaneCount,
            requestedMaxFragmentPayload,
            videoPacerMode,
            requestedVideoSource,
            allowVideoFallback,
            receiverReadyProtocolVersion,
            reliableBootstrapProtocolVersion,
            videoSink,
            "127.0.0.1",
            ingestPort,
            ingestToken == null ? "" : ingestToken);
    }
}
