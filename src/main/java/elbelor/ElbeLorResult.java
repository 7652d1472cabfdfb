/*
 * Pairs the settings in effect after a read or write with whether the revision actually advanced.
 */
package elbelor;

/**
 * 光标外观持久化的收敛结果。
 */
public final class ElbeLorResult {

    /** 读取或写入完成后的稳定设置。 */
    public final ElbeLorSettings settings;

    /** 是否真实推进过 revision。 */
    public final boolean changed;

    public ElbeLorResult(ElbeLorSettings settings, boolean changed) {
        this.settings = settings;
        this.changed = changed;
    }
}
