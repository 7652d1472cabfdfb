package com.valvivik.scrcpy.handler;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import com.valvivik.scrcpy.util.Logger;

import app.input2.CursorTapTask;
import app.input2.DurationPolicy;
import app.input2.InputActionExecutor;
import app.input2.InputSource;
import app.input2.LongPressTask;
import app.input2.MoveActionTask;
import app.input2.PointerAnchor;
import app.input2.TapTask;
import app.input2.TouchMoveTask;
import app.listing.BackgroundTask;

import org.json.JSONObject;

/**
 * 触摸输入消息处理器
 * <p>处理 touchMove, touchDown, touchUp, tap, longPress,
 * tapHere, longPressHere 消息，将输入任务提交到执行器后返回</p>
 */
public class TouchHandler implements MessageHandler {

    public TouchHandler(InputActionExecutor inputExecutor) {
        this.inputExecutor = inputExecutor;
    }
    
    private static final String TAG = "TouchHandler";

    // 输入执行器（通过构造函数注入）
    private final InputActionExecutor inputExecutor;

    @Override
    public void handle(MessageContext ctx) {
        String type = ctx.type;
        JSONObject json = ctx.request;
        
        // Unknown message types are ignored.
        switch (type) {
            case "touchMove":
                handleTouchMove(json);
                break;
            case "touchDown":
                handleTouchDown(json);
                break;
            case "touchUp":
                handleTouchUp(json);
                break;
            case "tap":
                handleTap(json);
                break;
            case "longPress":
                handleLongPress(json);
                break;
            case "tapHere":
                handleTapHere(json);
                break;
            case "longPressHere":
                handleLongPressHere(json);
                break;
        }
    }

    // ==================== 消息处理方法 ====================
    
    private void handleTouchMove(JSONObject json) {
        // 判断坐标类型
        boolean accumulated = json.optBoolean("accumulated", true);
        // accumulated defaults to true. Plain relative moves go to TouchMoveTask code 0; accumulated
        // relative (MoveActionTask code 1) and absolute (code 0) moves go to MoveActionTask.
        if (!accumulated) {
            // 方式3：相对位移（dx, dy）
            int dx = json.optInt("dx", 0);
            // A missing dx or dy defaults to 0, so only the other axis moves.
            int dy = json.optInt("dy", 0);
            inputExecutor.executor.execute(new TouchMoveTask(inputExecutor, dx, dy, InputSource.REMOTE_PROTOCOL, 0));
        } else {
            // dx/dy take precedence over x/y when both are present.
            if (json.has("dx") || json.has("dy")) {
                // 方式1：累积相对位移（accumulated=true，dx/dy 累积）
                int dx = json.optInt("dx", 0);
                int dy = json.optInt("dy", 0);
                inputExecutor.executor.execute(new MoveActionTask(inputExecutor, dx, dy, 1));
            } else if (json.has("x") && json.has("y")) {
                // 方式2：绝对坐标（x, y）
                int x = json.optInt("x", 0);
                int y = json.optInt("y", 0);
                inputExecutor.executor.execute(new MoveActionTask(inputExecutor, x, y, 0));
            } else {
                Logger.warn("TouchHandler touchMove: 缺少可识别坐标参数");
                return;
            }
        }

    }
    
    private void handleTouchDown(JSONObject json) {
        // 解析可选的目标位置
        Integer x = json.has("x") ? json.optInt("x") : null;
        Integer y = json.has("y") ? json.optInt("y") : null;
        
        inputExecutor.postSessionStart(PointerAnchor.ANCHORED, InputSource.REMOTE_PROTOCOL, x, y);
    }
    
    private void handleTouchUp(JSONObject json) {
        // 解析可选的目标位置
        Integer x = json.has("x") ? json.optInt("x") : null;
        Integer y = json.has("y") ? json.optInt("y") : null;
        
        inputExecutor.executor.execute(new BackgroundTask(inputExecutor, InputSource.REMOTE_PROTOCOL, x, y, 1));
    }
    
    private void handleTap(JSONObject json) {
        if (!json.has("x") || !json.has("y")) {
            Logger.warn("TouchHandler tap: x 或 y 坐标缺失");
            return;
        }
        
        int x = json.optInt("x", 0);
        int y = json.optInt("y", 0);
        // Tap also reads "duration", defaulting to 100.
        int delay = json.optInt("duration", 100);
        
        // TapTask gets 1 for tap and 0 for long press.
        inputExecutor.executor.execute(new TapTask(inputExecutor, x, y, delay, 1));
    }
    
    private void handleLongPress(JSONObject json) {
        if (!json.has("x") || !json.has("y")) {
            Logger.warn("TouchHandler longPress: x 或 y 坐标缺失");
            return;
        }
        
        int x = json.optInt("x", 0);
        int y = json.optInt("y", 0);
        int duration = json.optInt("duration", 500);
        
        inputExecutor.executor.execute(new TapTask(inputExecutor, x, y, duration, 0));
    }
    
    private void handleTapHere(JSONObject json) {
        int delay = json.optInt("duration", 100);
        // Takes no coordinates; only duration is read, and an absent duration defaults to 100.
        inputExecutor.executor.execute(new CursorTapTask(inputExecutor, InputSource.REMOTE_PROTOCOL, delay, DurationPolicy.KEEP_DURATION));
    }
    
    private void handleLongPressHere(JSONObject json) {
        int duration = json.optInt("duration", 500);
        inputExecutor.executor.execute(new LongPressTask(inputExecutor, duration, 0));
    }
}
