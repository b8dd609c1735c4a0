// Stand-in for the app's log server, which can't be had here: a small working replacement that
// listens on 127.0.0.1, https on 443 (certificate in server.p12, trusted by res/raw/mykeystore).
// POST /log with the body "data=" and a JSON object is recorded and answered
// 200; any other body gets 400. Accepted records are appended to target/logserver.log.
// stubs/hosts points the app's log host names at this machine.
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class LogServer implements HttpHandler {
	private final List<String> records = new ArrayList<String>();
	private HttpsServer https;

	public static void main(String[] args) throws Exception {
		new LogServer().start();
		System.out.println("Log server on 127.0.0.1:443, recording to target/logserver.log");
	}

	public void start() throws Exception {
		char[] password = "carfinder".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/logserver/server.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/log", this);
		https.start();
	}

	public void stop() {
		https.stop(0);
	}

	/** The records accepted since this server started, oldest first. */
	public synchronized List<String> records() {
		return new ArrayList<String>(records);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = HttpURLConnection.HTTP_BAD_REQUEST;
		if ("POST".equals(exchange.getRequestMethod()) && body.startsWith("data=")) {
			try {
				String record = new JSONObject(body.substring(5)).toString();
				synchronized (this) {
					records.add(record);
					try (FileWriter log = new FileWriter("target/logserver.log", true)) {
						log.write(record + "\n");
					}
				}
				status = HttpURLConnection.HTTP_OK;
			} catch (JSONException e) {
				status = HttpURLConnection.HTTP_BAD_REQUEST;
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
