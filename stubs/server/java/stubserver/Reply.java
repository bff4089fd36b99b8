// Stand-in for the shop's back-end (which cannot be had): the answer to one request, in the
// form com.solritro.food.libs.JsonParser.parseHttpRes reads: {"state": n, "mesg": ...}.
package stubserver;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to one request, and what a handler may read besides act and p.
 *
 * state 1 means success; the app reads other values as failure codes (for example
 * loginByEmployee's -5 wrong password). mesg is a string, a JSONObject or a JSONArray: the app
 * reads it with getString("mesg"), which gives a nested object or array back as its JSON text.
 */
public class Reply {

	private final DataStore mData;
	private final String mPath;
	private final Map<String, String> mParams;
	private final boolean mSigned;

	private int mState = 0;
	private Object mMesg = "";

	Reply(DataStore data, String path, Map<String, String> params, boolean signed) {
		mData = data;
		mPath = path;
		mParams = params;
		mSigned = signed;
	}

	/** Success: state 1 and the given mesg (String, JSONObject or JSONArray). */
	public Reply ok(Object mesg) {
		mState = 1;
		mMesg = mesg == null ? "" : mesg;
		return this;
	}

	/** Failure with the given state (0 or a negative code the caller knows) and message. */
	public Reply fail(int state, String mesg) {
		mState = state;
		mMesg = mesg == null ? "" : mesg;
		return this;
	}

	/** Failure with state 0. */
	public Reply fail(String mesg) {
		return fail(0, mesg);
	}

	public int state() {
		return mState;
	}

	public Object mesg() {
		return mMesg;
	}

	/** The server's data (the merchant's tables). */
	public DataStore data() {
		return mData;
	}

	/** The request path, e.g. "/chain", "/two", "/pay" or "/leshua" (see com.solritro.food.inc.Ini). */
	public String path() {
		return mPath;
	}

	/** A request parameter as sent (URL-decoded), or null. */
	public String param(String name) {
		return mParams.get(name);
	}

	/** All request parameters (URL-decoded). */
	public Map<String, String> params() {
		return mParams;
	}

	/**
	 * True when the request carried p and its sign was checked the way Function.getSign makes it.
	 * False for a request without p, or for an act listed in StubServer.OWN_SIGN: its handler must
	 * check that request's own sign (StubServer.mapSign helps).
	 */
	public boolean isSigned() {
		return mSigned;
	}

	/** The answer as JSON text, every non-ASCII character written as \\uXXXX. */
	String toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("state", mState);
			if (mMesg instanceof JSONObject || mMesg instanceof JSONArray) {
				o.put("mesg", mMesg);
			} else {
				o.put("mesg", String.valueOf(mMesg));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return asciiOnly(o.toString());
	}

	/**
	 * Escapes non-ASCII characters (they can only stand inside JSON strings), so the app reads the
	 * same text whatever charset its HTTP client assumes.
	 */
	static String asciiOnly(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}
