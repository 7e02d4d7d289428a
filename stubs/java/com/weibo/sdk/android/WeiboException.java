/* Stand-in for the Weibo SDK (sign-in service, outside code not served by Maven Central): an error from the service. */
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
