package com.valvivik.scrcpy.handler;

import app.dispatch.MessageContext;
import app.dispatch.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import storage.StorageRoot;
import storage.StorageRootProvider;
import storage.StorageRootSnapshot;

/**
 * 存储根列表处理器。
 *
 * <p>支持类型：listStorageRoots。返回 {@link StorageRootProvider} 当前快照的 generation 与各存储根；
 * 快照变化时客户端另外收到 storageRootsChanged 事件。</p>
 */
public final class StorageRootsHandler implements MessageHandler {
    private final StorageRootProvider provider = StorageRootProvider.INSTANCE;

    @Override
    public void handle(MessageContext ctx) {
        try {
            if (!"listStorageRoots".equals(ctx.type)) {
                ctx.replyError("UNKNOWN_STORAGE_COMMAND", "未知存储命令");
                return;
            }
            StorageRootSnapshot snapshot = provider.currentSnapshot();
            JSONArray roots = new JSONArray();
            for (StorageRoot root : snapshot.roots) {
                roots.put(root.toJson(snapshot.generation));
            }
            JSONObject response = new JSONObject();
            response.put("generation", snapshot.generation);
            response.put("roots", roots);
            ctx.replySuccess(response);
        } catch (Throwable t) {
            ctx.replyError("INTERNAL_ERROR", "存储根查询失败: " + t.getMessage());
        }
    }
}
