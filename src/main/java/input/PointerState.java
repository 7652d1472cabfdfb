package input;

import android.view.MotionEvent;

/**
 * 鼠标类单指针注入（hover、滚轮）共用的 PointerProperties / PointerCoords 数组（注入线程上逐次覆写）。
 */
public final class PointerState {

    public static final PointerState INSTANCE = new PointerState();

    public final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[1];

    public final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[1];

    /** 滚轮注入恢复日志只记一次的标志。 */
    public volatile boolean down;

    private PointerState() {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        props.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        properties[0] = props;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.orientation = 0;
        c.size = 0;
        coords[0] = c;
    }
}
