package com.melvovio.app.utils.localization.cache;

import java.util.HashMap;

import wpeoijqpwdvdfbq.begkelgelgbkewg.kvnkasjvnaksdsj_2;
import wpeoijqpwdvdfbq.begkelgelgbkewg.skjfnskeroirteq_2;

/**
 * Builds a cache from the local table alone, with no network call.
 */
class DatabaseLocalizationLoader {
    public kvnkasjvnaksdsj_2<LocalizationCache> fromDatabase() {
        return kvnkasjvnaksdsj_2.begkelgelgbkewg((skjfnskeroirteq_2<LocalizationCache>) emitter -> {
            // The language id is fixed at "4", and the cache's event and language fields are left
            // empty.
            HashMap<String, String> localization = Localization.queryLanguageLocalizations("4");
            LocalizationCache cache = new LocalizationCache("", "", "", localization);
            cache.source = "database";
            // Emits even when the map is empty, unlike the network loader.
            emitter.ergbrbfbfbbbbfb(cache);
            emitter.begkelgelgbkewg();
        });
    }
}
