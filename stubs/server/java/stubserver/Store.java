/*
 * The stand-in's data: the seed file read into a Gson tree that the handlers read and change, and
 * the OTPs sent by mobile number.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    public static final String SEED = "stubs/server/seed.json";

    public JsonObject data;
    public final Map<String, String> otps = new ConcurrentHashMap<>();

    Store() {
        reset();
    }

    public synchronized void reset() {
        try {
            data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        otps.clear();
    }

    public JsonArray array(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The objects of an array whose field has the value (compared as text). */
    public List<JsonObject> where(String array, String field, Object value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : array(array)) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(field) && !object.get(field).isJsonNull() && object.get(field).getAsString().equals(String.valueOf(value))) {
                found.add(object);
            }
        }
        return found;
    }

    public JsonObject first(String array, String field, Object value) {
        List<JsonObject> found = where(array, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public JsonObject investor(Object invid) {
        return first("investors", "invid", invid);
    }

    /** The investor whose user name and password these are, or null. */
    public JsonObject login(String usr, String pwd) {
        for (JsonObject investor : where("investors", "usr", usr)) {
            if (investor.get("pwd").getAsString().equals(pwd)) {
                return investor;
            }
        }
        return null;
    }

    public JsonObject advisor() {
        return data.getAsJsonObject("advisor");
    }
}
