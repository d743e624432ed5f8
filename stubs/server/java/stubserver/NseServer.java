/*
 * The NSE gateway proxy under /nse/: the app names the gateway call in "apiName" and logs in with
 * its own "userName" and "password"; each answer is an XML DataSet with service_return_code ("0"
 * on success) and service_response. A call is one line in the constructor: apis.put(name, handler).
 * IIN_DETAILS answers from the account records in seed.json, for the distributor's NSE
 * credentials (its NSE gateway in seed.json).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class NseServer {

    public static final String BASE = "/nse/";

    /** One gateway call; investor is the one whose userName and password came with it. */
    public interface Api {
        Reply call(Request request, JsonObject investor) throws Exception;
    }

    private final Store store;
    final Map<String, Api> apis = new HashMap<>();

    NseServer(Store store) {
        this.store = store;
        apis.put("IIN_DETAILS", this::iinDetails);
    }

    void register(Router router) {
        router.on(BASE, this::gateway);
    }

    /** A DataSet answer; response is the XML inside service_response. */
    static Reply dataSet(String code, String response) {
        return Reply.xml("<?xml version=\"1.0\" encoding=\"utf-8\"?><DataSet><service_return_code>" + code
                + "</service_return_code><service_response>" + response + "</service_response></DataSet>");
    }

    static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    static Reply error(String message) {
        return dataSet("1", element("return_msg", message));
    }

    private Reply gateway(Request request) throws Exception {
        Api api = apis.get(request.param("apiName", ""));
        if (api == null) {
            return error("Unknown apiName " + request.param("apiName"));
        }
        JsonObject investor = store.login(request.param("userName", ""), request.param("password"));
        return investor == null ? error("Invalid user") : api.call(request, investor);
    }

    /** True when the body carries the distributor's NSE application id, broker code and password. */
    boolean distributor(JsonObject body, String applicationId, String brokerCode, String password) {
        JsonObject nse = store.first("gateways", "GWNAME", "NSE");
        return body.has(applicationId) && body.get(applicationId).getAsString().equals(nse.get("NSE_APPL_ID").getAsString())
                && body.has(brokerCode) && body.get(brokerCode).getAsString().equals(nse.get("NSE_BROK_CODE").getAsString())
                && body.has(password) && body.get(password).getAsString().equals(nse.get("NSE_PWD").getAsString());
    }

    private Reply iinDetails(Request request, JsonObject investor) {
        JsonObject body = request.json();
        if (!distributor(body, "applicationId", "brokerCode", "password")) {
            return error("Invalid distributor credentials");
        }
        JsonObject account = store.first("accounts", "iin", body.has("iin") ? body.get("iin").getAsString() : "");
        if (account == null) {
            return error("IIN not found");
        }
        StringBuilder details = new StringBuilder(element("iin", account.get("iin").getAsString()));
        for (String field : new String[]{"holding", "pan", "tax_status", "bank_account", "nominee"}) {
            details.append(element(field, account.get(field).getAsString()));
        }
        return dataSet("0", details.toString());
    }
}
