/*
 * Turns JSONObject into a blocking hand-off. Each put resolves a per-key promise in the store, and
 * nothing is stored in the JSONObject itself. get and opt wait on that promise, so a reader may
 * call before the writer and is released once the value arrives. The store decides which keys can
 * ever be read.
 */
package com.alvilin.plugincenter.parsers.asyncjson;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncJsonBase extends JSONObject {
	protected PromiseMap store = new PromiseMap();

	public JSONObject put(String name, Object value) throws JSONException {
		this.store.resolve(name, value);
		return this;
	}

	public JSONObject put(String name, boolean value) throws JSONException {
		this.store.resolve(name, Boolean.valueOf(value));
		return this;
	}

	public JSONObject put(String name, int value) throws JSONException {
		this.store.resolve(name, Integer.valueOf(value));
		return this;
	}

	public JSONObject put(String name, long value) throws JSONException {
		this.store.resolve(name, Long.valueOf(value));
		return this;
	}

	public JSONObject put(String name, double value) throws JSONException {
		this.store.resolve(name, Double.valueOf(value));
		return this;
	}

	public boolean has(String name) {
		// contains runs first, so has never creates a promise for an unknown key in the base map.
		return (this.store.contains(name)) && (this.store.isResolved(name));
	}

	public Object get(String name) throws JSONException {
		try {
			// Blocks with no limit until some thread puts this key.
			return this.store.awaitValue(name);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public Object opt(String name) {
		try {
			Log.i("AsyncJson", "opt key >>>>> " + name);
			// Waits only as long as the promise's timeout and yields null if no value arrives.
			return this.store.awaitValueTimeout(name);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
