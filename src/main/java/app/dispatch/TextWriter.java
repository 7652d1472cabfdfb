package app.dispatch;

import java.util.ArrayDeque;
import java.util.Deque;

import org.java_websocket.WebSocket;

/**
 * Buffers outgoing text for one socket in a bounded normal queue and a smaller priority queue.
 */
public final class TextWriter {

    public final WebSocket socket;
    public final Object lock = new Object();
    public final ArrayDeque<String> textQueue = new ArrayDeque<>();
    public final ArrayDeque<String> priorityQueue = new ArrayDeque<>();
    public final Thread writerThread;
    public volatile boolean stopped;

    public TextWriter(WebSocket socket) {
        this.socket = socket;
        this.writerThread = new Thread(this::writeLoop, "valvivik-ws-text-writer");
        this.writerThread.setDaemon(true);
        this.writerThread.start();
    }

    public void close() {
        // stopped is set before clearing, so enqueue rejects new text from this point on. The
        // interrupt wakes the writer thread if it is blocked.
        this.stopped = true;
        synchronized (this.lock) {
            this.textQueue.clear();
            this.priorityQueue.clear();
            this.lock.notifyAll();
        }
        this.writerThread.interrupt();
    }

    /**
     * Returns false for null text, after close, when the socket is closed, or when the priority
     * queue is full. The limits are 8 priority and 256 regular entries.
     */
    public boolean enqueue(String text, boolean priority) {
        if (text != null && !this.stopped) {
            WebSocket socket = this.socket;
            if (socket != null && socket.isOpen()) {
                synchronized (this.lock) {
                    Deque<String> queue = priority ? this.priorityQueue : this.textQueue;
                    int limit = priority ? 8 : 256;
                    if (queue.size() >= limit) {
                        // A full priority queue rejects the new text; a full regular queue drops its oldest entry.
                        if (priority) {
                            return false;
                        }
                        queue.pollFirst();
                    }
                    queue.addLast(text);
                    this.lock.notifyAll();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends queued text in order, priority entries first, until close or the socket closes.
     */
    private void writeLoop() {
        while (!this.stopped) {
            String text;
            synchronized (this.lock) {
                while (!this.stopped && this.priorityQueue.isEmpty() && this.textQueue.isEmpty()) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (this.stopped) {
                    return;
                }
                text = !this.priorityQueue.isEmpty() ? this.priorityQueue.pollFirst() : this.textQueue.pollFirst();
            }
            try {
                if (!this.socket.isOpen()) {
                    return;
                }
                this.socket.send(text);
            } catch (Exception e) {
                com.valvivik.scrcpy.util.Logger.warn("MsgDispatcher 发送文本失败: " + e.getMessage());
            }
        }
    }

}
