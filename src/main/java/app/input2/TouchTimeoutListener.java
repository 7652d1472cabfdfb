package app.input2;

import java.util.concurrent.Executor;

/**
 * TouchController 的超时监听：把超时回调转成 TouchTimeoutTask 投递到输入执行器。
 */
public final class TouchTimeoutListener {
    public final InputActionExecutor owner;
    public final Executor executor;

    public TouchTimeoutListener(InputActionExecutor owner, Executor executor) {
        this.owner = owner;
        this.executor = executor;
    }

    public void onTouchTimeout(int x, int y, int displayId, long controllerToken) {
        executor.execute(new TouchTimeoutTask(owner, x, y, displayId, controllerToken));
    }
}
