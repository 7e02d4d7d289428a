/* Stand-in for the Weibo SDK (sign-in service, outside code not served by Maven Central): an authorization error. */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
