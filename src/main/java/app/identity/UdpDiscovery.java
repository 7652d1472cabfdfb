/*
 * Runs a UDP discovery responder: it answers JSON probes on port 19871 with an announce describing
 * the device and a LAN address chosen for each prober. start binds one shared socket and starts a
 * daemon thread running receiveLoop. receiveLoop passes each datagram to handlePacket, which keeps
 * only packets with the discovery magic and type probe. replyProbe then builds the reply with
 * buildAnnounce and sends it to the probe's source address and port. The running flag and the
 * socket are shared by start, closeSocket and the listener thread, and closeSocket is what ends
 * the loop.
 */
package app.identity;

import app.dispatch.WsServer;
import app.util.GatewayUtils;

import com.valvivik.scrcpy.device.DeviceInfoProvider;
import com.valvivik.scrcpy.device.LanAddressResult;
import com.valvivik.scrcpy.util.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * UDP 广播发现服务。
 * <p>
 * 机制：
 * 1. 在 UDP 端口 19871 监听 probe 包。
 * 2. 收到 probe 后，向探测者回复含有本机局域网 IP 的 announce 包。
 * <p>
 * 数据包格式（UTF-8 JSON）：
 * {@code {"magic":"valvivik_discovery_v1","type":"probe"}}
 * -> 设备发现探测
 * <p>
 * announce 包含 magic、type、deviceId、deviceName、host、hostSource、hostIface、hostTarget、servicePort、version 字段。
 */

public final class UdpDiscovery {

    /**
     * Becomes true only after the bind succeeds and before the listener starts. It is volatile so
     * the listener thread sees the false written by closeSocket.
     */
    public volatile boolean running;
    /**
     * Used by the listener for receive and by replyProbe for send, so announces leave from the
     * bound discovery port.
     */
    public DatagramSocket socket;
    /** 监听线程 */
    public Thread thread;

    /**
     * Both fields stay null until start binds the socket and starts the listener.
     */
    public UdpDiscovery(int mode) {
        running = false;
    }

    /**
     * Returns null when no valid address was selected or when anything throws, for example a null
     * info; replyProbe treats null as "send nothing".
     */
    public static JSONObject buildAnnounce(DeviceInfoProvider info, LanAddressResult selected) {
        try {
            if (selected == null || !selected.isValid()) {
                return null;
            }
            JSONObject announce = new JSONObject();
            announce.put("magic", "valvivik_discovery_v1");
            announce.put("type", "announce");
            announce.put("deviceId", info.getDeviceId());
            announce.put("deviceName", info.getDeviceName());
            announce.put("host", selected.ip);
            announce.put("hostSource", selected.source);
            announce.put("hostIface", selected.iface);
            announce.put("hostTarget", selected.targetIp);
            // Advertises the WebSocket service port from WsServer, not the discovery port, so the
            // prober knows where to connect next.
            announce.put("servicePort", WsServer.PORT);
            announce.put("version", info.getVersionName());
            return announce;
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder("UdpDiscovery 构建 announce 失败: "));
            return null;
        }
    }

    public void closeSocket()
    {
        // An already closed socket is left alone. The field is cleared so a later start binds a
        // fresh socket.
        running = false;
        if (socket != null && !socket.isClosed())
        {
            socket.close();
            socket = null;
        }
    }

    public void handlePacket(DatagramPacket pkt)
    {
        try
        {
            // Only pkt.getLength() bytes are decoded, because receiveLoop reuses one buffer and
            // older bytes may remain past that length.
            String data = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(data);
            String magic = json.optString("magic", "");
            // optString defaults to an empty string, so a packet without magic or type fails these
            // checks and is dropped without a reply or a log entry.
            if (!"valvivik_discovery_v1".equals(magic)) return;

            String type = json.optString("type", "");
            if (!"probe".equals(type)) return;

            // 探测者正在寻找设备
            String peer = pkt.getAddress().getHostAddress() + ":" + pkt.getPort();
            Logger.info("UdpDiscovery 收到 probe，来自 " + peer + "，回复 announce");
            // The reply goes back to the probe's own source address and port, so a prober on any
            // port receives it.
            replyProbe(pkt);
        } catch (Exception e)
        {
            GatewayUtils.logWarnException(e, new StringBuilder("UdpDiscovery 解析 UDP 包失败: "));
        }
    }

    /**
     * 当收到 probe 请求后，主动向探测者发回 announce 报文。
     */
    public void replyProbe(DatagramPacket probePkt)
    {
        try
        {
            DeviceInfoProvider info = DeviceInfoProvider.getInstance();
            // The address is chosen against the prober's IP, so on a device with several
            // interfaces the announce carries the one reachable from that peer.
            LanAddressResult sel = info.getLanAddressForPeer(probePkt.getAddress().getHostAddress(), "probe_reply");
            JSONObject announce = buildAnnounce(info, sel);
            if (announce == null)
            {
                Logger.warn("UdpDiscovery 跳过 announce 响应：未选择到可发布局域网 IP，目标=" + probePkt.getAddress().getHostAddress() + ":" + probePkt.getPort());
                return;
            }

            byte[] data = announce.toString().getBytes(StandardCharsets.UTF_8);
            DatagramPacket resp = new DatagramPacket(
                    data, data.length,
                    probePkt.getAddress(), probePkt.getPort());
            // If closeSocket has already cleared the field, this throws; the catch below logs it
            // and no reply is sent.
            socket.send(resp);
            Logger.info("UdpDiscovery 发送 announce 响应: " + sel.describe()
                    + ", 目标=" + probePkt.getAddress().getHostAddress() + ":" + probePkt.getPort());
        } catch (Exception e)
        {
            GatewayUtils.logError(e, new StringBuilder("UdpDiscovery 发送 announce 失败: "));
        }
    }

    public void start()
    {
        // A second start while running only warns; the existing socket and listener thread are
        // kept.
        if (running)
        {
            Logger.warn("UdpDiscovery UDP 发现服务已在运行");
            return;
        }

        try
        {
            // The socket is created unbound so that broadcast and address reuse can be set first;
            // SO_REUSEADDR only takes effect if it is set before bind.
            DatagramSocket datagramSocket = new DatagramSocket(null);
            socket = datagramSocket;
            datagramSocket.setBroadcast(true);
            socket.setReuseAddress(true);
            datagramSocket.bind(new InetSocketAddress(19871));
        } catch (Exception e)
        {
            // On a bind failure the socket is closed and running stays false, so start can be
            // tried again. The error is rethrown to the caller.
            Logger.error("UdpDiscovery 绑定端口 19871 失败（可能被 cursor 信标占用）: " + e.getMessage());
            closeSocket();
            throw new RuntimeException("UDP Discovery bind failed: " + e.getMessage(), e);
        }

        // This must be set before the thread starts, or the loop condition would fail on its first
        // check and the thread would exit at once.
        running = true;
        Thread listener = new Thread(this::receiveLoop, "UdpDiscoveryListener");
        thread = listener;
        // As a daemon, the listener does not keep the JVM alive at shutdown.
        listener.setDaemon(true);
        thread.start();
        Logger.info("UdpDiscovery UDP 发现服务已启动，端口: 19871");
    }

    /**
     * 接收循环：运行期间逐个接收 UDP 包交给 handlePacket；socket 关闭后退出。
     */
    public void receiveLoop()
    {
        // The local copy lets the loop keep working on the socket it started with, even after
        // closeSocket sets the field to null.
        DatagramSocket listening = socket;
        // receive truncates any datagram longer than 2048 bytes to the buffer size.
        byte[] buffer = new byte[2048];
        while (running && listening != null && !listening.isClosed())
        {
            try
            {
                DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
                listening.receive(pkt);
                handlePacket(pkt);
            } catch (Exception e)
            {
                // Closing the socket makes receive throw; because running is already false, that
                // expected exception is not logged, and the while condition ends the loop.
                if (running && !listening.isClosed())
                {
                    GatewayUtils.logWarnException(e, new StringBuilder("UdpDiscovery 接收 UDP 包失败: "));
                }
            }
        }
        Logger.info("UdpDiscovery 监听线程已退出");
    }
}
