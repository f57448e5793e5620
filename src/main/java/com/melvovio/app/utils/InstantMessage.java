package com.melvovio.app.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A real-time (PubNub) message as the app shows it in passing: its text.
 */
public class InstantMessage {

    private final String message;

    private InstantMessage(String message) {
        this.message = message;
    }

    /**
     * The text of a chat message is its "messageBody"; any other payload shows as it came.
     */
    public static InstantMessage convert(JsonElement payload) {
        if (payload == null || payload.isJsonNull())
            return new InstantMessage("");

        if (payload.isJsonPrimitive())
            return new InstantMessage(payload.getAsString());

        if (payload.isJsonObject()) {
            JsonObject object = payload.getAsJsonObject();
            JsonElement body = object.get("messageBody");
            if (body != null && body.isJsonPrimitive())
                return new InstantMessage(body.getAsString());
        }

        return new InstantMessage(payload.toString());
    }

    public String getMessage() {
        return message;
    }
}
