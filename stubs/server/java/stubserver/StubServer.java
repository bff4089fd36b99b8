// Stand-in for the shop's back-end (which cannot be had). It answers the app on this machine's
// loopback at the address com.solritro.food.inc.Ini reads (system property food.server, default
// http://127.0.0.1:8765/), on every path below it (chain, two, pay, leshua, pages/interface/authno/).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The stub server.
 *
 * Requests are made by com.solritro.food.libs.Function and HttpConnect:
 *   GET  /chain?act=ACT&p=P&sign=SIGN   or   POST /chain with the form body act=ACT&p=P&sign=SIGN
 * P is a URL-encoded JSON object; SIGN = md5("act=" + ACT + "&p=" + P + "&key=" + SIGN_KEY) over
 * the decoded P. A bad or missing sign is refused with state -2. Answers are
 * {"state": 1, "mesg": ...} on success (see Reply), always with HTTP status 200.
 *
 * Each part of the app adds one Handler class to HANDLERS below.
 */
public class StubServer {

	/** Every part's handler, asked in this order. A part adds its class here. */
	static final Class<?>[] HANDLERS = {
		MembersHandler.class, // first: it answers iniDataDowanLoad of the member report tables only
		StartHandler.class,
		ProductsHandler.class,
		BillsHandler.class,
		ReportsHandler.class,
		ChainSettingsHandler.class,
		CounterHandler.class,
		StockHandler.class,
	};

	/**
	 * Acts whose p is signed some other way than Function.getSign (add the act name here): their
	 * sign is not checked by the server, the handler gets Reply.isSigned() false and checks it.
	 */
	static final java.util.Set<String> OWN_SIGN = new java.util.HashSet<String>(java.util.Arrays.asList(
	));

	/**
	 * The key Function.getSign signs with (its _SIGN_KEY); the system property stubserver.signKey
	 * overrides it.
	 */
	public static final String SIGN_KEY = System.getProperty("stubserver.signKey", "YOUR_API_SIGN_KEY");

	/** The port main uses when none is given; the one Ini's default address names. */
	public static final int DEFAULT_PORT = 8765;

	private final DataStore mData;
	private final List<Handler> mHandlers = new ArrayList<Handler>();
	private final List<String> mActLog = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer mServer;
	private ExecutorService mExecutor;

	private StubServer(DataStore data) {
		mData = data;
		for (Class<?> c : HANDLERS) {
			try {
				mHandlers.add((Handler) c.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create handler " + c.getName(), e);
			}
		}
	}

	/** Starts a server on the loopback port (0 for any free one) with fresh data from the seed. */
	public static StubServer start(int port) throws IOException {
		try {
			return start(port, DataStore.loadSeed());
		} catch (JSONException e) {
			throw new IOException("bad seed: " + e.getMessage(), e);
		}
	}

	/** Starts a server on the loopback port with the given data. */
	public static StubServer start(int port, DataStore data) throws IOException {
		StubServer s = new StubServer(data);
		s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.mExecutor = Executors.newFixedThreadPool(4);
		s.mServer.setExecutor(s.mExecutor);
		s.mServer.createContext("/", s.new Exchange());
		s.mServer.start();
		return s;
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
		if (mExecutor != null) {
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	/** The port the server listens on. */
	public int port() {
		return mServer.getAddress().getPort();
	}

	/** The server's data, for a test to look at or change (between requests). */
	public DataStore data() {
		return mData;
	}

	/** Adds a handler, asked after the listed ones (for a test's own acts). */
	public StubServer register(Handler handler) {
		synchronized (mData) {
			mHandlers.add(handler);
		}
		return this;
	}

	/** The acts received so far, in order. */
	public List<String> actLog() {
		synchronized (mActLog) {
			return new ArrayList<String>(mActLog);
		}
	}

	/** The sign Function.getSign gives for the act and the (decoded) JSON text p. */
	public static String sign(String act, String p) {
		return DataStore.md5("act=" + act + "&p=" + p + "&key=" + SIGN_KEY);
	}

	/**
	 * The sign of a map the way Function signs pay-app and Leshua data: entries sorted by key as
	 * "k=v&", then "key=" + key, MD5 in upper-case hex. For handlers of requests without p.
	 */
	public static String mapSign(Map<String, ?> map, String key) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> e : new java.util.TreeMap<String, Object>(map).entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
		}
		sb.append("key=").append(key);
		return DataStore.md5(sb.toString()).toUpperCase();
	}

	/** Works out the answer to one request's parameters. */
	Reply answer(String path, Map<String, String> params) {
		String act = params.get("act");
		String p = params.get("p");
		String sign = params.get("sign");
		JSONObject json;
		Reply out;
		if (p != null) {
			boolean own = act != null && OWN_SIGN.contains(act);
			out = new Reply(mData, path, params, !own);
			if (act == null || act.length() == 0) {
				return out.fail(-2, "缺少参数act");
			}
			if (!own && (sign == null || !sign.equalsIgnoreCase(sign(act, p)))) {
				return out.fail(-2, "签名错误");
			}
			try {
				json = new JSONObject(p);
			} catch (JSONException e) {
				return out.fail(-2, "参数p格式错误");
			}
		} else {
			out = new Reply(mData, path, params, false);
			if (act == null || act.length() == 0) {
				return out.fail(-2, "缺少参数act");
			}
			json = new JSONObject();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (!e.getKey().equals("act")) {
					DataStore.put(json, e.getKey(), e.getValue());
				}
			}
		}
		mActLog.add(act);
		synchronized (mData) {
			for (Handler h : mHandlers) {
				try {
					if (h.handle(act, json, out)) {
						return out;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return out.fail(0, "服务器处理异常: " + e);
				}
			}
		}
		return out.fail(0, "未知接口: " + act);
	}

	private class Exchange implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				Map<String, String> params = new LinkedHashMap<String, String>();
				parse(ex.getRequestURI().getRawQuery(), params);
				if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
					parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
				}
				Reply out = answer(ex.getRequestURI().getPath(), params);
				if (Boolean.getBoolean("stubserver.log")) {
					System.err.println("StubServer " + params.get("act") + " -> " + out.state());
				}
				byte[] body = out.toJson().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			} finally {
				ex.close();
			}
		}
	}

	private static void parse(String query, Map<String, String> params) throws UnsupportedEncodingException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(name), decode(value));
		}
	}

	/** URL-decoded text; text that is not validly encoded is taken as it is. */
	private static String decode(String s) throws UnsupportedEncodingException {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Runs the server on the port given (default 8765) until the process is stopped. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StubServer s = start(port);
		System.out.println("StubServer listening on http://127.0.0.1:" + s.port() + "/");
		Thread.currentThread().join();
	}
}
