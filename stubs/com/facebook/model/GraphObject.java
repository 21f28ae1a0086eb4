// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphObject): a Graph answer wrapping its JSON.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();
}
