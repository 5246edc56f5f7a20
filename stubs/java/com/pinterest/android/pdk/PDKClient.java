// Stand-in for the Pinterest SDK's PDKClient (a sign-in and posting service): a plain account kept in
// memory for the process. login always succeeds; the other calls fail until it has. Boards are
// {id, name, description}, pins {id, board, note, image_url, link}. Callbacks are called synchronously,
// on the calling thread, before the call returns.
package com.pinterest.android.pdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PDKClient {
    public static final String PDKCLIENT_PERMISSION_READ_PUBLIC = "read_public";
    public static final String PDKCLIENT_PERMISSION_WRITE_PUBLIC = "write_public";

    private static final PDKClient INSTANCE = new PDKClient();
    private final Map<String, JSONObject> boards = new LinkedHashMap<>();
    private final Map<String, JSONArray> pins = new LinkedHashMap<>();
    private boolean loggedIn;
    private int nextId = 1;

    public static PDKClient getInstance() { return INSTANCE; }

    public void login(Context context, List<String> permissions, PDKCallback callback) {
        loggedIn = true;
        callback.onSuccess(new PDKResponse(new JSONObject()));
    }

    /** Answers a JSONArray of the boards ({id, name, ...}); fields is not used. */
    public void getMyBoards(String fields, PDKCallback callback) {
        if (!loggedIn) callback.onFailure(new PDKException("not logged in"));
        else callback.onSuccess(new PDKResponse(new JSONArray(boards.values())));
    }

    /** Answers the new board as a JSONObject {id, name, description}. */
    public void createBoard(String name, String description, PDKCallback callback) {
        if (!loggedIn) { callback.onFailure(new PDKException("not logged in")); return; }
        String id = String.valueOf(nextId++);
        JSONObject board = object("id", id, "name", name, "description", description);
        boards.put(id, board);
        pins.put(id, new JSONArray());
        callback.onSuccess(new PDKResponse(board));
    }

    /** Puts a pin on the board; answers it as a JSONObject, or onFailure for an unknown board. */
    public void createPin(String note, String boardId, String imageUrl, String link, PDKCallback callback) {
        if (!loggedIn || !boards.containsKey(boardId)) {
            callback.onFailure(new PDKException(loggedIn ? "no board " + boardId : "not logged in"));
            return;
        }
        JSONObject pin = object("id", String.valueOf(nextId++), "board", boardId, "note", note,
                "image_url", imageUrl, "link", link);
        pins.get(boardId).put(pin);
        callback.onSuccess(new PDKResponse(pin));
    }

    /** For tests: the pins on a board, oldest first (empty for an unknown board). */
    public JSONArray getPins(String boardId) {
        JSONArray list = pins.get(boardId);
        return list == null ? new JSONArray() : list;
    }

    private static JSONObject object(String... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
