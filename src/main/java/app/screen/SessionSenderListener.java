package app.screen;

import com.valvivik.scrcpy.util.Logger;

/**
 * The listener a session's P2pVideoSender reports to: a sender failure fails the session's ingest
 * (which tells the sink's listener and stops the session).
 */
public final class SessionSenderListener implements SenderListener {
    public final ScreenGatewaySession session;

    public SessionSenderListener(ScreenGatewaySession session) {
        this.session = session;
    }

    @Override
    public void onStarted() {
        // The sink's listener was already told at attach time; the sender start only counts as
        // activity.
        session.touch();
        Logger.info("[ScreenGateway] P2P 视频发送已启动 sessionId=" + session.sessionId);
    }

    @Override
    public void onFatal(String code, String message, Throwable cause) {
        session.failIngest(code, message, cause);
    }
}
