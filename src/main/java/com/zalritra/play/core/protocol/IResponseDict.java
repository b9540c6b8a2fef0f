/*
 * Single-method callback that delivers a JSON object together with an Error value.
 */
package com.zalritra.play.core.protocol;

import org.json.JSONObject;

public interface IResponseDict {
	
	void didGetResponseJson(JSONObject json, Error error);

}
