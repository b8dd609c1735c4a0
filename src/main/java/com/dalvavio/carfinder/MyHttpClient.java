/*
 * Builds an HTTP client whose connection manager knows one scheme only: https on port 443. Its
 * sockets come from an SSLSocketFactory whose trust store is the PKCS12 keystore in the raw
 * resource mykeystore. DefaultHttpClient creates the connection manager on first use, after the
 * constructor has set context. The resource stream is closed even if loading fails, and any
 * failure to open or load the keystore surfaces as a RuntimeException.
 */
package com.dalvavio.carfinder;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * An HttpClient whose https trusts the log server's certificate in res/raw/mykeystore.
 */
public class MyHttpClient extends DefaultHttpClient {

	private final Context context;

	public MyHttpClient(Context context) {
		this.context = context;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("https", newSslSocketFactory(), 443));
		return new SingleClientConnManager(getParams(), registry);
	}

	private SSLSocketFactory newSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			InputStream in = context.getResources().openRawResource(R.raw.mykeystore);
			try {
				trusted.load(in, "carfinder".toCharArray());
			} finally {
				in.close();
			}
			return new SSLSocketFactory(trusted);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
