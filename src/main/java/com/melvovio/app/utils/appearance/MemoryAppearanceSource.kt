package com.melvovio.app.utils.appearance

import io.reactivex.Observable

class MemoryAppearanceSource {
    private var cachedAppearance: AppearanceCache? = null

    /**
     * Drops the cached appearance when it belongs to another event, then emits it if present, or empty if not.
     */
    fun observeAppearanceForEvent(eventId: String): Observable<AppearanceCache> {
        // A cached value for another event is cleared for good, not just skipped, so later calls
        // also see it as empty.
        if (cachedAppearance?.eventId != eventId) {
            cachedAppearance = null
        }
        return observeCachedAppearance()
    }

    fun putAppearance(appearance: AppearanceCache) {
        // The object passed in is kept by reference and its source is changed to "memory", so the
        // caller's instance changes too.
        cachedAppearance = appearance
        appearance?.source = "memory"
    }

    /**
     * Observable wrapper around the currently cached appearance state. Emits cached value when present.
     */
    fun observeCachedAppearance(): Observable<AppearanceCache> = Observable.create { emitter ->
        val value = cachedAppearance
        // A cached value with an empty table is treated the same as no cached value.
        if (value != null && value.hasAppearance()) {
            emitter.onNext(value)
        }
        emitter.onComplete()
    }

}
