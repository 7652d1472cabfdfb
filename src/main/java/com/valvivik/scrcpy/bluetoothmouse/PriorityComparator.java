package com.valvivik.scrcpy.bluetoothmouse;

import java.util.Comparator;

/**
 * 批量释放按键的顺序：普通键先于修饰键，同类中后按下的先释放。
 * kind 0 比较 ButtonStateTracker 的 QueuedItem，其他比较 BluetoothMouseController 的 PointerEventFactory。
 */
public final class PriorityComparator implements Comparator<Object> {
    public final Object owner;
    public final int kind;

    public PriorityComparator(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        ButtonDescriptor da = descriptor(a);
        ButtonDescriptor db = descriptor(b);
        int byModifier = Boolean.compare(isModifier(da), isModifier(db));
        if (byModifier != 0) {
            return byModifier;
        }
        return Long.compare(order(b), order(a));
    }

    private ButtonDescriptor descriptor(Object item) {
        return kind == 0 ? ((QueuedItem) item).body : ((PointerEventFactory) item).source;
    }

    private long order(Object item) {
        return kind == 0 ? ((QueuedItem) item).sequence : ((PointerEventFactory) item).timestamp;
    }

    private static boolean isModifier(ButtonDescriptor descriptor) {
        return descriptor.button >= 3 && descriptor.button <= 10;
    }
}
