package gamepad;

/**
 * 一个手柄 slot 的状态帧内容：按键位图、两个摇杆（0..65535，32768 居中）与两个扳机（0..255）。
 */
public final class GamepadState {
    public final int slot;
    public final int buttons;
    public final int leftX;
    public final int leftY;
    public final int rightX;
    public final int rightY;
    public final int leftTrigger;
    public final int rightTrigger;

    public GamepadState(int slot, int buttons, int leftX, int leftY, int rightX, int rightY,
                        int leftTrigger, int rightTrigger) {
        this.slot = slot;
        this.buttons = buttons;
        this.leftX = leftX;
        this.leftY = leftY;
        this.rightX = rightX;
        this.rightY = rightY;
        this.leftTrigger = leftTrigger;
        this.rightTrigger = rightTrigger;
    }
}
