/*
 * Immutable outcome of one deleted item. Null errorCode and message become empty strings, so
 * toJson always writes all four keys. BatchDeleteTask.fromJson reads those same keys back.
 */
package app.batchdelete;

import org.json.JSONObject;

/**
 * 单项删除结果。
 */
public final class DeleteItemResult {
    public final String path;
    public final String status;
    public final String errorCode;
    public final String message;

    public DeleteItemResult(String path, String status, String errorCode, String message) {
        this.path = path;
        this.status = status;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.message = message == null ? "" : message;
    }

    public JSONObject toJson() {
        JSONObject response = new JSONObject();
        try {
            response.put("path", path);
            response.put("status", status);
            response.put("errorCode", errorCode);
            response.put("message", message);
        } catch (Exception exception) {
            throw new IllegalStateException("序列化删除结果失败", exception);
        }
        return response;
    }

}
