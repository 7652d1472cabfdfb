package util;

/**
 * 一次按键检测的绑定：first = 检测端（DetectionSink），second = detectionId，third = 截止时间（nanoTime）；
 * armed 在回复送出后置位，此后才捕获按键。
 */
public final class Triple {
    public final Object first;
    public final Object second;
    public final long third;
    public volatile boolean armed;

    public Triple(Object first, Object second, long third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
