// Stand-in for the shop's back-end (which cannot be had): one part's share of the server acts.
// Each part of the app has one Handler class, listed in StubServer.HANDLERS.
package stubserver;

import org.json.JSONObject;

/**
 * Answers the acts of one part of the app.
 *
 * A handler class has a public no-argument constructor. StubServer asks every handler in turn,
 * one request at a time (requests never run in parallel), until one returns true.
 */
public interface Handler {

	/**
	 * @param act the request's act parameter
	 * @param p   the request's p parameter as a JSON object; its sign has already been checked.
	 *            A request without p (some pay and Leshua calls) gets its other parameters here
	 *            instead; that one, and an act listed in StubServer.OWN_SIGN, come unchecked: see
	 *            Reply.isSigned.
	 * @param out the answer to fill (out.ok / out.fail) and the server's data (out.data())
	 * @return true when this handler knows the act (even if it answered with a failure)
	 */
	boolean handle(String act, JSONObject p, Reply out) throws Exception;
}
