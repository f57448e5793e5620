package com.melvovio.app.utils.localization.cache;

import io.reactivex.Observable;

/**
 * Keeps the last localization cache in memory for the whole process, so a new load can show it at
 * once while the database and network loaders run. It emits a copy marked "memory", or nothing.
 */
class LocalizationStore {
    private static LocalizationCache storedCache;

    /**
     * The stored cache, if it has any localizations.
     */
    public Observable<LocalizationCache> load() {
        return Observable.create(emitter -> {
            LocalizationCache cache = storedCache;
            if (cache != null && cache.hasLocalization()) {
                emitter.onNext(copyOf(cache));
            }
            emitter.onComplete();
        });
    }

    /**
     * The stored cache, if it has localizations and belongs to this event and language.
     */
    public Observable<LocalizationCache> load(String eventId, String languageId) {
        return Observable.create(emitter -> {
            LocalizationCache cache = storedCache;
            if (cache != null && cache.hasLocalization()
                    && String.valueOf(eventId).equals(cache.eventId)
                    && String.valueOf(languageId).equals(cache.languageId)) {
                emitter.onNext(copyOf(cache));
            }
            emitter.onComplete();
        });
    }

    /**
     * Replaces the stored cache; the last one stored wins.
     */
    public void store(LocalizationCache cache) {
        storedCache = cache;
    }

    private static LocalizationCache copyOf(LocalizationCache cache) {
        LocalizationCache copy = cache.clone();
        copy.source = "memory";
        return copy;
    }
}
