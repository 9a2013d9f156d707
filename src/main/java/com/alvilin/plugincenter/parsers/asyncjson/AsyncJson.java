/*
 * Fixes this async JSON object's readable keys to the given names.
 */
package com.alvilin.plugincenter.parsers.asyncjson;

public final class AsyncJson extends AsyncJsonBase {
    public AsyncJson(String... keys) {
        store = new PresetPromiseMap(keys);
    }
}
