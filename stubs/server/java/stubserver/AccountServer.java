/*
 * Creating a transaction account, in the stand-in: the investor's details on record
 * (getinvestordetails); the tax status, holding, occupation and country masters, from seed.json's
 * "masters", as XML DataSets on the NSE gateway (TAX, HOLDING_NATURE, OCCUPATION, COUNTRY) and on
 * the BSE master pages (/bse/bse.*.asp); on NSE, CREATE_CUSTOMER makes a new IIN, savenseiin gives
 * it to the investor (inactive) and the account call (/fundgateway/nse/v1/account) activates it
 * with its cancelled cheque; on BSE, generatebseclientcode offers a free client code, the
 * registration (/bse/account) registers it and savebsecode gives it to the investor. What it gives
 * goes into "accounts", which gettxngw lists. Also the scheme master of the app server's parent
 * folder (master.scheme.php) and the investor's folios at an AMC (mypursefoliomaster).
 */
package stubserver;

import static stubserver.KycServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handlers for account creation, wired by hand: the constructor puts the app services and NSE APIs
 * into their maps, and register() adds the HTTP routes. All of them read and write the shared
 * Store, above all its "gateway_clients" list (what a gateway knows) and its "accounts" list (what
 * is given to an investor).
 */
public class AccountServer {

    /**
     * Five capital letters, four digits and a capital letter, for example "ABCDE1234F". It checks
     * the applicant's, the joint holder's and the guardian's PAN.
     */
    private static final String PAN = "[A-Z]{5}[0-9]{4}[A-Z]";
    /** The tax statuses of a minor, whose guardian gives the PAN. */
    private static final List<String> MINOR = Arrays.asList("02", "26", "28", "42");

    private final Store store;
    private final NseServer nse;
    /**
     * Used only to draw the random digits of a new IIN in createCustomer.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * The nse reference is kept so that createCustomer can check the distributor credentials.
     */
    AccountServer(Store store, AppServer app, NseServer nse) {
        this.store = store;
        this.nse = nse;
        app.services.put("getinvestordetails", this::investorDetails);
        app.services.put("generatebseclientcode", this::generateBseClientCode);
        app.services.put("savenseiin", this::saveNseIin);
        app.services.put("savebsecode", this::saveBseCode);
        app.services.put("mypursefoliomaster", this::folios);
        // Each NSE master API answers with a DataSet of status "0" whose rows master() builds from
        // seed.json. The request and the investor are ignored.
        nse.apis.put("TAX", (request, investor) -> NseServer.dataSet("0", master("tax_master", "tax_status_code", "tax_status_desc")));
        nse.apis.put("HOLDING_NATURE", (request, investor) -> NseServer.dataSet("0", master("holding_nature", "hold_nature_code", "hold_nature_desc")));
        nse.apis.put("OCCUPATION", (request, investor) -> NseServer.dataSet("0", master("occupation_master", "occupation_code", "occupation_desc")));
        nse.apis.put("COUNTRY", (request, investor) -> NseServer.dataSet("0", master("country_master", "country_code", "country_name")));
        nse.apis.put("CREATE_CUSTOMER", this::createCustomer);
    }

    void register(Router router) {
        // The BSE master pages reuse the same DataSet XML as the NSE APIs, so both gateways offer
        // the same codes.
        router.on("/bse/bse.tax.asp", request -> NseServer.dataSet("0", master("tax_master", "tax_status_code", "tax_status_desc")));
        router.on("/bse/bse.holding.asp", request -> NseServer.dataSet("0", master("holding_nature", "hold_nature_code", "hold_nature_desc")));
        router.on("/bse/bse.occupation.asp", request -> NseServer.dataSet("0", master("occupation_master", "occupation_code", "occupation_desc")));
        router.on("/bse/bse.country.asp", request -> NseServer.dataSet("0", master("country_master", "country_code", "country_name")));
        router.on("/bse/account", this::registerBseClient);
        router.on("/fundgateway/nse/v1/account", this::createNseAccount);
        router.on("/finnsys/master.scheme.php", this::scheme);
    }

    private JsonObject masters(String name) {
        // A master that is missing from seed.json's "masters" makes this null, so every master
        // that master() or describe() names has to be in the seed.
        return store.data.getAsJsonObject("masters").getAsJsonObject(name);
    }

    /**
     * Each code-to-description entry becomes one row element named after the master. For example,
     * "01":"X" in tax_master gives <tax_master> with a tax_status_code of 01 and a tax_status_desc
     * of X. Rows come in the seed's entry order.
     */
    private String master(String name, String codeTag, String descTag) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : masters(name).entrySet()) {
            xml.append("<").append(name).append(">").append(NseServer.element(codeTag, entry.getKey()))
                    .append(NseServer.element(descTag, entry.getValue().getAsString())).append("</").append(name).append(">");
        }
        return xml.toString();
    }

    /** A master's description of the code, or null for an unknown code. */
    private String describe(String master, String code) {
        // createCustomer and registerBseClient validate codes with this: a non-null description
        // means the code is a key of that master.
        JsonElement desc = masters(master).get(code);
        return desc == null ? null : desc.getAsString();
    }

    private Object investorDetails(Request request, JsonObject investor) {
        // When HomeServer.member gives null, the call is answered with code 0 and no details.
        investor = HomeServer.member(store, investor, request.param("invid"));
        if (investor == null) {
            return AppServer.code(0, "Not logged in");
        }
        JsonObject result = new JsonObject();
        // name, dob and email are renamed from their "inv" keys. The fields in the loop below keep
        // their stored key.
        result.addProperty("name", text(investor, "invname"));
        result.addProperty("dob", text(investor, "invdob"));
        result.addProperty("email", text(investor, "invemail"));
        for (String field : new String[]{"mobile", "gender", "birth_place", "income", "add1", "city", "state", "pincode"}) {
            result.addProperty(field, text(investor, field));
        }
        // The answer is code 1 with a "results" array that holds this one object.
        JsonObject answer = AppServer.code(1);
        JsonArray results = new JsonArray();
        results.add(result);
        answer.add("results", results);
        return answer;
    }

    private boolean taken(String field, String value) {
        // A value counts as used if it is on any account or any gateway client. A code that is
        // registered at the gateway but not yet saved to an investor therefore still blocks.
        return store.first("accounts", field, value) != null || store.first("gateway_clients", field, value) != null;
    }

    /** A client code that no account or BSE client has: the advisor's ARN and a number. */
    private Object generateBseClientCode(Request request, JsonObject investor) {
        if (investor == null) {
            return AppServer.code(0, "Not logged in");
        }
        String code;
        int n = 1;
        // Tries n = 1, 2, … and keeps the first free one. With an ARN of 12345, this is
        // "C123450001", then "C123450002" if that one is taken. Past 9999 the number just grows to
        // five digits.
        while (taken("code", code = "C" + store.advisor().get("arn").getAsString() + String.format("%04d", n))) {
            n++;
        }
        JsonObject answer = AppServer.code(1);
        answer.addProperty("bsecode", code);
        return answer;
    }

    /** The holders of a new client: the names that are given, joined by " joint ". */
    private static String tag(String... names) {
        // Drops null and blank names and the literal string "null", and trims the rest. For
        // example, ("X ", " ", "null", "Y") gives "X joint Y", and no names give "".
        List<String> given = new ArrayList<>();
        for (String name : names) {
            if (name != null && !name.trim().isEmpty() && !name.trim().equals("null")) {
                given.add(name.trim());
            }
        }
        return String.join(" joint ", given);
    }

    /** CREATE_CUSTOMER: checks the new customer's details and gives them a new IIN. */
    private Reply createCustomer(Request request, JsonObject investor) {
        // The customer's details sit under "request" in the body. A missing object or distributor
        // credentials that fail the check give an error before any field is checked.
        JsonObject customer = request.json().getAsJsonObject("request");
        if (customer == null || !nse.distributor(customer, "applicationId", "brokerCode", "password")) {
            return NseServer.error("Invalid distributor credentials");
        }
        // Every failed check is collected rather than stopping at the first. Each one becomes its
        // own return_msg in a DataSet of status "1".
        List<String> errors = new ArrayList<>();
        // For a minor's tax status the applicant's PAN is not checked, the guardian's PAN has to
        // be valid, and the guardian's PAN is the one stored on the client.
        boolean minor = MINOR.contains(text(customer, "taxStatus"));
        require(errors, !text(customer, "investorName").isEmpty(), "Investor name is required");
        require(errors, minor || text(customer, "pan").matches(PAN), "Invalid PAN " + text(customer, "pan"));
        // Only the shape is checked, as in "05-Jan-1990". The month letters and the day's range
        // are not.
        require(errors, text(customer, "dob").matches("\\d{2}-[A-Za-z]{3}-\\d{4}"), "Date of birth must be dd-MMM-yyyy");
        require(errors, describe("tax_master", text(customer, "taxStatus")) != null, "Invalid tax status");
        require(errors, describe("holding_nature", text(customer, "holdingNature")) != null, "Invalid holding nature");
        require(errors, describe("occupation_master", text(customer, "occupation")) != null, "Invalid occupation");
        require(errors, !text(customer, "addr1").isEmpty() && !text(customer, "city").isEmpty() && !text(customer, "state").isEmpty(), "Address is incomplete");
        require(errors, text(customer, "pincode").matches("\\d{6}"), "PIN code must have 6 digits");
        require(errors, text(customer, "mobileNo").matches("\\d{10}"), "Mobile number must have 10 digits");
        require(errors, text(customer, "email").contains("@"), "Invalid email");
        // The IFSC needs four capital letters, a "0" and six letters or digits, for example
        // "ABCD0123456".
        require(errors, !text(customer, "accNo").isEmpty() && text(customer, "ifscCode").matches("[A-Z]{4}0[A-Z0-9]{6}"), "Bank details are incomplete");
        // Only holding nature "SI" needs no joint holder. Every other valid holding needs the
        // first joint holder's name and a valid PAN.
        require(errors, "SI".equals(text(customer, "holdingNature")) || (!text(customer, "jh1Name").isEmpty()
                && text(customer, "jh1Pan").matches(PAN)), "Joint holder details are incomplete");
        require(errors, !minor || text(customer, "guardianPan").matches(PAN), "Invalid guardian PAN");
        if (!errors.isEmpty()) {
            StringBuilder messages = new StringBuilder();
            errors.forEach(error -> messages.append(NseServer.element("return_msg", error)));
            return NseServer.dataSet("1", messages.toString());
        }
        String iin;
        // "50" plus eight zero-padded random digits: a draw of 42 gives "5000000042". The loop
        // draws again while that IIN is on any account or client.
        while (taken("iin", iin = "50" + String.format("%08d", random.nextInt(100000000)))) {
            // another number
        }
        // Holding and tax status are stored as their descriptions, not their codes, and
        // registerBseClient compares holdings by description too. The client has no "code", so its
        // duplicate check never counts NSE clients.
        JsonObject client = new JsonObject();
        client.addProperty("iin", iin);
        client.addProperty("pan", minor ? text(customer, "guardianPan") : text(customer, "pan"));
        client.addProperty("holding", describe("holding_nature", text(customer, "holdingNature")));
        client.addProperty("tax_status", describe("tax_master", text(customer, "taxStatus")));
        client.addProperty("bank_account", text(customer, "accNo"));
        client.addProperty("nominee", text(customer, "nominee1Name"));
        store.array("gateway_clients").add(client);
        // The IIN is only in the message. The app has to pass it to savenseiin before the investor
        // has an account.
        return NseServer.dataSet("0", NseServer.element("return_msg", "IIN created successfully: " + iin));
    }

    private static void require(List<String> errors, boolean holds, String error) {
        if (!holds) {
            errors.add(error);
        }
    }

    /** Gives the investor a client that the gateway made (by "iin" or "code") as a transaction account. */
    private Object saveClient(Request request, JsonObject investor, String field, String value, String... names) {
        // The login check still comes first in the answers: not logged in gives code 0 before an
        // unknown or already assigned value is reported.
        JsonObject client = store.first("gateway_clients", field, value);
        if (investor == null) {
            return AppServer.code(0, "Not logged in");
        }
        if (client == null || store.first("accounts", field, value) != null) {
            return AppServer.code(0, "Unknown or already assigned " + field + " " + value);
        }
        // The account is a deep copy, so activating it later in createNseAccount leaves the
        // gateway client record as it was.
        JsonObject account = client.deepCopy();
        account.addProperty("invid", investor.get("invid").getAsString());
        account.addProperty("tag", tag(names));
        // "tag" joins all the holders, while "name" is only the primary holder, trimmed, or ""
        // when that name is missing.
        account.addProperty("name", tag(names[0]));
        // A BSE code was already registered with its signature and cancelled cheque, so it starts
        // active. An IIN stays "N" until createNseAccount receives its cheque.
        account.addProperty("active", field.equals("code") ? "Y" : "N");
        store.array("accounts").add(account);
        return AppServer.code(1, "Saved");
    }

    private Object saveNseIin(Request request, JsonObject investor) {
        // A missing iin becomes "", which matches no client and is answered as unknown. The
        // primary name must come first, since saveClient names the account after names[0].
        return saveClient(request, investor, "iin", request.param("iin", ""), request.param("primary_name"), request.param("jh1_name"),
                request.param("jh2_name"), request.param("guardian_name"));
    }

    private Object saveBseCode(Request request, JsonObject investor) {
        return saveClient(request, investor, "code", request.param("bsecode", ""), request.param("primary_name"), request.param("jh1_name"),
                request.param("jh2_name"), request.param("guardian_name"));
    }

    /**
     * The reply shape of the two gateway routes: a boolean "success" and a "message", not the
     * AppServer code replies.
     */
    private static Reply result(boolean success, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("message", message);
        return Reply.json(answer);
    }

    /** The NSE account call: the investor's new IIN, with its cancelled cheque, becomes active. */
    private Reply createNseAccount(Request request) {
        JsonObject body = request.json();
        // The gateway logs in with the body's own user name and password. An unknown login, an
        // unknown IIN and an IIN of another investor all get the same "Unknown IIN" answer.
        JsonObject investor = store.login(text(body, "userName"), text(body, "password"));
        JsonObject account = store.first("accounts", "iin", text(body, "clientCode"));
        if (investor == null || account == null || !text(account, "invid").equals(text(investor, "invid"))) {
            return result(false, "Unknown IIN " + text(body, "clientCode"));
        }
        if (text(body, "cancelledChequeImage").isEmpty()) {
            return result(false, "The cancelled cheque is required");
        }
        // This changes the stored account in place. Calling again for an account that is already
        // active succeeds again.
        account.addProperty("active", "Y");
        return result(true, "Your transaction account " + text(account, "iin") + " is created.");
    }

    /** The BSE registration: checks the client and registers its client code. */
    private Reply registerBseClient(Request request) {
        JsonObject body = request.json();
        if (store.login(text(body, "userName"), text(body, "password")) == null) {
            return result(false, "Invalid user");
        }
        String code = text(body, "clientCode");
        boolean minor = MINOR.contains(text(body, "taxStatus"));
        // For a minor, the guardian's PAN is the one that is checked and stored.
        String pan = minor ? text(body, "guardianPan") : text(body, "applicantPan");
        List<String> errors = new ArrayList<>();
        // The code has to be non-empty and not yet used by any account or client, as one from
        // generatebseclientcode is.
        require(errors, !code.isEmpty() && !taken("code", code), "Client code " + code + " is not free");
        require(errors, !text(body, "applicantFirstName").isEmpty(), "First name is required");
        require(errors, pan.matches(PAN), "Invalid PAN " + pan);
        require(errors, describe("tax_master", text(body, "taxStatus")) != null, "Invalid tax status");
        require(errors, describe("holding_nature", text(body, "holdingNature")) != null, "Invalid holding nature");
        require(errors, describe("occupation_master", text(body, "occupationCode")) != null, "Invalid occupation");
        require(errors, !text(body, "applicantAddLine1").isEmpty() && text(body, "applicantPinCode").matches("\\d{6}"), "Address is incomplete");
        require(errors, !text(body, "accountNo1").isEmpty() && text(body, "ifscCode1").matches("[A-Z]{4}0[A-Z0-9]{6}"), "Bank details are incomplete");
        require(errors, !text(body, "applicantSignature").isEmpty() && !text(body, "cancelledChequeImage").isEmpty(), "Signature and cancelled cheque are required");
        // Fails when an existing BSE client, one that has a "code", has this PAN and the same
        // holding description. A different holding under the same PAN is allowed.
        for (JsonObject client : store.where("gateway_clients", "pan", pan)) {
            require(errors, !client.has("code") || !text(client, "holding").equals(describe("holding_nature", text(body, "holdingNature"))),
                    "A client with PAN " + pan + " and this holding is already registered");
        }
        if (!errors.isEmpty()) {
            // All failed checks go back in one message, one per line.
            return result(false, String.join("\n", errors));
        }
        // The registered client gets no account until savebsecode gives it to an investor.
        JsonObject client = new JsonObject();
        client.addProperty("code", code);
        client.addProperty("pan", pan);
        client.addProperty("holding", describe("holding_nature", text(body, "holdingNature")));
        client.addProperty("tax_status", describe("tax_master", text(body, "taxStatus")));
        client.addProperty("bank_account", text(body, "accountNo1"));
        client.addProperty("nominee", text(body, "nomineeName1"));
        store.array("gateway_clients").add(client);
        return result(true, "Client code " + code + " is registered with BSE.");
    }

    /** master.scheme.php: the scheme of "sid" with its AMC and its code on the gateway "gwname"; code 0 on success. */
    private Reply scheme(Request request) {
        // Code 0 is sent even when nothing matches. In that case "result" is just an empty array.
        JsonObject answer = AppServer.code(0);
        JsonArray result = new JsonArray();
        JsonObject scheme = store.first("schemes", "sid", request.param("sid", ""));
        JsonObject codes = store.first("scheme_codes", "sid", request.param("sid", ""));
        // The gateway name is upper-cased, so "nse" looks for the column NSE_SCHEME_CODE.
        String gateway = request.param("gwname", "").toUpperCase();
        if (scheme != null && codes != null && codes.has(gateway + "_SCHEME_CODE")) {
            JsonObject amc = store.first("amcs", "amc_id", text(scheme, "amc_id"));
            // The row carries every field of the scheme's codes, plus the AMC's id, code and name
            // and the scheme's name.
            JsonObject row = codes.deepCopy();
            row.addProperty("AMC_ID", text(scheme, "amc_id"));
            row.addProperty("AMC_CODE", text(amc, "amc_code"));
            row.addProperty("AMC_NAME", text(amc, "amc_name"));
            row.addProperty("SCHEME_NAME", text(scheme, "scheme_name"));
            result.add(row);
        }
        answer.add("result", result);
        return Reply.json(answer);
    }

    /** The investor's folios at the AMC "amcid", from their transactions; code 1, or 0 when there is none. */
    private Object folios(Request request, JsonObject investor) {
        investor = HomeServer.member(store, investor, request.param("invid"));
        if (investor == null) {
            // Here "not logged in" is code 2, unlike the code 0 of the other services.
            return AppServer.code(2, "Not logged in");
        }
        // Keeps each folio once, in the order of the first transaction that names it.
        Set<String> folios = new LinkedHashSet<>();
        for (JsonObject transaction : store.where("transactions", "invid", text(investor, "invid"))) {
            JsonObject scheme = store.first("schemes", "sid", text(transaction, "sid"));
            // Without an amcid parameter no scheme matches, so the answer is code 0 with no
            // folios.
            if (scheme != null && text(scheme, "amc_id").equals(request.param("amcid"))) {
                folios.add(text(transaction, "folio"));
            }
        }
        JsonObject answer = AppServer.code(folios.isEmpty() ? 0 : 1);
        JsonArray results = new JsonArray();
        for (String folio : folios) {
            JsonObject row = new JsonObject();
            row.addProperty("folio", folio);
            results.add(row);
        }
        answer.add("results", results);
        return answer;
    }
}
