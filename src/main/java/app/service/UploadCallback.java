package app.service;

import app.track.UploadIdentity;
import app.track.UploadJournal;

import com.valvivik.scrcpy.filetask.FileCallback;

import java.io.File;

/**
 * Publish callback of the HTTP upload: records the final target in the upload journal once it exists.
 */
public final class UploadCallback implements FileCallback {
    public final UploadIdentity identity;
    public final File stagingFile;
    public final String fileName;

    public UploadCallback(UploadIdentity identity, File stagingFile, String fileName) {
        this.identity = identity;
        this.stagingFile = stagingFile;
        this.fileName = fileName;
    }

    @Override
    public void accept(File finalFile) {
        UploadJournal.instance.markPublishing(identity, stagingFile, fileName, finalFile);
    }
}
