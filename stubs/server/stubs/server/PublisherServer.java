/*
 * Stand-in for the publisher's server (see the class comment below).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stands in for the publisher's server: the REST back end (shelf list, issue status,
 * receipt verify and use, CDN parameters) and the CDN that serves covers, issue manifests and
 * assets. Everything is computed at each request from a data folder laid out as
 * {@code ROOT/<publisher>/<shelf>/<issueId>/} with {@code issue.json}, a {@code cover.png} (or
 * {@code .jpg}), {@code manifest.xml} and every file the manifest names; files under
 * {@code media/} (gallery images, videos) and the cover are public, the rest is served only under
 * the CDN url with a parameter this server issued. In served {@code .xml} files the text
 * {@code {base}} is replaced by {@link #baseUrl()}, so absolute URLs follow the port.
 * A priced issue never passes the receipt check: this stand-in cannot verify a store's signature.
 * JDK only ({@code com.sun.net.httpserver}), loopback only.
 */
public class PublisherServer {

	private static final String REST = "/backend/rest/";
	private static final String CDN = "cdn";
	private static final String FILES = "files";
	private static final String MEDIA = "media";
	private static final String ISSUE_FILE = "issue.json";
	private static final String[] COVER_FILES = { "cover.png", "cover.jpg" };
	private static final String CDN_PARAMETER = "sig";
	private static final String TOKEN_SEPARATOR = "~";
	private static final String AUTH_PREFIX = "PPQ-AUTH=";
	private static final String BASE_PLACEHOLDER = "{base}";
	private static final String JSON_TYPE = "application/json; charset=utf-8";
	private static final String[] ISSUE_KEYS = { "title", "number", "description", "price", "coverUrl", "publishingDate", "terms", "productId" };
	private static final int STATUS_PUBLISHED = 60;
	private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9._~-]+");
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	private final File root;
	private final int port;
	private final String token;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Issued CDN parameter values: value to issue key and issue time. */
	private final Map<String, Grant> grants = new ConcurrentHashMap<String, Grant>();
	private final SecureRandom random = new SecureRandom();
	private volatile long parameterLifetime = Long.MAX_VALUE;
	private volatile HttpServer server;
	private ExecutorService executor;

	private static class Grant {
		final String issueKey;
		final long issuedAt;

		Grant(String issueKey, long issuedAt) {
			this.issueKey = issueKey;
			this.issuedAt = issuedAt;
		}
	}

	/**
	 * @param root data folder, {@code ROOT/<publisher>/<shelf>/<issueId>/}.
	 * @param port port on 127.0.0.1 (0 picks a free one, see {@link #baseUrl()}).
	 * @param token value required in {@code Authorization: PPQ-AUTH=<token>} on every REST call.
	 */
	public PublisherServer(File root, int port, String token) {
		this.root = root;
		this.port = port;
		this.token = token;
	}

	/**
	 * Binds 127.0.0.1 and starts serving.
	 */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "publisher-server");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Stops serving at once.
	 */
	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/**
	 * @return {@code http://127.0.0.1:<port>}, the bound port once started.
	 */
	public String baseUrl() {
		HttpServer current = server;
		return "http://127.0.0.1:" + (current != null ? current.getAddress().getPort() : port);
	}

	/**
	 * @return a copy of every request received so far, in order, as {@code "METHOD /path?query"}.
	 */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/**
	 * @param millis how long an issued CDN parameter is accepted, counted from its issue; applies
	 *            to parameters already issued too. Default: for ever.
	 */
	public void setParameterLifetime(long millis) {
		parameterLifetime = millis;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
		try {
			if (path.equals("/")) {
				error(ex, 404, "No such resource.");
				return;
			}
			List<String> segments = Arrays.asList(path.substring(1).split("/", -1));
			for (String segment : segments) {
				if (!isName(segment)) {
					error(ex, 400, "Bad path segment.");
					return;
				}
			}
			if (path.startsWith(REST)) {
				handleRest(ex, segments.subList(2, segments.size()));
			} else if (segments.size() >= 5 && (segments.get(0).equals(CDN) || segments.get(0).equals(FILES))) {
				handleFile(ex, segments, query);
			} else {
				error(ex, 404, "No such resource.");
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			try {
				error(ex, 500, "Server error: " + e);
			} catch (IOException | RuntimeException ignored) {
				// Headers were already sent.
			}
		} finally {
			ex.close();
		}
	}

	private void handleRest(HttpExchange ex, List<String> r) throws IOException {
		if (token != null && !(AUTH_PREFIX + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			error(ex, 401, "Missing or wrong authorization token.");
			return;
		}
		if (r.size() >= 4 && r.size() <= 6 && r.get(0).equals("paperquid") && r.get(3).equals("issues")) {
			String publisher = r.get(1);
			String shelf = r.get(2);
			if (r.size() == 4) {
				if (allow(ex, "GET")) {
					listIssues(ex, publisher, shelf);
				}
			} else if (r.size() == 5) {
				if (allow(ex, "GET")) {
					Map<String, Object> issue = readIssue(publisher, shelf, r.get(4));
					if (issue == null) {
						error(ex, 404, "No such issue.");
					} else {
						json(ex, 200, issueJson(publisher, shelf, r.get(4), issue, true));
					}
				}
			} else if (r.get(5).equals("receipt")) {
				if (allow(ex, "PUT", "POST")) {
					receipt(ex, publisher, shelf, r.get(4));
				}
			} else {
				error(ex, 404, "No such resource.");
			}
		} else if (r.size() == 4 && r.get(0).equals(CDN) && r.get(1).equals("paperquid") && r.get(2).equals("issues")) {
			if (allow(ex, "GET")) {
				cdnParameters(ex, r.get(3));
			}
		} else {
			error(ex, 404, "No such resource.");
		}
	}

	private void listIssues(HttpExchange ex, String publisher, String shelf) throws IOException {
		File[] folders = new File(new File(root, publisher), shelf).listFiles(File::isDirectory);
		if (folders == null) {
			error(ex, 404, "No such shelf.");
			return;
		}
		Arrays.sort(folders);
		StringBuilder out = new StringBuilder("[");
		for (File folder : folders) {
			Map<String, Object> issue = readIssue(publisher, shelf, folder.getName());
			if (issue != null) {
				out.append(out.length() > 1 ? "," : "").append(issueJson(publisher, shelf, folder.getName(), issue, false));
			}
		}
		json(ex, 200, out.append("]").toString());
	}

	/**
	 * PUT verifies, POST uses the receipt. Only a free issue passes.
	 */
	private void receipt(HttpExchange ex, String publisher, String shelf, String id) throws IOException {
		Map<String, Object> issue = readIssue(publisher, shelf, id);
		if (issue == null) {
			error(ex, 404, "No such issue.");
			return;
		}
		Document receipt;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			receipt = factory.newDocumentBuilder().parse(new ByteArrayInputStream(readAll(ex.getRequestBody())));
		} catch (Exception e) {
			error(ex, 400, "Malformed receipt.");
			return;
		}
		String productId = issue.containsKey("productId") ? String.valueOf(issue.get("productId")) : "";
		if (!receipt.getDocumentElement().getNodeName().equals("receipt") || text(receipt, "deviceId").isEmpty()) {
			error(ex, 400, "Malformed receipt.");
		} else if (!text(receipt, "productId").equals(productId)) {
			error(ex, 400, "The receipt's product does not match the issue.");
		} else if (price(issue).signum() > 0) {
			error(ex, 403, "Purchase not verified.");
		} else if (ex.getRequestMethod().equals("PUT")) {
			json(ex, 200, "{\"verified\":true}");
		} else {
			json(ex, 200, "{\"downloadToken\":" + quote(publisher + TOKEN_SEPARATOR + shelf + TOKEN_SEPARATOR + id) + "}");
		}
	}

	private void cdnParameters(HttpExchange ex, String downloadToken) throws IOException {
		String[] parts = downloadToken.split(Pattern.quote(TOKEN_SEPARATOR), -1);
		boolean named = parts.length == 3 && isName(parts[0]) && isName(parts[1]) && isName(parts[2]);
		Map<String, Object> issue = named ? readIssue(parts[0], parts[1], parts[2]) : null;
		if (issue == null) {
			error(ex, 404, "Unknown download token.");
			return;
		}
		if (price(issue).signum() > 0) {
			error(ex, 403, "Download not granted.");
			return;
		}
		long now = System.currentTimeMillis();
		for (Iterator<Grant> it = grants.values().iterator(); it.hasNext();) {
			if (expired(it.next(), now)) {
				it.remove();
			}
		}
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder value = new StringBuilder();
		for (byte b : bytes) {
			value.append(String.format("%02x", b));
		}
		String key = parts[0] + "/" + parts[1] + "/" + parts[2];
		grants.put(value.toString(), new Grant(key, now));
		json(ex, 200, "{\"url\":" + quote(baseUrl() + "/" + CDN + "/" + key) + ",\"parameters\":[{\"name\":"
				+ quote(CDN_PARAMETER) + ",\"value\":" + quote(value.toString()) + "}]}");
	}

	private boolean expired(Grant grant, long now) {
		return now - grant.issuedAt >= parameterLifetime;
	}

	/**
	 * {@code /cdn/<p>/<s>/<id>/<path>} needs an issued parameter; {@code /files/<p>/<s>/<id>/<path>}
	 * serves only the cover and {@code media/}.
	 */
	private void handleFile(HttpExchange ex, List<String> segments, String query) throws IOException {
		if (!allow(ex, "GET", "HEAD")) {
			return;
		}
		String key = segments.get(1) + "/" + segments.get(2) + "/" + segments.get(3);
		List<String> rest = segments.subList(4, segments.size());
		File issueFolder = new File(root, key);
		if (segments.get(0).equals(CDN)) {
			String value = queryValue(query, CDN_PARAMETER);
			Grant grant = grants.get(value);
			if (grant != null && expired(grant, System.currentTimeMillis())) {
				// Once seen expired it stays expired, whatever the lifetime later becomes.
				grants.remove(value);
				grant = null;
			}
			if (grant == null || !grant.issueKey.equals(key)) {
				error(ex, 403, "Missing or expired CDN parameter.");
				return;
			}
		} else if (!rest.get(0).equals(MEDIA) && !(rest.size() == 1 && rest.get(0).equals(coverName(issueFolder)))) {
			error(ex, 404, "No such file.");
			return;
		}
		File file = new File(issueFolder, String.join("/", rest));
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			error(ex, 404, "No such file.");
			return;
		}
		sendFile(ex, file);
	}

	private void sendFile(HttpExchange ex, File file) throws IOException {
		byte[] body = Files.readAllBytes(file.toPath());
		String name = file.getName().toLowerCase(Locale.US);
		if (name.endsWith(".xml")) {
			body = new String(body, StandardCharsets.UTF_8).replace(BASE_PLACEHOLDER, baseUrl()).getBytes(StandardCharsets.UTF_8);
		}
		CRC32 crc = new CRC32();
		crc.update(body);
		String etag = "\"" + Long.toHexString(crc.getValue()) + "-" + Integer.toHexString(body.length) + "\"";
		long modified = file.lastModified() / 1000 * 1000;
		ex.getResponseHeaders().set("Content-Type", contentType(name));
		ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
		ex.getResponseHeaders().set("ETag", etag);
		if (notModified(ex, etag, modified)) {
			ex.sendResponseHeaders(304, -1);
			return;
		}
		if (ex.getRequestMethod().equals("HEAD")) {
			// The JDK server ignores the length given for HEAD: the header is set here.
			ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			ex.sendResponseHeaders(200, -1);
			return;
		}
		send(ex, 200, body);
	}

	/**
	 * If-None-Match rules when present (weak comparison), else If-Modified-Since.
	 */
	private static boolean notModified(HttpExchange ex, String etag, long modified) {
		String noneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
		if (noneMatch != null) {
			for (String candidate : noneMatch.split(",")) {
				candidate = candidate.trim();
				if (candidate.startsWith("W/")) {
					candidate = candidate.substring(2);
				}
				if (candidate.equals("*") || candidate.equals(etag)) {
					return true;
				}
			}
			return false;
		}
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				return modified <= ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
			} catch (RuntimeException e) {
				return false;
			}
		}
		return false;
	}

	private static String contentType(String name) {
		if (name.endsWith(".png")) {
			return "image/png";
		} else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (name.endsWith(".xml")) {
			return "text/xml; charset=utf-8";
		} else if (name.endsWith(".json")) {
			return JSON_TYPE;
		} else if (name.endsWith(".mp4")) {
			return "video/mp4";
		}
		return "application/octet-stream";
	}

	private static String coverName(File issueFolder) {
		for (String name : COVER_FILES) {
			if (new File(issueFolder, name).isFile()) {
				return name;
			}
		}
		return null;
	}

	/**
	 * @return the parsed issue.json of that folder, or null when unknown or unreadable.
	 */
	private Map<String, Object> readIssue(String publisher, String shelf, String id) {
		File file = new File(new File(new File(new File(root, publisher), shelf), id), ISSUE_FILE);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new JsonReader(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).readObject();
		} catch (IOException | RuntimeException e) {
			System.err.println("PublisherServer: skipping unreadable " + file + ": " + e);
			return null;
		}
	}

	private String issueJson(String publisher, String shelf, String id, Map<String, Object> issue, boolean withStatus) {
		StringBuilder out = new StringBuilder("{\"id\":").append(quote(id));
		String cover = coverName(new File(root, publisher + "/" + shelf + "/" + id));
		for (String key : ISSUE_KEYS) {
			Object value = issue.get(key);
			if (key.equals("coverUrl")) {
				// Always computed: an absolute URL back at this server, or left out without a cover.
				value = cover != null ? baseUrl() + "/" + FILES + "/" + publisher + "/" + shelf + "/" + id + "/" + cover : null;
			}
			if (value instanceof BigDecimal || value instanceof Boolean) {
				out.append(",").append(quote(key)).append(":").append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
			} else if (value != null) {
				out.append(",").append(quote(key)).append(":").append(quote(value.toString()));
			}
		}
		if (withStatus) {
			out.append(",\"status\":").append(STATUS_PUBLISHED);
		}
		return out.append("}").toString();
	}

	private static BigDecimal price(Map<String, Object> issue) {
		Object price = issue.get("price");
		try {
			return price == null ? BigDecimal.ZERO : new BigDecimal(price.toString().trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Path segments and token parts: no empty, dot-only or escaped names.
	 */
	private static boolean isName(String name) {
		return SAFE.matcher(name).matches() && !name.equals(".") && !name.equals("..");
	}

	private static String text(Document document, String element) {
		NodeList nodes = document.getElementsByTagName(element);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	private static String queryValue(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return "";
	}

	private boolean allow(HttpExchange ex, String... methods) throws IOException {
		if (Arrays.asList(methods).contains(ex.getRequestMethod())) {
			return true;
		}
		ex.getResponseHeaders().set("Allow", String.join(", ", methods));
		error(ex, 405, "Method not allowed.");
		return false;
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		String uri = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
		json(ex, code, "{\"code\":" + code + ",\"errorMessage\":" + quote(message) + ",\"requestMethod\":"
				+ quote(ex.getRequestMethod()) + ",\"requestUri\":" + quote(uri) + "}");
	}

	private static void json(HttpExchange ex, int code, String json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			send(ex, code, body);
		}
	}

	/**
	 * A length of 0 would mean chunked to the JDK server: an empty body is sent with -1.
	 */
	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Quotes a JSON string; non-ASCII is escaped so the body is plain ASCII.
	 */
	private static String quote(String value) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	/**
	 * Reads one flat JSON object (string, number, true, false and null values) as issue.json holds.
	 */
	private static class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		Map<String, Object> readObject() {
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			expect('{');
			if (peek() == '}') {
				i++;
				return result;
			}
			do {
				String key = readString();
				expect(':');
				result.put(key, readValue());
			} while (next() == ',');
			i--;
			expect('}');
			return result;
		}

		private Object readValue() {
			char c = peek();
			if (c == '"') {
				return readString();
			}
			for (String word : new String[] { "true", "false", "null" }) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			return new BigDecimal(s.substring(start, i));
		}

		private String readString() {
			expect('"');
			StringBuilder out = new StringBuilder();
			for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
				if (c == '\\') {
					c = s.charAt(i++);
					if (c == 'u') {
						out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
					} else {
						out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
					}
				} else {
					out.append(c);
				}
			}
			return out.toString();
		}

		private char peek() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i);
		}

		private char next() {
			char c = peek();
			i++;
			return c;
		}

		private void expect(char c) {
			if (next() != c) {
				throw new IllegalArgumentException("Expected '" + c + "' at " + (i - 1));
			}
		}
	}
}
