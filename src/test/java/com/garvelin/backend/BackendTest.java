package com.garvelin.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * The backend's core rules over plain HTTP (and the socket.io socket over a raw WebSocket), on a
 * free loopback port.
 */
public class BackendTest {

	private Backend backend;

	@Before
	public void setUp() throws IOException {
		backend = Backend.start(0);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void signUpThenLoginGivesATokenTheNextRequestCarries() throws IOException {
		String first = token(call("PUT", "/users", "user_name", "anna", "email", "anna@mail.example", "password", "secret1"));
		JsonObject login = call("POST", "/login", "email", "anna@mail.example", "password", "secret1");
		String second = token(login);
		assertNotEquals(first, second);

		JsonObject settings = call("GET", "/users/me/settings", "session_token", second);
		assertEquals(login.getAsJsonObject("profile").get("id"), settings.getAsJsonObject("profile").get("id"));
		assertEquals(512, call("POST", "/login", "user_name", "anna", "password", "wrong").get("code").getAsInt());
	}

	@Test
	public void unknownOrExpiredTokenAnswers503() throws IOException {
		JsonObject error = call("GET", "/feed", "session_token", "no-such-token");
		assertEquals(400, error.get("status").getAsInt());
		assertEquals(503, error.get("code").getAsInt());

		String token = token(call("PUT", "/users", "user_name", "ben", "email", "ben@mail.example", "password", "secret1"));
		backend.expireSessions();
		assertEquals(503, call("GET", "/feed", "session_token", token).get("code").getAsInt());
	}

	@Test
	public void messageReachesTheOtherParticipantsSyncAndSocket() throws IOException {
		JsonObject a = call("PUT", "/users", "user_name", "cara", "email", "cara@mail.example", "password", "secret1");
		JsonObject b = call("PUT", "/users", "user_name", "dan", "email", "dan@mail.example", "password", "secret1");
		String bId = b.getAsJsonObject("profile").get("id").getAsString();
		try (Socket socket = openSocket(token(b))) {
			JsonObject conv = call("PUT", "/conversations", "session_token", token(a), "users", "[{\"id\":\"" + bId + "\"}]");
			assertEquals("conversation", envelope(readFrame(socket.getInputStream())).get("type").getAsString());

			call("PUT", "/messages", "session_token", token(a), "id", "m-1", "conversation_id", conv.get("id").getAsString(),
					"text", "hello dan", "read_status", "0");
			JsonObject pushed = envelope(readFrame(socket.getInputStream()));
			assertEquals("message", pushed.get("type").getAsString());
			assertEquals("m-1", JsonParser.parseString(pushed.get("data").getAsString()).getAsJsonObject().get("id").getAsString());
		}

		JsonObject page = call("GET", "/sync/messages", "session_token", token(b), "sync_ts", "2000-01-01 00:00:00", "limit", "200");
		JsonArray items = page.getAsJsonArray("items");
		assertEquals(1, items.size());
		assertEquals("hello dan", items.get(0).getAsJsonObject().get("text").getAsString());
		assertNotEquals(page.get("start_ts"), page.get("end_ts"));
		JsonObject next = call("GET", "/sync/messages", "session_token", token(b), "sync_ts", page.get("end_ts").getAsString(), "limit", "200");
		assertEquals(0, next.getAsJsonArray("items").size());
		assertNull(next.get("start_ts"));
	}

	@Test
	public void purchasesStayUnpaid() throws IOException {
		backend.seed();
		String token = token(call("POST", "/login", "user_name", "sara", "password", Seed.PASSWORD));
		assertEquals(556, call("POST", "/purchases/android6months01", "session_token", token, "receipt", "r", "signature", "s").get("code").getAsInt());
		assertEquals(556, call("POST", "/sticker_packs/Critters/purchase", "session_token", token, "receipt", "r", "signature", "s").get("code").getAsInt());
		for (com.google.gson.JsonElement pack : call("GET", "/sticker_packs", "session_token", token).getAsJsonArray("packs")) {
			assertEquals(0, pack.getAsJsonObject().get("purchased").getAsInt());
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String token(JsonObject login) {
		return login.getAsJsonObject("settings").get("session_token").getAsString();
	}

	/** GET and DELETE send the params in the query, POST and PUT as a form; a non-200 body gets its status added. */
	private JsonObject call(String method, String path, String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			if (form.length() > 0) form.append('&');
			form.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		boolean inQuery = method.equals("GET") || method.equals("DELETE");
		URL url = new URL(backend.apiBase() + path + (inQuery && form.length() > 0 ? "?" + form : ""));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod(method);
		if (!inQuery) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream();
		JsonObject body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		if (status != 200) body.addProperty("status", status);
		return body;
	}

	/** The socket.io 0.9 handshake and WebSocket upgrade; returns once the server's "1::" has arrived. */
	private Socket openSocket(String token) throws IOException {
		URL handshake = new URL(backend.socketUrl() + "/socket.io/1/?session_token=" + token);
		HttpURLConnection c = (HttpURLConnection) handshake.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().close();
		String sid = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split(":")[0];

		Socket socket = new Socket("127.0.0.1", backend.socketPort());
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(("GET /socket.io/1/websocket/" + sid + "?session_token=" + token + " HTTP/1.1\r\n"
				+ "Host: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		InputStream in = socket.getInputStream();
		String status = line(in);
		for (String h = line(in); !h.isEmpty(); h = line(in)) headers.put(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
		assertTrue(status, status.contains(" 101 "));
		assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", headers.get("Sec-WebSocket-Accept"));
		assertEquals("1::", readFrame(in));
		return socket;
	}

	private static JsonObject envelope(String frame) {
		assertTrue(frame, frame.startsWith("5:::"));
		JsonObject event = JsonParser.parseString(frame.substring(4)).getAsJsonObject();
		assertEquals("data", event.get("name").getAsString());
		return JsonParser.parseString(event.getAsJsonArray("args").get(0).getAsString()).getAsJsonObject();
	}

	private static String readFrame(InputStream in) throws IOException {
		in.read();
		int len = in.read() & 0x7f;
		if (len == 126) len = (in.read() << 8) | in.read();
		return new String(in.readNBytes(len), StandardCharsets.UTF_8);
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
			if (b != '\r') out.write(b);
		}
		return out.toString(StandardCharsets.ISO_8859_1);
	}
}
