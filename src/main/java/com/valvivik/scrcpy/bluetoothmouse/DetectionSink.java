/*
 * Receives each detected event as JSON together with its seq and w3cCode.
 */
package com.valvivik.scrcpy.bluetoothmouse;

/** 检测结果发送端。 */
public interface DetectionSink {
    void sendDetected(String eventJson, int seq, String w3cCode);
    Object identity();
}
