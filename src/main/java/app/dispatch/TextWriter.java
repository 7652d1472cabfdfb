package app.dispatch;

import com.valvivik.scrcpy.bluetoothmouse.ActionRunnable;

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
        this.writerThread = new Thread(new ActionRunnable(this, 11), "valvivik-ws-text-writer");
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
}
