/*
 * Service side of ILiveService: onBind hands out a Stub whose execteTask forwards to
 * execteParseTask. The bundle's "command" string selects the action. "parse_tv" converts the
 * bundle to JSON, runs ParserManager.parseTv and converts the JSON result back to a Bundle, while
 * "release" ends the process. Any other input, or any exception, returns null to the caller.
 */
package com.alvilin.livetv.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.alvilin.plugincenter.parsers.ParserManager;

import java.util.Iterator;

import org.json.JSONObject;

public class IService extends Service {

	protected ILiveService.Stub mBinder = new ILiveService.Stub() {

		@Override
		public Bundle execteTask(Bundle command) throws RemoteException {
			return execteParseTask(command);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	protected Bundle execteParseTask(Bundle command) {
		if (null != command) {
			try {
				Object objCmd = command.get("command");
				// A missing or non-string command falls through to null.
				if (objCmd instanceof String) {
					String cmd = (String) objCmd;
					// Matching ignores case, so "PARSE_TV" also works.
					if ("parse_tv".equalsIgnoreCase(cmd)) {
						JSONObject params = bundle2JSONObject(command);
						if (null != params) {
							// The whole bundle, including the "command" key itself, is passed as
							// the parser parameters.
							return json2Bundle(ParserManager.parseTv(this, params));
						}
					} else if ("release".equalsIgnoreCase(cmd)) {
						// The process ends here, so execteTask never returns a result for this
						// command.
						Process.killProcess(Process.myPid());
						System.exit(0);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	protected Bundle json2Bundle(JSONObject jObj) {
		if (null != jObj) {
			try {
				Iterator<String> iterator = jObj.keys();
				if (null != iterator) {
					Bundle ret = new Bundle();
					Object obj;
					String key;
					while(iterator.hasNext()) {
						obj = iterator.next();
						if (obj instanceof String) {
							key = (String) obj;
							obj = jObj.opt(key);
							// Only string values are copied: {"url":"a","id":5} becomes a bundle
							// holding only url, and numbers, booleans and nested objects are
							// dropped.
							if (obj instanceof String) {
								ret.putString(key, (String)obj);
							}
						}
					}
					return ret;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	protected JSONObject bundle2JSONObject(Bundle bundle) {
		if (null != bundle) {
			try {
				JSONObject jObj = new JSONObject();
				for (String key:bundle.keySet()) {
					try {
						if (key instanceof String) {
							// Each key is put separately, so a value JSONObject rejects (such as a
							// NaN double) is skipped without losing the others; a null value
							// leaves the key absent.
							jObj.put(key, bundle.get(key));
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				return jObj;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
}
