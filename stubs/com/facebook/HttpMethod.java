// Stand-in for the Facebook Android SDK 3.x (com.facebook.HttpMethod): the Graph request methods the app uses.
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
