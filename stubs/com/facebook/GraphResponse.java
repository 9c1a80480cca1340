// Stand-in for the Facebook SDK's GraphResponse: the raw answer of a Graph request, its JSON
// object, or its error.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphResponse {

	private final String rawResponse;
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(String rawResponse, JSONObject jsonObject, FacebookRequestError error) {
		this.rawResponse = rawResponse;
		this.jsonObject = jsonObject;
		this.error = error;
	}

	/** Reads an answer body: an "error" object becomes the error, anything else the JSON object. */
	static GraphResponse fromBody(String body) {
		try {
			JSONObject json = new JSONObject(body);
			JSONObject err = json.optJSONObject("error");
			if (err != null) {
				return new GraphResponse(body, null, new FacebookRequestError(err.optInt("code", -1),
						err.optString("type", null), err.optString("message", null)));
			}
			return new GraphResponse(body, json, null);
		} catch (JSONException e) {
			return new GraphResponse(body, null, new FacebookRequestError(-1, "JSONException", e.getMessage()));
		}
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: error: " + error + ", raw: " + rawResponse + "}";
	}
}
