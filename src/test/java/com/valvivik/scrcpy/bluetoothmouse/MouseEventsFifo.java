package com.valvivik.scrcpy.bluetoothmouse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The mouse of the test host: the FIFO that DeviceHost makes at the events path the libmarmot_input
 * stand-in reads (MARMOT_INPUT_EVENTS or /data/local/tmp/marmot_input_events), written one evdev line
 * at a time.
 */
final class MouseEventsFifo {

    static final File PATH = new File(System.getenv().getOrDefault("MARMOT_INPUT_EVENTS",
            "/data/local/tmp/marmot_input_events"));

    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mouse-events-fifo");
        thread.setDaemon(true);
        return thread;
    });

    private MouseEventsFifo() {
    }

    /** Writes "type code value" lines; opening waits for the stand-in's reader, 5 s at most. */
    static void write(String... lines) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        Future<?> done = WRITER.submit(() -> {
            try (FileOutputStream out = new FileOutputStream(PATH)) {
                out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
            }
            return null;
        });
        done.get(5, TimeUnit.SECONDS);
    }
}
