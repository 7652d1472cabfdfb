package gamepad;

/**
 * 与单个手柄 slot 绑定的监听器。
 */

public final class GamepadSlotListener{
    /**
     * Bound to one controller and one slot, which is 0 or 1.
     */
    public GamepadSlotListener(GamepadController gamepadController,int slot){}
}
