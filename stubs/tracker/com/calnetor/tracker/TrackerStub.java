/*
 * Stand-in for the Calnetor tracker server, which cannot be had. A small HTTP server on a free
 * loopback port, reached as the HTTP proxy (http.proxyHost, http.proxyPort), so that the SDK's
 * fixed URLs stay as written. It stands in for a licence server too, so /check/<key> always
 * refuses ("D"). /mobile.tracker?d=... is decoded as SA2Enc built it (the 16 key characters after
 * the first 17, Base64, SEED, gunzip); each decoded payload is kept and answered 200, what cannot
 * be decoded gets 400.
 */
package com.calnetor.tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class TrackerStub {

	/** The decoded JSON payloads, in the order they came. */
	public final List<String> payloads = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public TrackerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
		useAsProxy(server.getAddress());
	}

	/** Points the JVM's HTTP proxy at the given address, so that every http:// URL reaches it. */
	public static void useAsProxy(InetSocketAddress address) {
		System.setProperty("http.proxyHost", address.getAddress().getHostAddress());
		System.setProperty("http.proxyPort", Integer.toString(address.getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		int status = 404;
		String body = "";
		if (path.startsWith("/check/")) {
			status = 200;
			body = "D";
		} else if (path.equals("/mobile.tracker") && query != null && query.startsWith("d=")) {
			try {
				payloads.add(decode(URLDecoder.decode(query.substring(2), "UTF-8")));
				status = 200;
			} catch (Exception e) {
				status = 400;
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	private static String decode(String d) throws IOException {
		byte[] key = d.substring(17, 33).getBytes(StandardCharsets.UTF_8);
		byte[] data = Base64.getDecoder().decode(d.substring(0, 17) + d.substring(33));
		SEEDEngine seed = new SEEDEngine();
		seed.init(false, new KeyParameter(key));
		byte[] plain = new byte[data.length];
		for (int i = 0; i + 16 <= data.length; i += 16) {
			seed.processBlock(data, i, plain, i);
		}
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(plain))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
