/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which the Android 15 classes
 * no longer have and no registry serves. It hands every call on to Apache httpclient 4.5.
 */
package android.net.http;

import android.content.Context;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private AndroidHttpClient(PoolingClientConnectionManager manager, HttpParams params) {
		super(manager, params);
	}

	/**
	 * A client with http and https registered, the given user agent and 60 s timeouts.
	 */
	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpProtocolParams.setUserAgent(params, userAgent);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
		return new AndroidHttpClient(new PoolingClientConnectionManager(registry), params);
	}

	/**
	 * Releases the connections.
	 */
	public void close() {
		getConnectionManager().shutdown();
	}
}
