/*
 * Creates one promise per given name and never adds more. Unknown keys yield null, which
 * PromiseMap ignores on resolve and treats as resolved.
 */
package com.alvilin.plugincenter.parsers.asyncjson;

public final class PresetPromiseMap extends PromiseMap {
    public PresetPromiseMap(String... names) {
        for (String name : names) {
            this.promises.put(name, new Promise<Object>());
        }
    }

    protected final Promise<Object> getOrCreate(String name) {
        return this.promises.get(name);
    }
}
