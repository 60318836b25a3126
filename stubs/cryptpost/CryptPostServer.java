/*
 * Stand-in for the app server's CryptPost endpoint, which can't be had here (see README).
 * It listens on 127.0.0.1 only. POST /CryptPost takes the form fields version, nonce and data
 * (nonce and data: base64 of AES/ECB/PKCS5Padding with the server's key); data is JSON
 * {url, params}. It posts params to url and answers base64 of the encrypted reply.
 */
package cryptpost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tools.share.common.BASE64Decoder;
import tools.share.common.BASE64Encoder;
import tools.share.security.AESEncrypt;

/**
 * Serves POST /CryptPost on loopback only: handle splits the urlencoded form, AES-decrypts data
 * with the base64-decoded key into JSON, form-posts its params string to its url through post, and
 * answers with the reply encrypted and base64-encoded. Any exception on the way, including a
 * missing field, becomes a 400 whose body is the exception's message.
 */
public class CryptPostServer {
	private final HttpServer server;
	private final byte[] key;

	/** Starts listening on 127.0.0.1:port (0 picks a free port); aeskey is base64. */
	public CryptPostServer(int port, String aeskey) throws IOException {
		key = BASE64Decoder.decodeS(aeskey);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/CryptPost", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String answer;
		try {
			Map<String, String> form = new HashMap<>();
			for (String pair : read(exchange.getRequestBody()).trim().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			if (!form.containsKey("version") || !form.containsKey("nonce") || !form.containsKey("data"))
				throw new IllegalArgumentException("version, nonce and data are needed");
			AESEncrypt.decryptData(BASE64Decoder.decodeS(form.get("nonce")), key);
			JSONObject job = new JSONObject(new String(
					AESEncrypt.decryptData(BASE64Decoder.decodeS(form.get("data")), key), StandardCharsets.UTF_8));
			String reply = post(job.getString("url"), job.getString("params"));
			answer = BASE64Encoder.encodeS(AESEncrypt.encryptData(reply.getBytes(StandardCharsets.UTF_8), key));
		} catch (Exception e) {
			code = 400;
			answer = String.valueOf(e.getMessage());
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static String post(String url, String params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = connection.getOutputStream()) {
			os.write(params.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream is = connection.getInputStream()) {
			return read(is);
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		is.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		CryptPostServer server = new CryptPostServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("CryptPost listening on http://127.0.0.1:" + server.getPort());
	}
}
