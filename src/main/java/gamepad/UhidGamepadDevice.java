/*
 * Wraps one virtual HID gamepad created through /dev/uhid. open writes a UHID_CREATE2 event
 * carrying the report descriptor from ScrcpyUtils and starts a daemon thread running readLoop,
 * which passes output reports to the slot's listener. The released flag is shared by release,
 * readLoop and GamepadController.releaseAll, which sets it under this object's lock before
 * destroying the device and closing fd.
 */
package gamepad;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import app.net.ScrcpyUtils;

import com.valvivik.scrcpy.util.Logger;

import java.io.FileDescriptor;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 虚拟 /dev/uhid 手柄操作封装。
 * release 用于写入当前手柄状态报告。
 */

public final class UhidGamepadDevice {

    public final int slot;
    public final FileDescriptor fd;
    public final GamepadSlotListener listener;
    public Thread thread;
    /**
     * It is volatile because readLoop reads it without locking, on its own thread.
     */
    public volatile boolean released;


    public UhidGamepadDevice(int slot, FileDescriptor fd,GamepadSlotListener listener) {
        this.slot = slot;
        this.fd = fd;
        this.listener = listener;
    }

    public static UhidGamepadDevice open(int slot, GamepadSlotListener listener) throws ErrnoException, InterruptedIOException {
        // Opened read-write because the same fd carries the events written to the kernel and the
        // output events read back.
        FileDescriptor fd = Os.open("/dev/uhid", OsConstants.O_RDWR, 0);
        UhidGamepadDevice device = new UhidGamepadDevice(slot, fd,listener);
        String name = "Valvivik Virtual Gamepad " + slot;
        byte[] descriptor = ScrcpyUtils.controlProgram;
        // sizeof(struct uhid_event)
        ByteBuffer m = ByteBuffer.allocate(4376).order(ByteOrder.nativeOrder());
        m.putInt(11); // UHID_CREATE2
        ScrcpyUtils.putPaddedAscii(m, name, 128);
        ScrcpyUtils.putPaddedAscii(m, "valvivik-gamepad", 64);
        ScrcpyUtils.putPaddedAscii(m, name, 64);
        // This is rd_size; the kernel reads this many bytes of the descriptor, so it has to match
        // the length of ScrcpyUtils.controlProgram.
        m.putShort((short) 87);
        m.putShort((short) 3); // BUS_USB
        m.putInt(6353);
        m.putInt(19783);
        m.putInt(1);
        m.putInt(0);
        // Bytes after the descriptor stay zero because ByteBuffer.allocate zero-fills, and the
        // whole fixed-size event is written.
        m.put(descriptor);
        device.writeBytes(m.array());
        // The reader thread starts only after the create event has been written successfully.
        device.thread = new Thread(device::readLoop,"Valvivik-UHID-Gamepad-"+slot);
        device.thread.setDaemon(true);
        device.thread.start();
        Logger.info("UhidGamepadDevice 已创建 UHID 手柄 slot=" + slot);
        return device;
    }


    public void release(GamepadState state) throws ErrnoException, InterruptedIOException {
        // Taking the device lock and checking released means no state report is written once
        // releaseAll has marked the device and destroyed it.
        synchronized (this) {
            if (released) {
                return;
            }
            writeBytes(ScrcpyUtils.buildHidReport(ScrcpyUtils.encodeGamepadReport(state)));
        }
    }

    public void writeBytes(byte[] data) throws ErrnoException, InterruptedIOException {
        int offset = 0;
        // Os.write may write fewer bytes than asked, so the loop resumes at the returned offset
        // until the whole event is written.
        while (offset < data.length) {
            offset += Os.write(fd, data, offset, data.length - offset);
        }
    }

    /**
     * 读取 /dev/uhid 送来的事件：UHID_OUTPUT（6）的输出报告（振动）交给 listener，直到设备释放或读取失败。
     */
    public void readLoop() {
        // Sized to one full uhid_event so each read can return a complete event.
        byte[] event = new byte[4376];
        while (!released) {
            int n;
            try {
                n = Os.read(fd, event, 0, event.length);
            } catch (Throwable error) {
                if (!released) {
                    Logger.warn("UhidGamepadDevice 读取 UHID 事件失败 slot=" + slot + ": " + error.getMessage());
                }
                return;
            }
            // A zero or negative count ends the loop, as does a read error once the fd is closed.
            if (n <= 0) {
                return;
            }
            // Fewer than 4 bytes cannot contain the event type, so the read is skipped.
            if (n < 4) {
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(event, 0, n).order(ByteOrder.nativeOrder());
            int type = b.getInt();
            // struct uhid_output_req: data[4096], __u16 size, __u8 rtype
            if (type == 6 && n >= 4 + 4096 + 2) {
                int size = b.getShort(4 + 4096) & 0xFFFF;
                // The size is capped at 4096 so the copy never reads past the data area.
                size = Math.min(size, 4096);
                // copyOfRange gives the listener its own array, for example bytes 4 to 11 for size
                // 8, because event is reused by the next read.
                listener.onOutput(Arrays.copyOfRange(event, 4, 4 + size));
            }
        }
    }
}
