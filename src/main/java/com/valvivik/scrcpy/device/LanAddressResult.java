package com.valvivik.scrcpy.device;

/**
 * The LAN address chosen to publish to one peer: the IPv4 address, how it was chosen, its interface and the peer it was chosen for.
 */
public final class LanAddressResult {
    public final String ip;
    public final String source;
    public final String iface;
    public final String targetIp;

    public LanAddressResult(String ip, String source, String iface, String targetIp) {
        this.ip = ip;
        this.source = source;
        this.iface = iface;
        this.targetIp = targetIp;
    }

    /** Valid when an address was found; "0.0.0.0" means none. */
    public boolean isValid() {
        return ip != null && !ip.isEmpty() && !"0.0.0.0".equals(ip);
    }

    public String describe() {
        return "host=" + ip + ", source=" + source + ", iface=" + iface + ", target=" + targetIp;
    }
}
