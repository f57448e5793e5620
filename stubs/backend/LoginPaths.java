/*
 * Stand-in paths of the API server for account activation and password recovery (see
 * BackendServer): account/activate and account/recoverpassword take an "email" and answer status
 * 200 when a seeded account has that address ("email", else its "login"), as the server then mails
 * the activation or a new password; an address no account has gets status 404 with the server's
 * message. Each accepted request is kept as a row of "activations" or "passwordrecoveries".
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

final class LoginPaths {

    private final BackendServer backend;

    private LoginPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the activation and password recovery paths to the server. */
    static void addTo(BackendServer backend) {
        LoginPaths paths = new LoginPaths(backend);
        backend.on("account/activate", request -> paths.mail(request, "activations"));
        backend.on("account/recoverpassword", request -> paths.mail(request, "passwordrecoveries"));
    }

    private Object mail(BackendServer.Request request, String kept) throws JSONException {
        String email = request.param("email").trim();
        for (JSONObject account : backend.rows("accounts")) {
            String address = account.optString("email", account.optString("login"));
            if (!email.isEmpty() && email.equalsIgnoreCase(address)) {
                JSONObject row = new JSONObject(request.params).put("login", account.optString("login"));
                backend.put(kept, row);
                return BackendServer.ok(new JSONObject().put("email", email));
            }
        }
        return BackendServer.error(404, "No account has the address " + email);
    }
}
