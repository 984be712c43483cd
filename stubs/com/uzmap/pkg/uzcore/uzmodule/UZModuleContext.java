/*
 * Stand-in for the APICloud engine's call context (com.uzmap.pkg.uzcore.uzmodule.UZModuleContext),
 * which no registry serves. It holds one JS call's parameters and hands every reply, success or
 * error with its final flag, to whoever made the call.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    public interface ReplyListener {
        void onReply(boolean success, JSONObject ret, JSONObject err, boolean isFinal);
    }

    private final JSONObject params;
    private final ReplyListener listener;

    public UZModuleContext(JSONObject params, ReplyListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.optString(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public long optLong(String name) {
        return params.optLong(name);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public Object optObject(String name) {
        return params.opt(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean isFinal) {
        listener.onReply(true, ret, null, isFinal);
    }

    public void error(JSONObject ret, JSONObject err, boolean isFinal) {
        listener.onReply(false, ret, err, isFinal);
    }
}
