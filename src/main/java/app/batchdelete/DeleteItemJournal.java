package app.batchdelete;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/** Records the tombstone steps of one batch-delete item in its task, so a restart knows what was renamed. */
public final class DeleteItemJournal {

    public final DeleteTaskManager manager;
    public final JSONObject item;
    public final BatchDeleteTask task;

    public DeleteItemJournal(DeleteTaskManager manager, JSONObject item, BatchDeleteTask task) {
        this.manager = manager;
        this.item = item;
        this.task = task;
    }

    public final void tombstoneTask() throws JSONException {
        item.put("deleteState", "tombstoned");
        task.phase = "deleting";
        DeleteTaskManager.touch(task);
        DeleteTaskManager.persist(task);
        manager.publishProgress(task, true);
    }

    public final void planTombstone(File tombstone, FileStat before) throws JSONException {
        item.put("deleteState", "tombstone_planned");
        item.put("tombstonePath", tombstone.getAbsolutePath());
        item.put("identityDevice", before.device);
        item.put("identityInode", before.inode);
        DeleteTaskManager.persist(task);
    }
}
