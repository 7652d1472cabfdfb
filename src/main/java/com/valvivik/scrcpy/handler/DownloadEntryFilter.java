package com.valvivik.scrcpy.handler;

import java.util.Map;
import java.util.function.Predicate;

/** Filter over the remote-download cancel marks (request key to mark time), used to drop expired marks. */
@FunctionalInterface
public interface DownloadEntryFilter extends Predicate<Map.Entry<String, Long>> {
}
