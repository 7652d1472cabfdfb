package com.valvivik.scrcpy.filetask;

import java.io.File;

/**
 * 文件回调
 */
public interface FileCallback {
    /**
     * 接收一个文件
     * @param file 文件
     */
    void accept(File file);
}
