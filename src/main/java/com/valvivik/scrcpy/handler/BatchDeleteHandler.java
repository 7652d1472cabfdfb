package com.valvivik.scrcpy.handler;

import app.batchdelete.DeleteTaskManager;
import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import com.valvivik.scrcpy.delete.DeleteException;

import org.json.JSONObject;

/**
 * 批量删除任务命令处理器。
 *
 * <p>支持类型：startBatchDeleteTask, getBatchDeleteTask, listBatchDeleteTasks,
 * getBatchDeleteTaskResults, cancelBatchDeleteTask。任务由 {@link DeleteTaskManager} 执行，
 * 进度通过 batchDeleteTaskProgress 事件推送。</p>
 */
public final class BatchDeleteHandler implements MessageHandler {
    private final DeleteTaskManager manager = DeleteTaskManager.INSTANCE;

    @Override
    public void handle(MessageContext ctx) {
        try {
            JSONObject request = ctx.request;
            JSONObject response;
            switch (ctx.type) {
                case "startBatchDeleteTask":
                    // Only the creator's reply carries the cancel token.
                    response = manager.createTask(request).detailJson(true, false);
                    break;
                case "getBatchDeleteTask":
                    response = manager.getTask(
                            request.optString("taskId", ""),
                            request.optString("clientInstanceId", "")
                    ).detailJson(false, false);
                    break;
                case "listBatchDeleteTasks":
                    response = manager.listTasks(
                            request.optString("clientInstanceId", ""),
                            request.optBoolean("activeOnly", false),
                            request.optString("clientOperationId", ""),
                            request.optString("cursor", ""),
                            request.optInt("limit", 20)
                    );
                    break;
                case "getBatchDeleteTaskResults":
                    response = manager.getResults(
                            request.optString("taskId", ""),
                            request.optString("clientInstanceId", ""),
                            request.optString("cursor", ""),
                            request.optInt("limit", 50)
                    );
                    break;
                case "cancelBatchDeleteTask":
                    response = manager.cancel(
                            request.optString("taskId", ""),
                            request.optString("clientInstanceId", ""),
                            request.optString("cancelToken", "")
                    ).detailJson(false, false);
                    break;
                default:
                    ctx.replyError("UNKNOWN_BATCH_DELETE_COMMAND", "未知批量删除命令");
                    return;
            }
            ctx.replySuccess(response);
        } catch (DeleteException e) {
            // Also reached by createTask, which throws DeleteException without declaring it.
            ctx.replyError(e.errorCode, e.getMessage());
        } catch (Throwable t) {
            ctx.replyError("INTERNAL_ERROR", "批量删除处理失败: " + t.getMessage());
        }
    }
}
