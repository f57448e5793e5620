/*
 * Keeps one lazily built instance per string key in a static map shared by every subclass, and
 * calls the factory only when the key is absent; removing a key makes the next request rebuild it.
 */
package com.melvovio.app.cache;

import java.util.HashMap;

public abstract class InstanceCache {

    private static HashMap<String, InstanceCache> instances = new HashMap<>();

    protected static InstanceCache getInstance(String key, Factory factory) {
        if (!(instances.containsKey(key))) {
            instances.put(key, factory.newInstance());
        }
        return instances.get(key);
    }

    public static void removeInstance(String key) {
        instances.remove(key);
    }

    public interface Factory {
        public InstanceCache newInstance();
    }

}
