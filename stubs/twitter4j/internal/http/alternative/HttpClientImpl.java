// Stand-in for Twitter's OAuth and account service (there is no network): twitter4j loads a class of this name as its HTTP client, and it answers oauth/request_token, oauth/access_token and account/verify_credentials.json in-process, for one stand-in account; Twitter's sign-in web page itself is not stood in.
package twitter4j.internal.http.alternative;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.TwitterException;
import twitter4j.internal.http.HttpClient;
import twitter4j.internal.http.HttpClientConfiguration;
import twitter4j.internal.http.HttpParameter;
import twitter4j.internal.http.HttpRequest;
import twitter4j.internal.http.HttpResponse;

public class HttpClientImpl implements HttpClient, Serializable {

	private static final long serialVersionUID = 1L;

	private static final long USER_ID = 1001L;
	private static final String SCREEN_NAME = "twitter_standin";
	private static final String NAME = "Twitter Stand-in";

	/** Issued tokens and their secrets, kept for the life of the process like the service's. */
	private static final Map<String, String> requestTokens = new HashMap<String, String>();
	private static final Map<String, String> accessTokens = new HashMap<String, String>();

	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	private static final String FORM = "application/x-www-form-urlencoded";
	private static final String JSON = "application/json";

	private final HttpClientConfiguration conf;
	private boolean closed = false;

	public HttpClientImpl(HttpClientConfiguration conf) {
		this.conf = conf;
	}

	@Override
	public HttpResponse request(HttpRequest req) throws TwitterException {
		if (closed) {
			throw new TwitterException("The HTTP client has been shut down.");
		}
		String path = req.getURL();
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}

		// Unlike the service, this issues a request token to any caller, because neither the
		// consumer key nor the OAuth signature is checked.
		if (path.endsWith("/oauth/request_token")) {
			String token = newSecret();
			String secret = newSecret();
			synchronized (requestTokens) {
				requestTokens.put(token, secret);
			}
			return answer(200, FORM, "oauth_token=" + token + "&oauth_token_secret=" + secret
					+ "&oauth_callback_confirmed=true");
		}

		if (path.endsWith("/oauth/access_token")) {
			// The request token comes back in the signed Authorization header, the verifier as a
			// parameter; a token is exchanged once only.
			String requestToken = tokenOf(req);
			boolean known;
			synchronized (requestTokens) {
				known = requestToken != null && requestTokens.remove(requestToken) != null;
			}
			String verifier = parameter(req, "oauth_verifier");
			// Any non-empty verifier is accepted, whereas the service requires the verifier it
			// gave out for that request token after sign-in; here the signature is not verified
			// either.
			if (!known || verifier == null || verifier.length() == 0) {
				throw refuse(401, "Invalid request token.");
			}
			String token = USER_ID + "-" + newSecret();
			String secret = newSecret();
			synchronized (accessTokens) {
				accessTokens.put(token, secret);
			}
			return answer(200, FORM, "oauth_token=" + token + "&oauth_token_secret=" + secret
					+ "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
		}

		if (path.endsWith("/account/verify_credentials.json")) {
			String accessToken = tokenOf(req);
			boolean known;
			synchronized (accessTokens) {
				known = accessToken != null && accessTokens.containsKey(accessToken);
			}
			if (!known) {
				throw refuse(401, "Invalid or expired token.");
			}
			// The account's created_at is always fixed at the epoch, and the body carries far
			// fewer user fields than the service returns.
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return answer(200, JSON, "{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":\"" + NAME
					+ "\",\"screen_name\":\"" + SCREEN_NAME + "\",\"created_at\":\""
					+ format.format(new Date(0)) + "\"}");
		}

		throw refuse(404, "Sorry, that page does not exist.");
	}

	@Override
	public void shutdown() {
		// Like a client whose connections are closed, it serves no more requests. Tokens already
		// issued stay valid for other clients, as they would at the service.
		closed = true;
	}

	private static String newSecret() {
		return new BigInteger(130, new SecureRandom()).toString(32);
	}

	private static String tokenOf(HttpRequest req) {
		if (req.getAuthorization() == null) {
			return null;
		}
		String header = req.getAuthorization().getAuthorizationHeader(req);
		if (header == null) {
			return null;
		}
		Matcher m = OAUTH_TOKEN.matcher(header);
		if (!m.find()) {
			return null;
		}
		try {
			return URLDecoder.decode(m.group(1), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String parameter(HttpRequest req, String name) {
		if (req.getParameters() != null) {
			for (HttpParameter p : req.getParameters()) {
				if (name.equals(p.getName())) {
					return p.getValue();
				}
			}
		}
		return null;
	}

	private HttpResponse answer(int status, String contentType, String body) {
		return new StandInResponse(conf, status, contentType, body);
	}

	private TwitterException refuse(int status, String message) {
		return new TwitterException(message, answer(status, JSON, "{\"errors\":[{\"message\":\"" + message + "\"}]}"));
	}

	private static class StandInResponse extends HttpResponse {

		private final String contentType;

		StandInResponse(HttpClientConfiguration conf, int status, String contentType, String body) {
			super(conf);
			this.contentType = contentType;
			statusCode = status;
			responseAsString = body;
			is = new ByteArrayInputStream(body.getBytes(Charset.forName("UTF-8")));
		}

		@Override
		public String getResponseHeader(String name) {
			return "Content-Type".equalsIgnoreCase(name) ? contentType : null;
		}

		@Override
		public Map<String, List<String>> getResponseHeaderFields() {
			return Collections.singletonMap("Content-Type", Collections.singletonList(contentType));
		}

		@Override
		public void disconnect() throws IOException {
			is.close();
		}
	}
}
