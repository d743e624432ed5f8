/*
 * The app server under /finnsys/app/: login by mobile and OTP (login.php), the version check
 * (version.php), the privacy page, and service.php, whose "svc" parameter picks the operation.
 * An operation for a logged-in investor finds them by "log" and "pwd"; an answer's "code" is 1 on
 * success.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    public static final String BASE = "/finnsys/app/";

    /** One operation of service.php; investor is null when log and pwd match no one. */
    public interface Service {
        Object call(Request request, JsonObject investor) throws Exception;
    }

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Service> services = new HashMap<>();

    AppServer(Store store) {
        this.store = store;
        services.put("arndetails", this::advisorDetails);
        services.put("updateinvestor", this::updateInvestor);
        services.put("home", this::home);
        services.put("family", this::family);
    }

    void register(Router router) {
        router.on(BASE + "login.php", this::login);
        router.on(BASE + "service.php", this::service);
        router.on(BASE + "version.php", this::version);
        router.on(BASE + "privacy.php", request -> Reply.html("<html><body><h1>Privacy Policy</h1><p>"
                + store.advisor().get("Name").getAsString() + " keeps your details to serve your investments and shares them with no one else.</p></body></html>"));
    }

    static JsonObject code(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    static JsonObject code(int code, String message) {
        JsonObject answer = code(code);
        answer.addProperty("msg", message);
        return answer;
    }

    private Reply login(Request request) {
        String mobile = request.param("mob", "");
        List<JsonObject> investors = store.where("investors", "mobile", mobile);
        if (investors.isEmpty()) {
            return Reply.json(code(0, "This mobile number is not registered with your advisor."));
        }
        String otp = request.param("otp");
        if (otp == null) {
            String sent = String.format("%04d", random.nextInt(10000));
            store.otps.put(mobile, sent);
            // The OTP is only printed to standard output here, whereas the login service it
            // imitates sends it to the mobile number by SMS. To finish logging in, read the OTP
            // from the console and send it back as otp with the same mob.
            System.out.println("[SMS to " + mobile + "] Your OTP is " + sent);
            return Reply.json(code(1, "OTP sent"));
        }
        if (!otp.equals(store.otps.get(mobile))) {
            return Reply.json(code(0, "Wrong OTP"));
        }
        JsonArray results = new JsonArray();
        for (JsonObject investor : investors) {
            if (request.param("invid") == null || request.param("invid").equals(investor.get("invid").getAsString())) {
                JsonObject result = new JsonObject();
                for (String key : new String[]{"invid", "usr", "pwd", "kycstat", "invname", "invemail", "invdob", "invpan"}) {
                    result.add(key, investor.get(key));
                }
                results.add(result);
            }
        }
        JsonObject answer = code(results.size() == 0 ? 0 : 1);
        answer.add("results", results);
        return Reply.json(answer);
    }

    private Reply version(Request request) {
        JsonObject app = store.data.getAsJsonObject("app");
        int build = Integer.parseInt(request.param("dbn", "0"));
        if (app.get("build").getAsInt() <= build) {
            return Reply.json(code(0, "Up to date"));
        }
        JsonObject answer = code(1);
        answer.addProperty("build", app.get("build").getAsInt());
        answer.addProperty("force_update", app.get("force_update").getAsString());
        return Reply.json(answer);
    }

    private Reply service(Request request) throws Exception {
        Service service = services.get(request.param("svc", ""));
        if (service == null) {
            return Reply.json(code(0, "Unknown service " + request.param("svc")));
        }
        return Reply.json(service.call(request, store.login(request.param("log", ""), request.param("pwd"))));
    }

    private Object advisorDetails(Request request, JsonObject investor) {
        JsonObject advisor = store.advisor();
        if (!advisor.get("arn").getAsString().equals(request.param("arn"))) {
            return code(0, "Unknown ARN");
        }
        JsonObject answer = code(1);
        JsonArray results = new JsonArray();
        results.add(advisor);
        answer.add("results", results);
        return answer;
    }

    private Object updateInvestor(Request request, JsonObject investor) {
        if (investor == null) {
            return code(0, "Not logged in");
        }
        // Only the fields sent change: the profile's, and what the KYC submits (gender, address, birth place, income)
        String[][] fields = {{"invname", "invname"}, {"invemail", "invemail"}, {"invdob", "invdob"}, {"invmobile", "mobile"}, {"invpan", "invpan"},
                {"gender", "gender"}, {"add1", "add1"}, {"city", "city"}, {"state", "state"}, {"pincode", "pincode"}, {"birth_place", "birth_place"}, {"income", "income"}};
        for (String[] field : fields) {
            if (request.param(field[0]) != null) {
                investor.addProperty(field[1], request.param(field[0]));
            }
        }
        return code(1, "Profile updated");
    }

    private Object home(Request request, JsonObject investor) {
        investor = HomeServer.member(store, investor, request.param("invid"));
        if (investor == null) {
            return code(0, "Not logged in");
        }
        JsonObject answer = code(1);
        JsonObject advisor = store.advisor();
        answer.addProperty("allowswitch", advisor.get("allowswitch").getAsString());
        answer.addProperty("allowsell", advisor.get("allowsell").getAsString());
        answer.addProperty("txn_gw_name", advisor.get("gateway").getAsString());
        answer.add("inv_iin_list", accountList(investor, "iin"));
        answer.add("inv_code_list", accountList(investor, "code"));
        answer.addProperty("goal", String.valueOf(store.where("goals", "invid", investor.get("invid").getAsString()).size()));
        answer.addProperty("cart", String.valueOf(store.where("cart", "invid", investor.get("invid").getAsString()).size()));
        answer.add("risk_name", investor.get("risk_name"));
        answer.add("risk_id", investor.get("risk_id"));
        return answer;
    }

    /** The investor's active transaction accounts on one gateway: "iin" for NSE, "code" for BSE. */
    JsonArray accountList(JsonObject investor, String kind) {
        JsonArray list = new JsonArray();
        for (JsonObject account : store.where("accounts", "invid", investor.get("invid").getAsString())) {
            if (account.has(kind) && "Y".equals(account.get("active").getAsString())) {
                list.add(account.get(kind));
            }
        }
        return list;
    }

    private Object family(Request request, JsonObject investor) {
        if (investor == null) {
            return code(0, "Not logged in");
        }
        // An investor in no group is a family of one, with an empty group
        JsonObject group = investor.has("group_id") ? store.first("groups", "group_id", investor.get("group_id").getAsString()) : null;
        JsonObject answer = code(1);
        answer.addProperty("group_id", group == null ? "" : group.get("group_id").getAsString());
        answer.addProperty("group_name", group == null ? "" : group.get("group_name").getAsString());
        JsonArray results = new JsonArray();
        for (JsonObject member : group == null ? List.of(investor) : store.where("investors", "group_id", group.get("group_id").getAsString())) {
            JsonObject result = new JsonObject();
            for (String key : new String[]{"invid", "invname", "invemail", "invpan"}) {
                result.add(key, member.get(key));
            }
            results.add(result);
        }
        answer.add("results", results);
        return answer;
    }
}
