/*
 * Wraps a read of every Localizations row for language id "4" in a cold Observable. When
 * subscribed, it emits one cache tagged "database" with blank event and language fields, then
 * completes.
 */
package com.melvovio.app.utils.localization.cache;

import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

class DatabaseLocalizationLoader {
    public Observable<LocalizationCache> fromDatabase() {
        return Observable.create((ObservableOnSubscribe<LocalizationCache>) emitter -> {
            HashMap<String, String> localization = Localization.queryLanguageLocalizations("4");
            LocalizationCache cache = new LocalizationCache("", "", "", localization);
            cache.source = "database";
            emitter.onNext(cache);
            emitter.onComplete();
        });
    }
}
