// Stand-in for the Facebook Graph API (see StandInServer): a small working Graph over the user,
// groups and pages a test gives it and the posts, photos and comments it is sent. Edges page with
// limit and offset and an absolute paging.next; an unknown object answers error code 100, a
// request without an access token code 190.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Graph {

    private final Map<String, JSONObject> objects = new LinkedHashMap<>();
    private final Map<String, List<String>> edges = new LinkedHashMap<>();
    private final Set<String> apps = new HashSet<>();
    private final Map<String, Integer> requests = new LinkedHashMap<>();
    private String userId;
    private int lastId = 1000;

    synchronized void clear() {
        objects.clear();
        edges.clear();
        apps.clear();
        requests.clear();
        userId = null;
    }

    public synchronized void setUser(String id, String firstName, String lastName, String email) throws JSONException {
        userId = id;
        objects.put(id, new JSONObject().put("id", id).put("name", firstName + " " + lastName).put("first_name", firstName)
                .put("middle_name", "").put("last_name", lastName).put("email", email));
    }

    /**
     * An app whose settings the SDK reads when it starts.
     */
    public synchronized void addApp(String id) throws JSONException {
        objects.put(id, new JSONObject().put("id", id).put("supports_implicit_sdk_logging", false));
        apps.add(id);
    }

    public synchronized void addGroup(String id, String name, String privacy, String description) throws JSONException {
        objects.put(id, new JSONObject().put("id", id).put("name", name).put("privacy", privacy).put("description", description));
        edge(userId + "/groups").add(id);
    }

    public synchronized void addPage(String id, String name) throws JSONException {
        objects.put(id, new JSONObject().put("id", id).put("name", name));
        edge(userId + "/likes").add(id);
    }

    /**
     * A post written elsewhere, in the feed of a group, page or the user; returns its id.
     */
    public synchronized String addPost(String objectId, String message) throws JSONException {
        return create(objectId, "feed", new JSONObject().put("message", message));
    }

    public synchronized JSONObject get(String id) {
        return objects.get(id);
    }

    /**
     * The objects of an edge such as "{id}/feed" or "{id}/comments", newest first.
     */
    public synchronized List<JSONObject> list(String edge) {
        List<JSONObject> list = new ArrayList<>();
        for (String id : edge(edge)) {
            list.add(objects.get(id));
        }
        return list;
    }

    /**
     * How many requests came for a method and path, such as "POST 20001/feed".
     */
    public synchronized int requests(String methodAndPath) {
        Integer count = requests.get(methodAndPath);
        return count == null ? 0 : count;
    }

    synchronized JSONObject answer(String method, String path, Map<String, String> params) throws JSONException {
        String[] parts = path.replaceFirst("^/+", "").split("/");
        Integer count = requests.get(method + " " + String.join("/", parts));
        requests.put(method + " " + String.join("/", parts), count == null ? 1 : count + 1);
        String id = parts[0].equals("me") ? userId : parts[0];
        String token = params.get("access_token");
        if ((token == null || token.isEmpty()) && !apps.contains(id)) {
            return error(190, "OAuthException", "An active access token must be used to query information about the current user.");
        }
        if (id == null || !objects.containsKey(id)) {
            return error(100, "GraphMethodException", "Unsupported " + method.toLowerCase() + " request. Object with ID '" + parts[0] + "' does not exist.");
        }
        if (parts.length == 1) {
            if (method.equals("DELETE") || "delete".equals(params.get("method"))) {
                delete(id);
                return new JSONObject().put("success", true);
            }
            return fields(objects.get(id), params.get("fields"));
        }
        // Photos are filed in the feed, and their answer gives the same value as id and post_id,
        // where the Graph API gives a photo an id of its own apart from its post's.
        String edge = parts[1].equals("photos") ? "feed" : parts[1];
        if (method.equals("POST")) {
            JSONObject object = new JSONObject();
            // Every parameter except the token, format and sdk is stored as a field of the new
            // object, without the checks the Graph API makes on what may be posted.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (!param.getKey().equals("access_token") && !param.getKey().equals("format") && !param.getKey().equals("sdk")) {
                    object.put(param.getKey(), param.getValue());
                }
            }
            String created = create(id, edge, object);
            return parts[1].equals("photos") ? new JSONObject().put("id", created).put("post_id", created) : new JSONObject().put("id", created);
        }
        return page(id + "/" + edge, params, path);
    }

    private String create(String parentId, String edge, JSONObject object) throws JSONException {
        String id = parentId + "_" + (++lastId);
        object.put("id", id);
        if (userId != null) {
            object.put("from", new JSONObject().put("id", userId).put("name", objects.get(userId).optString("name")));
        }
        objects.put(id, object);
        edge(parentId + "/" + edge).add(0, id);
        return id;
    }

    private void delete(String id) {
        objects.remove(id);
        for (List<String> ids : edges.values()) {
            ids.remove(id);
        }
    }

    private JSONObject page(String edge, Map<String, String> params, String path) throws JSONException {
        List<String> ids = edge(edge);
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
        int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        JSONArray data = new JSONArray();
        for (int i = offset; i < ids.size() && i < offset + limit; i++) {
            data.put(fields(objects.get(ids.get(i)), params.get("fields")));
        }
        JSONObject answer = new JSONObject().put("data", data);
        if (offset + limit < ids.size()) {
            String next = "http://graph.facebook.com/v2.6" + path + "?access_token=" + params.get("access_token")
                    + "&limit=" + limit + "&offset=" + (offset + limit)
                    + (params.containsKey("fields") ? "&fields=" + params.get("fields") : "");
            answer.put("paging", new JSONObject().put("next", next));
        }
        return answer;
    }

    private static JSONObject fields(JSONObject object, String fields) throws JSONException {
        if (fields == null) {
            return object;
        }
        JSONObject result = new JSONObject().put("id", object.get("id"));
        for (String field : fields.split(",")) {
            // A requested field that the object lacks is left out, where the Graph API answers
            // with an error for a field that does not exist.
            if (object.has(field)) {
                result.put(field, object.get(field));
            }
        }
        return result;
    }

    private List<String> edge(String edge) {
        List<String> ids = edges.get(edge);
        if (ids == null) {
            ids = new ArrayList<>();
            edges.put(edge, ids);
        }
        return ids;
    }

    private static JSONObject error(int code, String type, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
    }
}
