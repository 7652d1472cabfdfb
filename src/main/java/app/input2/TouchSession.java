package app.input2;

/**
 * 一次 touchDown 到 touchUp 的触控会话：来源、会话号、锚定方式、目标显示屏、按下时的触控序号与 TouchController 令牌。
 */
public final class TouchSession {
    public final InputSource source;
    public final long sessionId;
    public final PointerAnchor anchor;
    public final DisplaySnapshot display;
    /** 按下时的 touchSequence；跟随移动只在序号未变时生效。 */
    public final int pointerId;
    public final long controllerToken;

    public TouchSession(InputSource source, long sessionId, PointerAnchor anchor, DisplaySnapshot display,
                        int pointerId, long controllerToken) {
        this.source = source;
        this.sessionId = sessionId;
        this.anchor = anchor;
        this.display = display;
        this.pointerId = pointerId;
        this.controllerToken = controllerToken;
    }
}
