package app.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.dispatch.WsServer;

import com.valvivik.scrcpy.device.DeviceInfoProvider;
import com.valvivik.scrcpy.util.FakeContext;
import com.valvivik.scrcpy.util.Logger;

/**
 * mDNS registration of the WebSocket service (port 19870) through Android's NsdManager.
 */
public final class MdnsService {

    public static final String SERVICE_TYPE = "_valvivik._tcp";

    private NsdManager nsdManager;
    private NsdManager.RegistrationListener listener;

    /** 发起注册；结果由注册回调写入日志。 */
    public void register() {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(DeviceInfoProvider.getInstance().getDeviceName());
        info.setServiceType(SERVICE_TYPE);
        info.setPort(WsServer.PORT);
        nsdManager = (NsdManager) FakeContext.get().getSystemService(Context.NSD_SERVICE);
        if (nsdManager == null) {
            throw new IllegalStateException("NsdManager 不可用");
        }
        listener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo registered) {
                Logger.info("MdnsService mDNS 注册成功: " + registered.getServiceName() + " " + SERVICE_TYPE + " 端口 19870");
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo failed, int errorCode) {
                Logger.warn("MdnsService mDNS 注册失败: errorCode=" + errorCode);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo unregistered) {
                Logger.info("MdnsService mDNS 已注销: " + unregistered.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo failed, int errorCode) {
                Logger.warn("MdnsService mDNS 注销失败: errorCode=" + errorCode);
            }
        };
        Logger.info("MdnsService 发起 mDNS 注册: " + info.getServiceName() + " " + SERVICE_TYPE + " 端口 19870");
        nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener);
    }

    public void unregister() {
        if (nsdManager != null && listener != null) {
            nsdManager.unregisterService(listener);
            listener = null;
        }
    }
}
