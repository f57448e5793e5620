/*
 * Wraps a database read of the appearance table in an Observable that emits one item.
 */
package com.melvovio.app.utils.appearance

import io.reactivex.Observable

class DatabaseAppearanceSource {
    fun observeDatabaseAppearance(appId:String, eventId:String): Observable<out AppearanceCache> = Observable.create { emitter ->
        val appearance = AppearanceManager.loadAppearanceTable(appId, eventId)
        // Always emits, even if the table is empty, and tags the result "database".
        emitter.onNext(AppearanceCache(eventId, appearance, "database"))
        emitter.onComplete()
    }
}
