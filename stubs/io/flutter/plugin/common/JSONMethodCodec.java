// Stand-in for Flutter's JSONMethodCodec: method calls as {"method","args"}, replies as [result] or
// [code, message, details], UTF-8 JSON in a ByteBuffer.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONMethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        try {
            JSONObject o = new JSONObject();
            o.put("method", call.method);
            o.put("args", call.arguments == null ? JSONObject.NULL : JSONObject.wrap(call.arguments));
            return encode(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        try {
            JSONObject o = new JSONObject(decode(message));
            Object args = o.opt("args");
            // Object args become a HashMap, with JSON null mapped to null, while nested objects
            // stay JSONObject. Flutter instead passes the JSONObject itself to MethodCall, so code
            // that casts the arguments to Map works only with this stub.
            if (args instanceof JSONObject) {
                Map<String, Object> map = new HashMap<>();
                JSONObject json = (JSONObject) args;
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = json.get(key);
                    map.put(key, value == JSONObject.NULL ? null : value);
                }
                args = map;
            } else if (args == JSONObject.NULL) {
                args = null;
            }
            return new MethodCall(o.getString("method"), args);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid method call", e);
        }
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(new JSONArray().put(JSONObject.wrap(result)).toString());
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(new JSONArray().put(errorCode).put(JSONObject.wrap(errorMessage))
                .put(JSONObject.wrap(errorDetails)).toString());
    }

    static ByteBuffer encode(String json) {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    static String decode(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
