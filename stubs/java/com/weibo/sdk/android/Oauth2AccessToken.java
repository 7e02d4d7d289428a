/* Stand-in for the Weibo SDK (sign-in service, outside code not served by Maven Central): an access token and
 * its expiry time. */
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String mToken = "";
	private long mExpiresTime = 0;

	public Oauth2AccessToken() {
	}

	/** expiresIn is in seconds from now; an absent or unparsable value gives expiry 0. */
	public Oauth2AccessToken(String token, String expiresIn) {
		setToken(token);
		try {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			mExpiresTime = 0;
		}
	}

	/** True when the token is not empty and not expired. */
	public boolean isSessionValid() {
		return mToken != null && mToken.length() > 0 && System.currentTimeMillis() < mExpiresTime;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public void setExpiresTime(long expiresTime) {
		mExpiresTime = expiresTime;
	}
}
