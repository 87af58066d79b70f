// Stand-in for AndBase's AbRequestParams (no reachable registry serves AndBase): file parts only.
package com.ab.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class AbRequestParams {
	Map<String, File> fileParams = new LinkedHashMap<String, File>();

	public void put(String key, File file) {
		fileParams.put(key, file);
	}
}
