/*
 * Stand-in paths of the event platform's API server for forms (see BackendServer). They answer
 * from the seeded forms and keep the submissions they receive:
 *   forms, formscreens, formfields, formfieldoptions   the forms as the app syncs them (a form has
 *                     id, eventid, launcherid or linkedObjectId, title, allowmutliplesubmissions;
 *                     a screen formid; a field formscreenid, formfieldtypeid, label, required; an
 *                     option formfieldid, value; "required" "yes" marks a required field);
 *   formsubmissions   what form/submit received (formid, eventid, deviceid, fields, anonymous,
 *                     linkedobjectid, login);
 *   webformsubmissions   what the legacy submitForm call received (leadform/submit, which
 *                     the same queue also calls, is CheckinPaths').
 * form/submit refuses a field marked required that comes without a value, and a second
 * submission from the same device or login where the form does not allow several.
 */
package backend;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FormPaths {

    private final BackendServer backend;

    private FormPaths(BackendServer backend) {
        this.backend = backend;
    }

    /** Adds the form paths to the server. */
    static void addTo(BackendServer backend) {
        FormPaths paths = new FormPaths(backend);
        backend.on("form/get", paths::getForm);
        backend.on("form/submit", paths::submit);
        backend.on("submitForm", paths::submitWebForm);
    }

    /** The form of the "launcherid" or "linkedobjectid" parameter, with its screens, fields and options. */
    private Object getForm(BackendServer.Request request) throws JSONException {
        List<JSONObject> forms = request.param("launcherid").isEmpty()
                ? backend.rows("forms", "linkedObjectId", request.param("linkedobjectid"))
                : backend.rows("forms", "launcherid", request.param("launcherid"));
        if (forms.isEmpty() && !request.param("linkedobjectid").isEmpty()) {
            for (JSONObject link : backend.rows("linkedobject", "id", request.param("linkedobjectid"))) {
                forms = backend.rows("forms", "id", link.optString("destinationitemid"));
            }
        }
        if (forms.isEmpty()) {
            return BackendServer.error(404, "No such form");
        }
        JSONObject form = forms.get(0);
        JSONArray screens = new JSONArray();
        JSONArray fields = new JSONArray();
        JSONArray options = new JSONArray();
        for (JSONObject screen : backend.rows("formscreens", "formid", form.optString("id"))) {
            screens.put(screen);
            for (JSONObject field : backend.rows("formfields", "formscreenid", screen.optString("id"))) {
                fields.put(field);
                for (JSONObject option : backend.rows("formfieldoptions", "formfieldid", field.optString("id"))) {
                    options.put(option);
                }
            }
        }
        return BackendServer.ok(new JSONObject().put("form", form).put("formscreens", screens)
                .put("formfields", fields).put("formfieldoptions", options));
    }

    /** Keeps a filled-in form; the answer's data is the id of the submission. */
    private Object submit(BackendServer.Request request) throws JSONException {
        List<JSONObject> forms = backend.rows("forms", "id", request.param("formid"));
        if (forms.isEmpty()) {
            return BackendServer.error(404, "No such form");
        }
        JSONArray fields;
        try {
            fields = new JSONArray(request.param("fields"));
        } catch (JSONException e) {
            return BackendServer.error(400, "The fields are not a JSON array");
        }
        Set<String> answered = new HashSet<String>();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field != null && !field.optString("value").trim().isEmpty()) {
                answered.add(field.optString("formfieldid"));
            }
        }
        for (JSONObject screen : backend.rows("formscreens", "formid", request.param("formid"))) {
            for (JSONObject field : backend.rows("formfields", "formscreenid", screen.optString("id"))) {
                if ("yes".equals(field.optString("required")) && !answered.contains(field.optString("id"))) {
                    return BackendServer.error(400, "Required field missing: " + field.optString("label"));
                }
            }
        }
        String login = request.param("login").equals("null") ? "" : request.param("login");
        if (!"yes".equals(forms.get(0).optString("allowmutliplesubmissions"))) {
            for (JSONObject stored : backend.rows("formsubmissions", "formid", request.param("formid"))) {
                boolean sameDevice = stored.optString("deviceid").equals(request.param("deviceid"));
                boolean sameLogin = !login.isEmpty() && login.equals(stored.optString("login"));
                if (sameDevice || sameLogin) {
                    return BackendServer.error(400, "Multiple submission not allowed.");
                }
            }
        }
        String id = String.valueOf(backend.rows("formsubmissions").size() + 1);
        backend.put("formsubmissions", new JSONObject()
                .put("id", id)
                .put("formid", request.param("formid"))
                .put("eventid", request.param("eventid"))
                .put("deviceid", request.param("deviceid"))
                .put("login", login)
                .put("linkedobjectid", request.param("linkedobjectid"))
                .put("anonymous", request.param("anonymous"))
                .put("fields", fields));
        return BackendServer.ok(id);
    }

    /** The legacy form call: the answer is plain text, "ERROR..." when no form is named. */
    private Object submitWebForm(BackendServer.Request request) throws JSONException {
        if (request.param("formid").isEmpty()) {
            return "ERROR: no form";
        }
        backend.put("webformsubmissions", new JSONObject()
                .put("id", String.valueOf(backend.rows("webformsubmissions").size() + 1))
                .put("formid", request.param("formid"))
                .put("deviceid", request.param("deviceid"))
                .put("userid", request.param("userid"))
                .put("fields", request.param("fields")));
        return "OK";
    }
}
