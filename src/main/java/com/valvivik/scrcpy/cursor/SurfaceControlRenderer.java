/*
 * Implements OverlayRenderer with a SurfaceControl layer and a Surface that is drawn through a
 * Canvas. The static block looks up Transaction methods by reflection and leaves null any it
 * cannot find; each call checks for null first. create must run first, on API 29 or later. It
 * builds the layer and its Surface, then applies one transaction that sets layer order, position,
 * opaque alpha, layer stack, the setTrustedOverlay flag and show. After that, move, show, hide and
 * redraw each guard on the created flag and apply their own work. release hides the layer, frees
 * both objects and clears the flag. The last position and the target display are stored so show
 * can reapply them.
 */
package com.valvivik.scrcpy.cursor;

import app.util.GatewayUtils;

import android.graphics.Canvas;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceControl;

import com.valvivik.scrcpy.util.Logger;
import com.valvivik.scrcpy.wrappers.DisplayManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * SurfaceControl 覆盖层渲染器
 * 
 * 使用 Android 10+ 的 SurfaceControl API 实现，
 * 需要 API 29+ (Android 10+)
 */
public class SurfaceControlRenderer implements OverlayRenderer {

    private static final String TAG = "SurfaceControlRenderer";
    
    /**
     * Each stays null when its lookup fails. isSupported needs show and hide, while the other
     * three are optional and skipped when null.
     */
    private static Method showMethod;
    private static Method hideMethod;
    private static Method setTrustedOverlayMethod;
    private static Method setTrustedOverlayIntMethod;
    private static Method setLayerStackMethod;
    
    static {
        // A single try covers both lookups, so if show is found but hide is not, showMethod stays
        // set while hideMethod remains null.
        try {
            showMethod = SurfaceControl.Transaction.class.getMethod("show", SurfaceControl.class);
            hideMethod = SurfaceControl.Transaction.class.getMethod("hide", SurfaceControl.class);
            Logger.info(TAG + " 反射初始化成功 (show/hide)");
        } catch (Exception e) {
            GatewayUtils.logError(e, new StringBuilder(TAG).append(" 反射初始化失败: "));
        }
        
        // The boolean and int overloads are looked up independently. invokeTrustedOverlay tries
        // the boolean one first and falls back to the int one.
        try {
            setTrustedOverlayMethod = SurfaceControl.Transaction.class.getMethod("setTrustedOverlay", SurfaceControl.class, boolean.class);
            Logger.info(TAG + " 反射初始化成功 (setTrustedOverlay)");
        } catch (NoSuchMethodException e) {
            Logger.debug(TAG + " setTrustedOverlay 不可用 (API < 31)");
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder(TAG).append(" setTrustedOverlay 反射失败: "));
        }
        
        try {
            setTrustedOverlayIntMethod = SurfaceControl.Transaction.class.getMethod("setTrustedOverlay", SurfaceControl.class, int.class);
            Logger.info(TAG + " 反射初始化成功 (setTrustedOverlay:int)");
        } catch (NoSuchMethodException e) {
            Logger.debug(TAG + " setTrustedOverlay(int) 不可用");
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder(TAG).append(" setTrustedOverlay(int) 反射失败: "));
        }
        
        try {
            setLayerStackMethod = SurfaceControl.Transaction.class.getMethod("setLayerStack", SurfaceControl.class, int.class);
            Logger.info(TAG + " 反射初始化成功 (setLayerStack)");
        } catch (NoSuchMethodException e) {
            Logger.debug(TAG + " setLayerStack 不可用");
        } catch (Exception e) {
            GatewayUtils.logWarnException(e, new StringBuilder(TAG).append(" setLayerStack 反射失败: "));
        }
    }

    private SurfaceControl surfaceControl;
    private Surface surface;
    /**
     * Fixed at create and passed unchanged to every redraw callback.
     */
    private int width, height; // redraw 时传给绘制回调
    /**
     * Updated by create and move, and reused by show to restore the position.
     */
    private int lastX, lastY;
    
    private boolean created = false;
    /**
     * Tracks the last successful show or hide; hide returns early when it is false.
     */
    private boolean visible = false;
    private final String name;
    private DisplayManager.TargetDisplay targetDisplay;
    
    public SurfaceControlRenderer(String name) {
        this.name = name;
    }
    
    @Override
    public boolean create(int width, int height, int x, int y, DisplayManager.TargetDisplay targetDisplay) {
        // Returns before any field is written, so an unsupported device leaves the renderer
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Logger.error(TAG + " [" + name + "] API < 29，不支持");
            return false;
        }
        // These are assigned before the try, so after a failed create they hold the requested
        // values while created stays false.
        this.width = width;
        this.height = height;
        this.lastX = x;
        this.lastY = y;
        this.targetDisplay = targetDisplay;
        
        try {
            SurfaceControlHelper.noOpSecond();
            
            // 使用 SurfaceControlHelper 构建 SurfaceControl
            SurfaceControl.Builder builder = SurfaceControlHelper.newSurfaceControlBuilder()
                    .setName(name)
                    .setBufferSize(width, height);
            // The helper returns a builder, which is reassigned before build.
            builder = SurfaceControlHelper.setFormatTranslucent(builder);
            surfaceControl = builder.build();
            GatewayUtils.init();
            // 使用 SurfaceControlHelper 创建 android.view.Surface
            surface = SurfaceControlHelper.createSurface(surfaceControl);
            
            // 配置图层属性
            SurfaceControlHelper.noOpFirst();
            // All layer properties go into this one transaction and take effect together at apply.
            SurfaceControl.Transaction transaction = SurfaceControlHelper.newTransaction();
            
            // 使用工具类直接设置常用属性
            SurfaceControlHelper.setLayerMax(transaction, surfaceControl);
            SurfacePositionHelper.setPosition(transaction, surfaceControl, x, y);
            SurfaceControlHelper.setAlphaOpaque(transaction, surfaceControl);
            
            // 设置层栈（多屏支持）
            invokeLayerStack(transaction, targetDisplay);
            
            // 标记为受信任覆盖层
            invokeTrustedOverlay(transaction);
            
            // 显示图层（反射）
            invokeShow(transaction);
            
            transaction.apply();
            
            // Set only after apply succeeds. Any exception above leaves created false, which makes
            // every other method a no-op.
            created = true;
            visible = true;
            Logger.info(TAG + " [" + name + "] 创建成功 (" + width + "x" + height + " at " + x + "," + y + ", target=" + (targetDisplay != null ? targetDisplay.toLogString() : "null") + ")");
            return true;
        } catch (Exception e) {
            Logger.error(TAG + " [" + name + "] 创建失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public void move(int x, int y) {
        // A no-op before create and after release.
        if (!created || surfaceControl == null) {
            return;
        }
        
        // Stored before the transaction, so show reuses the requested position even if this apply
        // fails.
        lastX = x;
        lastY = y;
        
        try {
            SurfaceControlHelper.noOpFirst();
            
            // Changes only the position; layer order, alpha and layer stack keep the values from
            // create or show.
            SurfaceControlHelper.newTransaction().setPosition(surfaceControl, x, y).apply();
        } catch (Exception e) {
            Logger.error(TAG + " [" + name + "] move 失败: " + e.getMessage());
        }
    }
    
    @Override
    public void release() {
        // A repeated release returns here. Both flags are cleared first, so the other methods stop
        // touching the objects freed below.
        if (!created) {
            return;
        }
        created = false;
        visible = false;
        
        // The hide transaction is applied before anything is freed. Its failures are ignored so
        // that both objects still get released.
        try {
            if (surfaceControl != null) {
                SurfaceControlHelper.noOpFirst();
                
                SurfaceControl.Transaction transaction = SurfaceControlHelper.newTransaction();
                invokeHide(transaction);
                transaction.apply();
            }
        } catch (Exception e) {
            // 静默处理
        }
        
        // The Surface is released and nulled before the SurfaceControl it was created from. Each
        // field is nulled even if its release throws.
        if (surface != null) {
            try { 
                surface.release(); 
            } catch (Exception e) {
                // 静默处理
            }
            surface = null;
        }
        
        if (surfaceControl != null) {
            try { 
                surfaceControl.release(); 
            } catch (Exception e) {
                // 静默处理
            }
            surfaceControl = null;
        }
        
        Logger.info(TAG + " [" + name + "] 已释放");
    }
    
    @Override
    public void show() {
        // Reapplies layer order, the last position, opaque alpha, layer stack and the show call.
        // This undoes hide, which only makes the layer transparent.
        if (!created || surfaceControl == null) {
            return;
        }
        
        try {
            SurfaceControlHelper.noOpFirst();
            
            SurfaceControl.Transaction transaction = SurfaceControlHelper.newTransaction();
            // 使用工具类设置常用属性
            SurfaceControlHelper.setLayerMax(transaction, surfaceControl);
            SurfacePositionHelper.setPosition(transaction, surfaceControl, lastX, lastY);
            SurfaceControlHelper.setAlphaOpaque(transaction, surfaceControl);
            
            // 设置层栈（多屏支持）
            invokeLayerStack(transaction, targetDisplay);
            invokeShow(transaction);
            transaction.apply();
            visible = true;
        } catch (Exception e) {
            Logger.error(TAG + " [" + name + "] show 失败: " + e.getMessage());
        }
    }
    
    @Override
    public void hide() {
        if (!created || surfaceControl == null) {
            return;
        }
        
        // Skips the transaction when the layer is already hidden, so repeated hide calls cost
        // nothing.
        if (!visible) {
            return;
        }
        
        try {
            // 使用工具类隐藏
            SurfaceControlHelper.noOpFirst();
            SurfaceControl.Transaction transaction = SurfaceControlHelper.newTransaction();
            // Hides by setting alpha to transparent instead of calling the reflected hide, so the
            // layer stays shown until show sets alpha back to opaque.
            SurfaceControlHelper.setAlphaTransparent(transaction, surfaceControl);
            transaction.apply();
            visible = false;
        } catch (Exception e) {
            Logger.error(TAG + " [" + name + "] hide 失败: " + e.getMessage());
        }
    }
    
    @Override
    public boolean isCreated() {
        return created;
    }
    
    @Override
    public void redraw(CursorDrawer drawer) {
        // Needs the Surface as well as the created flag, since drawing goes through it.
        if (!created || surface == null) {
            return;
        }
        
        try {
            // A null dirty rect locks the whole buffer, so the drawer gets the full width and
            // height, and unlockCanvasAndPost pushes the new frame. A null canvas skips drawing.
            Canvas canvas = surface.lockCanvas(null);
            if (canvas != null) {
                drawer.draw(canvas, width, height);
                surface.unlockCanvasAndPost(canvas);
            }
        } catch (Exception e) {
            Logger.error(TAG + " [" + name + "] redraw 失败: " + e.getMessage());
        }
    }

    private void invokeShow(SurfaceControl.Transaction transaction) throws IllegalAccessException, InvocationTargetException {
        // Does nothing when the lookup failed. Invocation errors propagate to the caller's catch.
        if (showMethod != null && surfaceControl != null) {
            showMethod.invoke(transaction, surfaceControl);
        }
    }

    private void invokeHide(SurfaceControl.Transaction transaction) throws IllegalAccessException, InvocationTargetException {
        if (hideMethod != null && surfaceControl != null) {
            hideMethod.invoke(transaction, surfaceControl);
        }
    }

    private void invokeTrustedOverlay(SurfaceControl.Transaction transaction) {
        if (surfaceControl == null) {
            return;
        }
        // Without the boolean overload, the int overload with value 1 is tried instead. The same
        // fallback runs when the boolean call throws.
        if (setTrustedOverlayMethod == null) {
            invokeTrustedOverlayInt(transaction);
            return;
        }
        try {
            setTrustedOverlayMethod.invoke(transaction, surfaceControl, true);
            Logger.info(TAG + " [" + name + "] setTrustedOverlay 成功");
        } catch (Exception e) {
            Logger.warn(TAG + " [" + name + "] setTrustedOverlay 失败: " + e.getMessage());
            invokeTrustedOverlayInt(transaction);
        }
    }
    
    private void invokeTrustedOverlayInt(SurfaceControl.Transaction transaction) {
        if (setTrustedOverlayIntMethod == null || surfaceControl == null) {
            return;
        }
        try {
            setTrustedOverlayIntMethod.invoke(transaction, surfaceControl, 1);
            Logger.info(TAG + " [" + name + "] setTrustedOverlay(int) 成功");
        } catch (Exception e) {
            Logger.warn(TAG + " [" + name + "] setTrustedOverlay(int) 失败: " + e.getMessage());
        }
    }

    private void invokeLayerStack(SurfaceControl.Transaction transaction, DisplayManager.TargetDisplay target) {
        if (target == null || surfaceControl == null) {
            return;
        }
        // A target without setLayerStack is only logged, and the layer keeps whatever stack it
        // already has.
        if (setLayerStackMethod == null) {
            Logger.warn(TAG + " [" + name + "] setLayerStack 不可用，target=" + target.toLogString());
            return;
        }
        try {
            setLayerStackMethod.invoke(transaction, surfaceControl, target.layerStack);
            Logger.info(TAG + " [" + name + "] setLayerStack 成功: layerStack=" + target.layerStack + ", displayId=" + target.displayId);
        } catch (Exception e) {
            Logger.warn(TAG + " [" + name + "] setLayerStack 失败: " + e.getMessage() + ", target=" + target.toLogString());
        }
    }

    /**
     * 检查 SurfaceControl 是否支持 (API 29+ 且反射成功)
     */
    public static boolean isSupported() {
        // Requires API 29 and both show and hide lookups. Missing setTrustedOverlay or
        // setLayerStack does not affect the result.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q 
                && showMethod != null 
                && hideMethod != null;
    }
}
