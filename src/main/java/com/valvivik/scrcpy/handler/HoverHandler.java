/*
 * Turns a hoverMove request into a MoveActionTask on the input executor's thread, passing x and y
 * straight through. handle returns before the move runs and sends no reply.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.util.Logger;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;
import app.input2.InputActionExecutor;
import app.input2.MoveActionTask;

import org.json.JSONObject;

/**
 * hoverMove 处理器：将悬停坐标提交给输入执行器。
 */
public class HoverHandler implements MessageHandler {
    private static final String TAG = "HoverHandler";

    private final InputActionExecutor inputExecutor;

    public HoverHandler(InputActionExecutor inputExecutor) {
        this.inputExecutor = inputExecutor;
    }

    @Override
    public void handle(MessageContext ctx) {
        JSONObject req = ctx.request;
        // Both coordinates are required. If either is missing, the message is dropped with a
        // warning and no error reply.
        if (!req.has("x") || !req.has("y")) {
            Logger.warn("HoverHandler hoverMove: x 或 y 坐标缺失");
            return;
        }
        int x = req.optInt("x", 0);
        int y = req.optInt("y", 0);
        inputExecutor.executor.execute(new MoveActionTask(inputExecutor, x, y, 4));
    }
}
