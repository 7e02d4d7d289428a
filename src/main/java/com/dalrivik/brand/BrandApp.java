/*
 * Sets up one shared HTTP client, switches the push service on and off, and runs blocking GET and
 * POST requests whose outcome goes to an HttpHandler callback. onCreate builds a pooled client
 * through setHttpClient, which restores the saved username and p_token as Basic credentials for
 * API_HOSTS, then schedules PushService to start two minutes later. setBrandAuth and
 * clearBrandAuth add and remove two request interceptors and the credentials on the httpClient
 * field, and every later request uses whatever state they left. startAlarm and canceAlarm store
 * the push preference under pushKey before starting or stopping the service.
 */
package com.dalrivik.brand;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalrivik.brand.service.PushService;
import com.dalrivik.brand.utils.AzkHelper;
import com.dalrivik.brand.utils.DeviceUuidFactory;
import com.fedorvlasov.lazylist.MemoryCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 应用程序类，封装网络请求
 * 
 */
public class BrandApp extends Application {
	public static final String TAG = "brand";
	/**
	 * The hosts of the app's API: the only ones that are sent the user's name and token.
	 */
	private static final String[] API_HOSTS = { "api.brandpush.example",
			"api.brand-push.example", "api.discountbrand.example",
			"api.service.example" };
	public MemoryCache memoryCache = new MemoryCache();
	private DefaultHttpClient httpClient;
	/**
	 * Becomes true on the first setBrandAuth call; after that, each call clears the old
	 * credentials and interceptors before adding new ones.
	 */
	private boolean basicInited;
	private String pushKey;

	/**
	 * 程序创建时初始化网络客户端，并延时开启推送
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		setHttpClient(createHttpClient());
		pushKey = this.getString(R.string.push_key);
		startCheckUpdateService();
	}

	/**
	 * 开启推送
	 */
	private void startPushService() {
		Intent pushserviceIntent = new Intent(this, PushService.class);
		startService(pushserviceIntent);
	}

	/**
	 * 停止推送
	 */
	private void stopPushService() {
		Intent pushserviceIntent = new Intent(this, PushService.class);
		stopService(pushserviceIntent);
	}

	/**
	 * 两分钟后开启推送服务
	 */
	private void startCheckUpdateService() {
		AzkHelper.showLog("brandpush", "startCheckUpdateService");
		// The Handler binds to the looper of the thread running onCreate, which is the main
		// thread, so the delayed start runs there.
		Handler handler = new Handler();
		// The delay is 1000 * 60 * 2 = 120000 ms, i.e. two minutes; the service is started without
		// reading the stored push preference.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startPushService();
			}
		}, 1000 * 60 * 2);
	}

	/**
	 * 打开推送设置并开启推送
	 */
	public void startAlarm() {
		// The preference defaults to true when never stored, so the write happens only after it
		// was turned off; the service starts either way.
		boolean pushPref = AzkHelper.getBooleanPref(this, pushKey, true);
		if (!pushPref) {
			AzkHelper.setBooleanPref(this, pushKey, true);
		}
		startPushService();
	}

	/**
	 * 关闭推送设置，同时关闭推送服务
	 */
	public void canceAlarm() {
		// Mirrors startAlarm: writes false only when the stored or default value is true, then
		// always stops the service.
		boolean pushPref = AzkHelper.getBooleanPref(this, pushKey, true);
		AzkHelper.showLog("brand", "pushPref: " + pushPref);
		if (pushPref) {
			AzkHelper.setBooleanPref(this, pushKey, false);
		}
		stopPushService();
	}

	private DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();

		// Up to 28 pooled connections per route; with ThreadSafeClientConnManager, several
		// background tasks can share this one client at once.
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(28));
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		// 30000 ms, i.e. 30 seconds, both to connect and to wait between reads.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}

	/**
	 * 默认的Client对象
	 * 
	 * @return 默认的Client对象
	 */
	public DefaultHttpClient getHttpClient() {
		// Rebuilds the client lazily when the field is null; doGet and doPost reach this only in
		// that case.
		if (httpClient == null) {
			setHttpClient(createHttpClient());
		}

		return httpClient;
	}

	/**
	 * 设置Client，已保存用户信息时同时设置认证
	 * 
	 * @param client
	 */
	public void setHttpClient(DefaultHttpClient client) {
		this.httpClient = client;
		// Both values default to an empty string; credentials are applied only when both are
		// non-empty, otherwise the client sends no auth.
		String userName = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("username", "");
		String pToken = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("p_token", "");
		AzkHelper.showLog(BrandApp.TAG, "username: " + userName);
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pToken)) {
			setBrandAuth(userName, pToken);
		}
	}

	/**
	 * 设置认证信息
	 * 
	 * @param username
	 * @param password
	 */
	public void setBrandAuth(String username, String password) {
		if (httpClient != null) {
			AzkHelper.showLog(BrandApp.TAG, "username: " + username);
			// Without clearing first, each repeat call would add two more interceptors to the
			// chain.
			if (basicInited) {
				clearBrandAuth();
			} else {
				basicInited = true;
			}
			// Inserted at index 0 so it runs first and picks the Basic scheme before the request
			// goes out.
			httpClient.addRequestInterceptor(new PreemptiveAuthInterceptor(), 0);
			// The same username and password are stored for each host with ANY_PORT; the
			// preemptive interceptor looks them up by target host, so other hosts get no Basic
			// credentials.
			for (String host : API_HOSTS) {
				httpClient.getCredentialsProvider().setCredentials(
						new AuthScope(host, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(username, password));
			}
			// Appended at the end; while installed, it tags every request regardless of host.
			httpClient.addRequestInterceptor(new AuthTokenHttpRequestInterceptor());
		}
	}

	/**
	 * 清除认证信息
	 */
	public void clearBrandAuth() {
		if (httpClient != null) {
			// Clears every stored credential, not only the API_HOSTS entries.
			httpClient.getCredentialsProvider().clear();
			httpClient
					.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
			httpClient
					.removeRequestInterceptorByClass(AuthTokenHttpRequestInterceptor.class);
		}
	}

	public void doGet(String url, HttpHandler httpHandler) {
		// Runs on the calling thread and blocks until the whole body is read, so keep it off the
		// main thread.
		if (httpClient == null) {
			httpClient = getHttpClient();
		}

		AzkHelper.showLog(BrandApp.TAG, "get:" + url);
		HttpGet httpget = new HttpGet(url);

		try {
			HttpResponse response = httpClient.execute(httpget);
			final StatusLine statusLine = response.getStatusLine();
			final int statusCode = statusLine.getStatusCode();

			// Reading the body consumes the entity, so its connection can go back to the pool.
			String resultContent = EntityUtils.toString(response.getEntity());
			if (!TextUtils.isEmpty(resultContent)) {
				AzkHelper.showLog(BrandApp.TAG, resultContent);
			}

			// Codes above 300 go to fail(int); 300 itself and lower codes, e.g. 204, go to success
			// with the body text.
			if (statusCode > 300) {
				httpHandler.fail(statusCode);
			} else {
				httpHandler.success(resultContent);
			}
		} catch (Exception e) {
			// Any exception in the try, including one thrown by httpHandler.success, is reported
			// as fail(String), whose message may be null.
			AzkHelper.showErrorLog(BrandApp.TAG, e);
			httpHandler.fail(e.getMessage());
		}
	}

	public void doPost(String url, HashMap<String, String> params,
			HttpHandler httpHandler) {
		if (httpClient == null) {
			httpClient = getHttpClient();
		}

		AzkHelper.showLog(BrandApp.TAG, "post:" + url);
		HttpPost httppost = new HttpPost(url);

		try {
			// Each map entry becomes one form field; a null map throws inside the try and is
			// reported through fail.
			List<NameValuePair> post_params = new ArrayList<NameValuePair>();
			Iterator<Map.Entry<String, String>> iter = params.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				post_params.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
			httppost.setEntity(new UrlEncodedFormEntity(post_params, "UTF-8"));

			HttpResponse response = httpClient.execute(httppost);
			final StatusLine statusLine = response.getStatusLine();
			final int statusCode = statusLine.getStatusCode();

			String resultContent = EntityUtils.toString(response.getEntity());
			if (!TextUtils.isEmpty(resultContent)) {
				AzkHelper.showLog(BrandApp.TAG, resultContent);
			}

			// Same status rule as doGet: only codes above 300 count as failure.
			if (statusCode > 300) {
				httpHandler.fail(statusCode);
			} else {
				httpHandler.success(resultContent);
			}
		} catch (Exception e) {
			AzkHelper.showErrorLog(BrandApp.TAG, e);
			httpHandler.fail(e.getMessage());
		}
	}

	public UUID getUUID() {
		return new DeviceUuidFactory(this).getDeviceUuid();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Shutting down the connection manager closes the pooled connections, so the client cannot
		// be used afterwards.
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * The int form of fail carries an HTTP status above 300; the String form carries an exception
	 * message.
	 */
	public interface HttpHandler {
		void success(String result);

		void fail(int statusCode);

		void fail(String message);
	}

	/**
	 * A {@link HttpRequestInterceptor} that preemptively sets basic
	 * authentication when matching credentials are available.
	 */
	private static class PreemptiveAuthInterceptor implements
			HttpRequestInterceptor {
		@Override
		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException {
			// All three values come from the execution context that DefaultHttpClient fills in
			// before the interceptors run.
			AuthState authState = (AuthState) context
					.getAttribute(ClientContext.TARGET_AUTH_STATE);
			CredentialsProvider credsProvider = (CredentialsProvider) context
					.getAttribute(ClientContext.CREDS_PROVIDER);
			HttpHost targetHost = (HttpHost) context
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			// If no auth scheme has been initialized yet
			if (authState.getAuthScheme() == null) {
				// The lookup uses the request's host name and port; because credentials were
				// stored with ANY_PORT, any port on an API host matches.
				AuthScope authScope = new AuthScope(targetHost.getHostName(),
						targetHost.getPort());
				// Obtain credentials matching the target host
				Credentials creds = credsProvider.getCredentials(authScope);
				// If found, generate BasicScheme preemptively
				if (creds != null) {
					// Setting the scheme up front sends the Authorization header on the first
					// request instead of waiting for a 401 challenge.
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(creds);
				}
			}
		}
	}

	private static class AuthTokenHttpRequestInterceptor implements
			HttpRequestInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException {
			// While installed, the fixed header goes on every request, with or without Basic
			// credentials attached.
			request.addHeader("AZK-AUTH-WAY", "TOKEN_AUTH");
		}
	}
}
