/*
 * Reports and changes which display the flying-mouse input targets, serving three message types.
 * Each one reads the DisplayManager singleton. Query and list report the current state through
 * buildTargetData: mode, requested id, active target and screen info. List also adds every
 * candidate display. Set passes the requested mode and id to DisplayManager and compares the
 * target before and after the call. If the target differs, it queues a MoveActionTask on the input
 * executor, then replies with the setter's outcome.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.device.ScreenInfo;
import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;
import com.valvivik.scrcpy.wrappers.DisplayManager.TargetDisplay;

import java.util.List;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.input2.InputActionExecutor;
import app.input2.MoveActionTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlyingMouseDisplayTargetHandler implements MessageHandler {
    private static final String TAG = "FlyingMouseDisplayTarget";

    private final InputActionExecutor inputExecutor;

    public FlyingMouseDisplayTargetHandler(InputActionExecutor inputExecutor) {
        this.inputExecutor = inputExecutor;
    }

    @Override
    public void handle(MessageContext ctx) {
        String type = ctx.type;
        // Exceptions thrown in any branch land in the catch below, including the
        // IllegalStateException from requireDisplayManager and JSON errors. The catch logs them
        // and replies with a null error code and the exception message. Unknown types get an error
        // reply directly, without passing through the catch.
        try {
            switch (type) {
                case "flyingMouseDisplayList":
                    handleList(ctx);
                    break;
                case "flyingMouseDisplayTargetQuery":
                    handleQuery(ctx);
                    break;
                case "flyingMouseDisplayTargetSet":
                    handleSet(ctx);
                    break;
                default:
                    ctx.replyError(null, "Unsupported flying mouse display target type: " + type);
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG + " 处理失败 type=" + type + ": " + e.getMessage());
            ctx.replyError(null, e.getMessage());
        }
    }

    private void handleList(MessageContext ctx) throws JSONException {
        DisplayManager dm = requireDisplayManager();
        JSONObject data = buildListData(dm);
        ctx.replySuccess(data);
    }

    private void handleQuery(MessageContext ctx) throws JSONException {
        DisplayManager dm = requireDisplayManager();
        // Mode comes only from whether a manual display id is stored: null means auto. The reply
        // always reports applied=true and no fallback. The empty reason string is omitted by
        // buildTargetData.
        String mode = dm.getFlyingMouseManualTargetDisplayId() == null ? "auto" : "manual";
        Integer requestedDisplayId = dm.getFlyingMouseManualTargetDisplayId();
        TargetDisplay target = dm.getFlyingMouseTargetDisplay();
        JSONObject data = buildTargetData(dm, mode, requestedDisplayId, target, true, false, "");
        ctx.replySuccess(data);
    }

    private void handleSet(MessageContext ctx) throws JSONException {
        DisplayManager dm = requireDisplayManager();
        JSONObject request = ctx.request;
        String mode = "auto";
        // Mode stays auto unless the request asks for manual. Any other requested value is treated
        // as auto with a null displayId.
        String requestedMode = request.optString("mode", "auto");
        Integer displayId = null;
        if ("manual".equals(requestedMode)) {
            if (!request.has("displayId")) {
                ctx.replyError(null, "displayId is required for manual mode");
                return;
            }
            // has() has already confirmed the key is present. org.json optInt yields 0 when the
            // value cannot be read as a number.
            displayId = request.optInt("displayId");
            mode = requestedMode;
        }

        // 记录切换前的显示目标
        TargetDisplay beforeTarget = dm.getFlyingMouseTargetDisplay();
        // The before snapshot is taken ahead of this call so the comparison below still has the
        // target that was active when the request arrived.
        DisplayManager.TargetSelectionResult result = dm.setFlyingMouseTargetDisplay(mode, displayId);

        // 显示目标变化时通知输入执行器
        TargetDisplay afterTarget = result.targetDisplay;
        // The target counts as unchanged only when both targets exist and agree on id, layer
        // stack, width and height; rotation and name are not compared. Example: before is id 0 at
        // 1920x1080 and after is id 2 at 1920x1080, so it is changed and a task with 0 and 2 is
        // queued. If both targets are null, it is also changed and sends -1 and -1.
        boolean targetChanged = !(beforeTarget != null && afterTarget != null
                && beforeTarget.displayId == afterTarget.displayId
                && beforeTarget.layerStack == afterTarget.layerStack
                && beforeTarget.width == afterTarget.width
                && beforeTarget.height == afterTarget.height);
        if (targetChanged) {
            // -1 is passed for whichever side has no target.
            int oldId = beforeTarget != null ? beforeTarget.displayId : -1;
            int newId = afterTarget != null ? afterTarget.displayId : -1;
            // The task runs on the executor's thread, so the reply below is sent without waiting
            // for it.
            inputExecutor.executor.execute(new MoveActionTask(inputExecutor, oldId, newId, 6));
        }

        // The reply echoes the setter's result, including whether it was applied and any fallback
        // to auto with its reason.
        JSONObject data = buildTargetData(dm, result.mode, result.requestedDisplayId, result.targetDisplay,
                result.applied, result.fallbackToAuto, result.fallbackReason);
        ctx.replySuccess(data);
    }

    private JSONObject buildListData(DisplayManager dm) throws JSONException {
        // The base fields are the same as a query reply; the display list and current-target
        // details are added on top.
        String mode = dm.getFlyingMouseManualTargetDisplayId() == null ? "auto" : "manual";
        Integer requestedDisplayId = dm.getFlyingMouseManualTargetDisplayId();
        TargetDisplay current = dm.getFlyingMouseTargetDisplay();
        JSONObject data = buildTargetData(dm, mode, requestedDisplayId, current, true, false, "");
        JSONArray displays = new JSONArray();
        List<TargetDisplay> targetList = dm.listFlyingMouseDisplays();
        int currentDisplayId = dm.getFlyingMouseTargetDisplayId();
        // isCurrentTarget is decided only by matching each display's id against the active target
        // id.
        for (TargetDisplay display : targetList) {
            displays.put(buildDisplayJson(display, display.displayId == currentDisplayId));
        }
        // Overwrites the identical autoPolicy value already written by buildTargetData.
        data.put("autoPolicy", "preferExternal");
        data.put("currentTargetDisplayId", currentDisplayId);
        data.put("currentTargetLayerStack", dm.getFlyingMouseTargetLayerStack());
        data.put("currentTargetScreenInfo", buildScreenInfoJson(dm.getFlyingMouseScreenInfo()));
        data.put("displays", displays);
        Logger.info("[FlyingMouseDisplayTarget] list displays=" + displays.length() + " currentTargetDisplayId=" + currentDisplayId);
        return data;
    }

    /**
     * Optional keys are left out rather than written as null. requestedDisplayId appears only in
     * manual state, displayId and layerStack only when a target exists, and fallbackReason only
     * when it is non-empty. screenInfo is always present, possibly as an empty object.
     */
    private JSONObject buildTargetData(DisplayManager dm, String mode, Integer requestedDisplayId, TargetDisplay target,
                                       boolean applied, boolean fallbackToAuto, String fallbackReason) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("mode", mode);
        if (requestedDisplayId != null) {
            data.put("requestedDisplayId", requestedDisplayId);
        }
        if (target != null) {
            data.put("displayId", target.displayId);
            data.put("layerStack", target.layerStack);
        }
        data.put("applied", applied);
        data.put("fallbackToAuto", fallbackToAuto);
        if (fallbackReason != null && !fallbackReason.isEmpty()) {
            data.put("fallbackReason", fallbackReason);
        }
        data.put("autoPolicy", "preferExternal");
        data.put("screenInfo", buildScreenInfoJson(dm.getFlyingMouseScreenInfo()));
        return data;
    }

    private JSONObject buildDisplayJson(TargetDisplay display, boolean currentTarget) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("displayId", display.displayId);
        json.put("layerStack", display.layerStack);
        json.put("name", display.name);
        json.put("width", display.width);
        json.put("height", display.height);
        json.put("rotation", display.rotation);
        // type and state are both derived from the two booleans, which are also sent as-is.
        // hasFocusedWindow and hasVisibleTask are constant false in every entry.
        json.put("type", display.external ? "external" : "internal");
        json.put("state", display.valid ? "on" : "off");
        json.put("valid", display.valid);
        json.put("external", display.external);
        json.put("hasFocusedWindow", false);
        json.put("hasVisibleTask", false);
        json.put("isCurrentTarget", currentTarget);
        return json;
    }

    private JSONObject buildScreenInfoJson(ScreenInfo si) throws JSONException {
        JSONObject json = new JSONObject();
        // Returning an empty object instead of null keeps the screenInfo keys present even when no
        // screen info is available.
        if (si == null) {
            return json;
        }
        json.put("width", si.width);
        json.put("height", si.height);
        json.put("landscape", si.landscape);
        json.put("displayId", si.displayId);
        json.put("layerStack", si.layerStack);
        json.put("rotation", si.rotation);
        json.put("displayType", si.displayType);
        json.put("displayName", si.displayName);
        return json;
    }

    /**
     * Turns a missing singleton into an exception, so every branch fails through handle's catch
     * with this message.
     */
    private DisplayManager requireDisplayManager() {
        DisplayManager dm = DisplayManager.getInstance();
        if (dm == null) {
            throw new IllegalStateException("DisplayManager not available");
        }
        return dm;
    }
}
