/*
 * Produces one device id by trying sources in a fixed order: a memory cache, the file read by
 * TvDeviceIdStore, and then four ValueSource candidates. It returns the id with a label naming
 * where the id came from. The first valid candidate goes through store.persist, and the value the
 * store returns becomes the cached id. That value can belong to another writer that stored an id
 * first. Both public methods are synchronized on the resolver, so on one instance resolve and
 * clearMemoryCache never run at the same time.
 */
package com.valvivik.scrcpy.device;

/**
 * Resolves the TV identity through memory cache, the identity file, the legacy config,
 * the Android ID sources and finally a random UUID, in that strict order.
 */
final class TvDeviceIdResolver {

    public interface ValueSource {
        String get();
    }

    /**
     * Outcome of one resolve call: the id, a source label such as memory_cache or random_uuid, and
     * whether a corrupt file preceded the newly persisted value.
     */
    public static final class Resolution {
        final String value;
        final String source;
        final boolean repairedCorruptFile;

        public Resolution(String value, String source, boolean repairedCorruptFile) {
            this.value = value;
            this.source = source;
            this.repairedCorruptFile = repairedCorruptFile;
        }
    }

    private final TvDeviceIdStore store;
    private final ValueSource legacyConfigSource;
    private final ValueSource commandAndroidIdSource;
    private final ValueSource contentResolverAndroidIdSource;
    private final ValueSource uuidSource;
    /**
     * Set only from a valid file read or a successful persist; once it is valid, resolve skips the
     * file entirely until clearMemoryCache resets it.
     */
    private String cachedDeviceId;

    public TvDeviceIdResolver(TvDeviceIdStore store, ValueSource legacyConfigSource,
                              ValueSource commandAndroidIdSource,
                              ValueSource contentResolverAndroidIdSource,
                              ValueSource uuidSource) {
        this.store = store;
        this.legacyConfigSource = legacyConfigSource;
        this.commandAndroidIdSource = commandAndroidIdSource;
        this.contentResolverAndroidIdSource = contentResolverAndroidIdSource;
        this.uuidSource = uuidSource;
    }

    public synchronized void clearMemoryCache() {
        cachedDeviceId = null;
    }

    public synchronized Resolution resolve() {
        if (TvDeviceIdStore.isValid(cachedDeviceId)) {
            return new Resolution(cachedDeviceId, "memory_cache", false);
        }

        TvDeviceIdStore.ReadResult stored = store.read();
        if (stored.status == TvDeviceIdStore.Status.VALID) {
            cachedDeviceId = stored.value;
            return new Resolution(cachedDeviceId, "identity_file", false);
        }
        // A file that exists but cannot be read stops resolution, so it is never overwritten with
        // a fresh id; only MISSING and CORRUPT fall through to the candidates.
        if (stored.status == TvDeviceIdStore.Status.UNREADABLE) {
            throw new IllegalStateException("tv_device_id_file_unreadable:" + stored.reason);
        }
        // True only for CORRUPT here, because VALID has already returned; the flag is reported
        // with whichever candidate ends up replacing the file.
        boolean repairedCorruptFile = stored.status == TvDeviceIdStore.Status.CORRUPT;
        Resolution persisted = persistCandidate(
                safelyGet(legacyConfigSource), "legacy_config", repairedCorruptFile);
        if (persisted != null) return persisted;

        persisted = persistCandidate(
                safelyGet(commandAndroidIdSource), "android_id_command", repairedCorruptFile);
        if (persisted != null) return persisted;

        persisted = persistCandidate(
                safelyGet(contentResolverAndroidIdSource),
                "android_id_content_resolver",
                repairedCorruptFile);
        if (persisted != null) return persisted;

        // The UUID is the last source and has nothing to fall back to. It is checked with the same
        // normalize and isValid used in persistCandidate, so the call below cannot return null.
        String uuid = safelyGet(uuidSource);
        if (!TvDeviceIdStore.isValid(TvDeviceIdStore.normalize(uuid))) {
            throw new IllegalStateException("tv_device_id_uuid_source_invalid");
        }
        return persistCandidate(uuid, "random_uuid", repairedCorruptFile);
    }

    /**
     * Returns null for an invalid trimmed candidate so resolve moves on to the next source;
     * otherwise it caches and returns what the store kept, which may differ from the candidate.
     */
    private Resolution persistCandidate(String raw, String source, boolean repairedCorruptFile) {
        String normalized = TvDeviceIdStore.normalize(raw);
        if (!TvDeviceIdStore.isValid(normalized)) return null;

        String persisted = store.persist(normalized);
        cachedDeviceId = persisted;
        return new Resolution(persisted, source, repairedCorruptFile);
    }

    /**
     * Any Throwable, errors included, counts as no value, so one failing source only moves
     * resolution on to the next.
     */
    private String safelyGet(ValueSource source) {
        try {
            return source.get();
        } catch (Throwable e) {
            return null;
        }
    }
}
