package com.valvivik.scrcpy.handler;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import archive.zip.ArchiveTaskManager;

import com.valvivik.scrcpy.archive.ArchiveException;

import org.json.JSONObject;

/**
 * ZIP 压缩/解压任务命令处理器。
 *
 * <p>支持类型：inspectArchive, startArchiveTask, getArchiveTask, listArchiveTasks,
 * getArchiveTaskResults, cancelArchiveTask。任务由 {@link ArchiveTaskManager} 执行，
 * 进度通过 archiveTaskProgress 事件推送。</p>
 */
public final class ArchiveHandler implements MessageHandler {
    private final ArchiveTaskManager manager = ArchiveTaskManager.INSTANCE;

    @Override
    public void handle(MessageContext ctx) {
        try {
            JSONObject request = ctx.request;
            JSONObject response;
            switch (ctx.type) {
                case "inspectArchive":
                    response = manager.inspectArchive(request);
                    break;
                case "startArchiveTask":
                    // Only the creator's reply carries the cancel token.
                    response = manager.createTask(request).toJson(true);
                    break;
                case "getArchiveTask":
                    response = manager.getTaskFor(
                            request.optString("taskId", ""),
                            request.optString("clientInstanceId", "")
                    ).toJson(false);
                    break;
                case "listArchiveTasks":
                    response = manager.listTasks(
                            request.optString("clientInstanceId", ""),
                            request.optBoolean("activeOnly", false),
                            request.optString("clientOperationId", ""),
                            request.optString("cursor", ""),
                            request.optInt("limit", 20)
                    );
                    break;
                case "getArchiveTaskResults":
                    response = manager.getResultPage(
                            request.optString("taskId", ""),
                            request.optString("clientInstanceId", ""),
                            request.optString("cursor", ""),
                            request.optInt("limit", 50)
                    );
                    break;
                case "cancelArchiveTask":
                    response = manager.cancelTask(
                            request.optString("taskId", ""),
                            request.optString("clientInstanceId", ""),
                            request.optString("cancelToken", "")
                    ).toJson(false);
                    break;
                default:
                    ctx.replyError("UNKNOWN_ARCHIVE_COMMAND", "未知归档命令");
                    return;
            }
            ctx.replySuccess(response);
        } catch (ArchiveException e) {
            ctx.replyError(e.code, e.getMessage());
        } catch (Throwable t) {
            ctx.replyError("INTERNAL_ERROR", "归档任务处理失败: " + t.getMessage());
        }
    }
}
