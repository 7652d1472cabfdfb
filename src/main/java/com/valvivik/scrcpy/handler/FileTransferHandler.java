/*
 * Routes file-task commands by ctx.type to the shared FileTransferManager and sends the resulting
 * JSON back through the context. Create, get, list and cancel each read their arguments from the
 * request with defaults. Get and list have two modes: a client-scoped one when the request carries
 * clientInstanceId, and an unscoped one otherwise. Manager errors keep their own error codes, and
 * any other failure becomes INTERNAL_ERROR.
 */
package com.valvivik.scrcpy.handler;

import com.valvivik.scrcpy.transfer.FileTransferException;
import com.valvivik.scrcpy.transfer.FileTransferManager;
import com.valvivik.scrcpy.transfer.FileTransferTask;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import org.json.JSONObject;

/**
 * 文件管理任务命令处理器。
 *
 * <p>根据命令类型创建、查询、列出或取消 {@link FileTransferTask}，
 * 具体任务由 {@link FileTransferManager} 管理。</p>
 */
public final class FileTransferHandler implements MessageHandler {
    private final FileTransferManager manager = FileTransferManager.INSTANCE;

    @Override
    public void handle(MessageContext ctx) {
        try {
            JSONObject request = ctx.request;
            JSONObject response;
            switch (ctx.type) {
                case "startFileTransfer":
                    // The conflict policy defaults to "auto_rename" only when operation is exactly
                    // "copy", and to "error" otherwise; an absent storageGeneration is passed as
                    // -1.
                    response = manager.createTask(
                            request.optString("operation", ""),
                            request.optString("sourcePath", ""),
                            request.optString("targetDir", ""),
                            request.optString(
                                    "conflictPolicy",
                                    "copy".equals(request.optString("operation"))
                                            ? "auto_rename"
                                            : "error"
                            ),
                            request.optString("clientInstanceId", ""),
                            request.optLong("storageGeneration", -1L),
                            request.optString("clientOperationId", ""),
                            request.optString("sourceStorageInstanceToken", ""),
                            request.optString("targetStorageInstanceToken", "")
                    ).toJson(true);
                    break;
                case "getFileTransferTask":
                    // The key's presence alone selects the owned lookup, so even an empty
                    // clientInstanceId takes this branch rather than the unscoped one.
                    if (request.has("clientInstanceId")) {
                        response = manager.getOwnedTask(
                                request.optString("taskId", ""),
                                request.optString("clientInstanceId", "")
                        ).toJson(false);
                    } else {
                        String taskId = request.optString("taskId", "");
                        FileTransferTask task;
                        // The task map is read under the manager's own lock, so the lookup is
                        // consistent with the manager's updates.
                        synchronized (manager.lock) {
                            task = manager.tasks.get(taskId);
                        }
                        if (task == null) {
                            ctx.replyError("TASK_NOT_FOUND", "文件任务不存在");
                            return;
                        }
                        response = task.toJson(false);
                    }
                    break;
                case "listFileTransferTasks":
                    if (request.has("clientInstanceId")) {
                        // The page size defaults to 20 and the cursor to an empty string.
                        response = manager.listTasksPage(
                            request.optString("clientInstanceId", ""),
                            request.optBoolean("activeOnly", false),
                            request.optString("clientOperationId", ""),
                            request.optString("cursor", ""),
                            request.optInt("limit", 20)
                        );
                    } else {
                        // Without a client id the full list is returned, wrapped under "tasks" so
                        // the reply is still a JSON object.
                        response = new JSONObject()
                            .put("tasks", manager.listTasks(request.optBoolean("activeOnly", false)));
                    }
                    break;
                case "cancelFileTransfer":
                    response = manager.cancel(
                            request.optString("taskId", ""),
                            request.optString("clientInstanceId", ""),
                            request.optString("cancelToken", "")
                    ).toJson(false);
                    break;
                default:
                    ctx.replyError("UNKNOWN_FILE_TRANSFER_COMMAND", "未知文件任务命令");
                    return;
            }
            // Only reached when a case has assigned response; the unknown-command and not-found
            // paths have already replied and returned.
            ctx.replySuccess(response);
        } catch (FileTransferException e) {
            // Manager failures keep their own error code, while any other throwable is reported as
            // INTERNAL_ERROR with its message.
            ctx.replyError(e.errorCode, e.getMessage());
        } catch (Throwable t) {
            ctx.replyError("INTERNAL_ERROR", "文件任务处理失败: " + t.getMessage());
        }
    }
}
