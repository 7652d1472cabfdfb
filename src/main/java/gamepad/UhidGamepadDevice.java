package gamepad;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import app.net.ScrcpyUtils;

import com.valvivik.scrcpy.bluetoothmouse.ActionRunnable;
import com.valvivik.scrcpy.util.Logger;

import java.io.FileDescriptor;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 虚拟 /dev/uhid 手柄操作封装。
 * release 用于写入当前手柄状态报告。
 */

public final class UhidGamepadDevice {

    public final int slot;
    public final FileDescriptor fd;
    public Thread thread;
    /**
     * Set under the device lock in releaseAll. Once true, release() writes nothing.
     */
    public volatile boolean released;


    public UhidGamepadDevice(int slot, FileDescriptor fd,GamepadSlotListener listener) {
        this.slot = slot;
        this.fd = fd;
    }

    public static UhidGamepadDevice open(int slot, GamepadSlotListener listener) throws ErrnoException, InterruptedIOException {
        FileDescriptor fd = Os.open("/dev/uhid", OsConstants.O_RDWR, 0);
        UhidGamepadDevice device = new UhidGamepadDevice(slot, fd,listener);
        String name = "Valvivik Virtual Gamepad " + slot;
        byte[] descriptor = ScrcpyUtils.GAMEPAD_RDESC;
        // sizeof(struct uhid_event)
        ByteBuffer m = ByteBuffer.allocate(4376).order(ByteOrder.nativeOrder());
        m.putInt(11); // UHID_CREATE2
        // Fixed-width string fields of 128, 64 and 64 bytes, written in the struct's field order.
        ScrcpyUtils.putFixedString(m, name, 128);
        ScrcpyUtils.putFixedString(m, "valvivik-gamepad", 64);
        ScrcpyUtils.putFixedString(m, name, 64);
        m.putShort((short) 87);
        m.putShort((short) 3); // BUS_USB
        m.putInt(6353);
        m.putInt(19783);
        m.putInt(1);
        m.putInt(0);
        m.put(descriptor);
        // The create event is written before the device thread starts.
        device.writeBytes(m.array());
        device.thread = new Thread(new ActionRunnable(device, 4),"Valvivik-UHID-Gamepad-"+slot);
        device.thread.setDaemon(true);
        device.thread.start();
        Logger.info("UhidGamepadDevice 已创建 UHID 手柄 slot=" + slot);
        return device;
    }


    public void release(GamepadState state) throws ErrnoException, InterruptedIOException {
        synchronized (this) {
            if (released) {
                return;
            }
            writeBytes(ScrcpyUtils.buildInputEvent(ScrcpyUtils.buildReport(state)));
        }
    }

    public void writeBytes(byte[] data) throws ErrnoException, InterruptedIOException {
        int offset = 0;
        while (offset < data.length) {
            // Os.write may accept fewer bytes than asked, so writing repeats until all are sent.
            // For example, 4376 bytes could go as 4096 and then 280.
            offset += Os.write(fd, data, offset, data.length - offset);
        }
    }

}
