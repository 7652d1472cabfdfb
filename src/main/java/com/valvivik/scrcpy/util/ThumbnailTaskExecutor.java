/*
 * Runs thumbnail jobs on three fixed-size pools, one per supported TaskType, each with a bounded
 * queue that rejects work when full. Each job, before its body runs, also takes a permit from one
 * fair global semaphore. With the defaults, the pools hold 3+2+1 = 6 threads but only 4 permits
 * exist, so up to two pool threads can wait on the semaphore at once. Submission reports rejection
 * by returning false instead of throwing.
 */
package com.valvivik.scrcpy.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 缩略图独立任务调度器。
 *
 * <p>线程模型（两层）：
 * <ul>
 *   <li>每种任务独立线程池（大小为对应并发度，队列有界）</li>
 *   <li>全局信号量兜底 —— 同时执行的任务数 ≤ 全局并发度</li>
 * </ul>
 */
public final class ThumbnailTaskExecutor {

    /**
     * 图片缩略图并发度。
     */
    public static final int IMAGE_PARALLELISM = 3;

    /**
     * APK 缩略图并发度。
     */
    public static final int APK_PARALLELISM = 2;

    /**
     * 视频缩略图并发度（串行）。
     */
    public static final int VIDEO_PARALLELISM = 1;

    /**
     * 全局兜底：三类合计最大并发。
     */
    public static final int GLOBAL_PARALLELISM = 4;

    /**
     * 任务类型。{@link #UNSUPPORTED} 不会被路由到具体线程池。
     */
    public enum TaskType {
        IMAGE,
        APK,
        VIDEO,
        UNSUPPORTED
    }

    /**
     * Created eagerly when the class loads, so the default pools exist before the first
     * getInstance call.
     */
    private static final ThumbnailTaskExecutor INSTANCE =
            new ThumbnailTaskExecutor(IMAGE_PARALLELISM, APK_PARALLELISM, VIDEO_PARALLELISM, GLOBAL_PARALLELISM);

    private final ThreadPoolExecutor imageExecutor;
    private final ThreadPoolExecutor apkExecutor;
    private final ThreadPoolExecutor videoExecutor;
    /**
     * Shared by all three pools; it caps how many job bodies run at once regardless of their type.
     */
    private final Semaphore globalSlots;

    public ThumbnailTaskExecutor(int imageParallelism, int apkParallelism, int videoParallelism, int globalParallelism) {
        // fair=true 让全局名额按等待顺序分配。
        this.globalSlots = new Semaphore(globalParallelism, true);
        // Queue capacities are 64, 32 and 16. For example, the image pool holds 3 running plus 64
        // waiting jobs, and a 68th submission at that moment is rejected.
        this.imageExecutor = createExecutor("ThumbnailImage", imageParallelism, 64);
        this.apkExecutor = createExecutor("ThumbnailApk", apkParallelism, 32);
        this.videoExecutor = createExecutor("ThumbnailVideo", videoParallelism, 16);
    }

    /**
     * Equal core and maximum sizes make the pool fixed. Its core threads do not time out by
     * default, so the zero keep-alive has no effect. AbortPolicy throws RejectedExecutionException
     * when the queue is full or the pool is shut down.
     */
    private static ThreadPoolExecutor createExecutor(String prefix, int parallelism, int queueCapacity) {
        return new ThreadPoolExecutor(
                parallelism,
                parallelism,
                0,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(queueCapacity),
                new NamedDaemonThreadFactory(prefix),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    private ThreadPoolExecutor executorFor(TaskType type) {
        switch (type) {
            case IMAGE:
                return imageExecutor;
            case APK:
                return apkExecutor;
            case VIDEO:
                return videoExecutor;
            // execute returns before reaching this branch for UNSUPPORTED, so only a direct call
            // can land here.
            case UNSUPPORTED:
            default:
                return imageExecutor;
        }
    }

    public static ThumbnailTaskExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * 向指定类型的线程池提交任务。
     *
     * @param type     任务类型；不可为 null，{@link TaskType#UNSUPPORTED} 不会被路由到具体线程池，返回 false
     * @param runnable 任务体；不可为 null
     * @return 提交成功返回 true；任务类型不支持、参数非法、或线程池已拒绝时返回 false
     */
    public boolean execute(TaskType type, Runnable runnable) {
        if (type == null || runnable == null || type == TaskType.UNSUPPORTED) {
            return false;
        }
        ThreadPoolExecutor pool = executorFor(type);
        try {
            // The wrapper, not the raw runnable, is queued, so the global permit is taken only
            // when a pool thread starts the job rather than at submission.
            pool.execute(() -> runWithGlobalSlot(runnable));
            return true;
        } catch (RejectedExecutionException rejected) {
            // 队列已满或线程池已关闭
            return false;
        }
    }

    private void runWithGlobalSlot(Runnable body) {
        // Waits without responding to interrupts, so shutdownNow does not abort a worker blocked
        // here. Releasing in finally keeps a body that throws from leaking a permit.
        globalSlots.acquireUninterruptibly();
        try {
            body.run();
        } finally {
            globalSlots.release();
        }
    }

    /**
     * 仅供单测调用：关闭所有线程池，确保测试之间不互相泄漏。
     */
    public void shutdownNowForTest() {
        // Running bodies are interrupted and queued jobs are dropped; later execute calls return
        // false.
        imageExecutor.shutdownNow();
        apkExecutor.shutdownNow();
        videoExecutor.shutdownNow();
    }

    public static final class NamedDaemonThreadFactory implements ThreadFactory {
        private final String prefix;
        private final AtomicInteger counter = new AtomicInteger();

        private NamedDaemonThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are daemons so idle pools do not keep the JVM alive. Numbering starts at 1
            // per factory, giving names such as "ThumbnailImage-1".
            Thread thread = new Thread(r, prefix + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
