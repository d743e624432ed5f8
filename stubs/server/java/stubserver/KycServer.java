/*
 * The KYC service under /kyc/ and the IP-geolocation service under /ipapi/.
 * KYC: the channel login (the advisor's channel, asked for by an investor of the app) gives a
 * channel token; with it, the onboarding login gives the investor's token and merchant id (one
 * merchant per investor, kept in kyc_merchants). With that token: uploads are kept and served
 * back at the address returned; forms are saved in the merchant's "forms" by type; tasks run by
 * "service/type/task" once the images they name are uploaded. Recognition is a plain stand-in: it
 * answers with the details on record for the investor (the investor and their kyc_records entry).
 * Errors answer {"error": {"details": [{"message": ...}]}}.
 * Geolocation: the device's country is the seed's "geo" setting (India).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KycServer {

    public static final String BASE = "/kyc/";

    /** One task of the executes route; it answers the "object" of the reply. */
    public interface Task {
        JsonElement run(JsonObject merchant, JsonObject data, Request request) throws Exception;
    }

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Request.Part> files = new ConcurrentHashMap<>();
    final Map<String, Task> tasks = new HashMap<>();

    KycServer(Store store) {
        this.store = store;
        tasks.put("identity/individualPan/autoRecognition", (merchant, data, request) -> result(pan(merchant)));
        tasks.put("identity/aadhaar/autoRecognition", (merchant, data, request) -> result(aadhaar(merchant)));
        tasks.put("identity/passport/autoRecognition", (merchant, data, request) -> result(document(merchant, "passport", "passportNumber", "birthDate")));
        tasks.put("identity/drivingLicence/autoRecognition", (merchant, data, request) -> result(document(merchant, "licence", "number", "dob")));
    }

    void register(Router router) {
        router.on("/ipapi/json", request -> Reply.json(store.data.get("geo")));
        router.on(BASE + "channels/login", this::channelLogin);
        router.on(BASE + "onboardings/login", this::onboardingLogin);
        router.on(BASE + "files", this::upload);
        router.on(BASE + "files/", request -> {
            Request.Part file = files.get(request.path.substring((BASE + "files/").length()));
            return file == null ? error(404, "No such file") : Reply.bytes(file.contentType, file.data);
        });
        router.on(BASE + "forms", this::updateForm);
        router.on(BASE + "executes", this::execute);
    }

    static Reply error(int status, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        JsonArray details = new JsonArray();
        details.add(detail);
        JsonObject error = new JsonObject();
        error.add("details", details);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return Reply.json(status, answer);
    }

    static String text(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    /** A login's answer: a new token for the owner (channelId or merchantId), and the owner's id. */
    private Reply login(String owner, String ownerId) {
        JsonObject token = new JsonObject();
        token.addProperty("token", newId());
        token.addProperty(owner, ownerId);
        store.array("kyc_tokens").add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", token.get("token").getAsString());
        answer.addProperty("userId", ownerId);
        return Reply.json(answer);
    }

    private Reply channelLogin(Request request) {
        JsonObject body = request.json();
        JsonObject investor = store.investor(text(body, "investorId"));
        if (investor == null || !text(store.advisor(), "arn").equals(text(body, "arn"))
                || !text(investor, "usr").equals(text(body, "userName")) || !text(investor, "pwd").equals(text(body, "password"))) {
            return error(401, "Invalid channel login");
        }
        return login("channelId", "channel-" + text(body, "arn"));
    }

    private Reply onboardingLogin(Request request) {
        JsonObject body = request.json();
        JsonObject token = store.first("kyc_tokens", "token", request.headers.getOrDefault("authorization", ""));
        if (token == null || !text(token, "channelId").equals(text(body, "channelId"))) {
            return error(401, "Invalid channel token");
        }
        if (store.investor(text(body, "investorId")) == null) {
            return error(404, "Unknown investor");
        }
        JsonObject merchant = store.first("kyc_merchants", "invid", text(body, "investorId"));
        if (merchant == null) {
            merchant = new JsonObject();
            merchant.addProperty("merchantId", newId());
            merchant.addProperty("invid", text(body, "investorId"));
            merchant.add("forms", new JsonObject());
            store.array("kyc_merchants").add(merchant);
        }
        return login("merchantId", text(merchant, "merchantId"));
    }

    /** The merchant whose token the request carries, or null. */
    private JsonObject merchant(Request request) {
        JsonObject token = store.first("kyc_tokens", "token", request.headers.getOrDefault("authorization", ""));
        return token == null || !token.has("merchantId") ? null : store.first("kyc_merchants", "merchantId", text(token, "merchantId"));
    }

    private Reply upload(Request request) {
        Request.Part file = request.part("file");
        if (merchant(request) == null) {
            return error(401, "Invalid token");
        } else if (file == null || file.data.length == 0) {
            return error(422, "No file");
        }
        String name = newId() + "-" + file.fileName;
        files.put(name, file);
        JsonObject uploaded = new JsonObject();
        uploaded.addProperty("directURL", "http://" + request.headers.get("host") + BASE + "files/" + name);
        JsonObject answer = new JsonObject();
        answer.add("file", uploaded);
        return Reply.json(answer);
    }

    private Reply updateForm(Request request) {
        JsonObject merchant = merchant(request);
        JsonObject body = request.json();
        if (merchant == null || !text(merchant, "merchantId").equals(text(body, "merchantId"))) {
            return error(401, "Invalid token");
        } else if (!"formData".equals(text(body, "save")) || text(body, "type").isEmpty() || !body.has("data")) {
            return error(422, "Nothing to save");
        }
        merchant.getAsJsonObject("forms").add(text(body, "type"), body.get("data"));
        JsonObject answer = new JsonObject();
        answer.addProperty("object", text(merchant, "merchantId") + "/" + text(body, "type"));
        return Reply.json(answer);
    }

    private Reply execute(Request request) throws Exception {
        JsonObject merchant = merchant(request);
        JsonObject inputData = request.json().getAsJsonObject("inputData");
        if (merchant == null) {
            return error(401, "Invalid token");
        }
        Task task = tasks.get(text(inputData, "service") + "/" + text(inputData, "type") + "/" + text(inputData, "task"));
        if (task == null) {
            return error(422, "Unknown task");
        }
        JsonObject data = inputData.getAsJsonObject("data");
        if (data != null && data.has("images")) {
            for (JsonElement image : data.getAsJsonArray("images")) {
                String url = image.isJsonNull() ? "" : image.getAsString();
                if (!files.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
                    return error(422, "Image not uploaded: " + url);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("object", task.run(merchant, data, request));
        return Reply.json(answer);
    }

    static JsonObject result(JsonObject result) {
        JsonObject object = new JsonObject();
        object.add("result", result);
        return object;
    }

    /** The investor of a merchant, and their KYC record (empty when they have none). */
    JsonObject investor(JsonObject merchant) {
        return store.investor(text(merchant, "invid"));
    }

    JsonObject record(JsonObject merchant) {
        JsonObject record = store.first("kyc_records", "invid", text(merchant, "invid"));
        return record == null ? new JsonObject() : record;
    }

    /** The investor's date of birth (dd-MMM-yyyy on record) as the documents print it. */
    private String dob(JsonObject investor) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(text(investor, "invdob")));
        } catch (java.text.ParseException e) {
            return "";
        }
    }

    private JsonObject pan(JsonObject merchant) {
        JsonObject investor = investor(merchant), result = new JsonObject();
        result.addProperty("name", text(investor, "invname"));
        result.add("fatherName", record(merchant).get("fathername"));
        result.addProperty("number", text(investor, "invpan"));
        result.addProperty("dob", dob(investor));
        return result;
    }

    /** The address on record, whole and split (each part a list of candidates). */
    private JsonObject address(JsonObject merchant) {
        JsonObject record = record(merchant), result = new JsonObject(), split = new JsonObject();
        result.add("address", record.get("address"));
        split.add("pincode", record.get("pincode"));
        for (String part : new String[]{"city", "district", "state"}) {
            JsonArray candidates = new JsonArray();
            if (record.has(part)) {
                candidates.add(record.get(part));
            }
            split.add(part, candidates);
        }
        JsonArray states = new JsonArray();
        states.add(split.get("state"));
        split.add("state", states);
        result.add("splitAddress", split);
        return result;
    }

    private JsonObject aadhaar(JsonObject merchant) {
        JsonObject investor = investor(merchant), record = record(merchant), result = address(merchant);
        result.addProperty("name", text(investor, "invname"));
        result.add("gender", record.get("gender"));
        result.add("uid", record.get("aadhaar"));
        result.addProperty("dob", dob(investor));
        result.add("pincode", record.get("pincode"));
        return result;
    }

    /**
     * A passport or driving licence on record (the kyc_records entry's "passport" or "licence"),
     * with the address; its number and the birth date under the names that its answer uses.
     */
    private JsonObject document(JsonObject merchant, String kind, String numberName, String dobName) {
        JsonObject investor = investor(merchant), document = record(merchant).getAsJsonObject(kind), result = address(merchant);
        result.addProperty("name", text(investor, "invname"));
        result.addProperty(numberName, text(document, "number"));
        result.addProperty("issueDate", text(document, "issued"));
        result.addProperty("expiryDate", text(document, "expires"));
        result.addProperty(dobName, dob(investor));
        return result;
    }
}
