/*
 * The home screen's operations of service.php and the KYC-status service (/kycstatus/): the
 * transaction gateway and the investor's accounts on it (gettxngw), profit and loss per holding
 * (pandl) and XIRR (xirr), both computed from the seed's transactions and the schemes' NAVs,
 * transactions by date (gettxns), articles (newsandarticles) and the recommended fund categories
 * (fundrecom). A request covers one investor (invid, else the caller) or their group (group_id),
 * within the caller's own group.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps no state of its own beyond the shared Store; register wires each handler either into
 * AppServer's services map, where handlers take the request and the calling investor, or onto a
 * Router path, where kycStatus gets only the request and builds its own Reply.
 */
public class HomeServer {

    /**
     * Parses and prints a two-digit day, an English three-letter month and a four-digit year; the
     * fixed English locale keeps month names parsing whatever the JVM's default locale is.
     */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);

    private final Store store;

    HomeServer(Store store) {
        this.store = store;
    }

    void register(Router router, AppServer app) {
        // The keys are the operation names that AppServer looks up for service.php, so renaming
        // one breaks the matching client call.
        app.services.put("gettxngw", this::gateway);
        app.services.put("pandl", this::profitAndLoss);
        app.services.put("xirr", this::xirr);
        app.services.put("gettxns", this::transactions);
        app.services.put("newsandarticles", this::articles);
        app.services.put("fundrecom", this::recommendations);
        router.on("/kycstatus/", this::kycStatus);
    }

    /** The investor that invid names (none or empty: the caller) when the caller may see them (themself or their group), else null. */
    static JsonObject member(Store store, JsonObject caller, String invid) {
        // A null or empty invid means the caller themself, so no lookup is made.
        JsonObject investor = invid == null || invid.isEmpty() ? caller : store.investor(invid);
        if (caller == null || investor == null) {
            return null;
        }
        // This needs the caller to carry a group_id; an investor without one gives null from get,
        // so equals fails and only the caller themself is allowed.
        boolean sameGroup = caller.has("group_id") && caller.get("group_id").equals(investor.get("group_id"));
        return investor == caller || sameGroup ? investor : null;
    }

    private List<JsonObject> investors(Request request, JsonObject caller) {
        String group = request.param("group_id");
        // group_id, when present, takes precedence over invid; a group other than the caller's
        // gives an empty list, which the handlers turn into "No investments" or "Not allowed".
        if (group != null) {
            boolean own = caller != null && caller.has("group_id") && caller.get("group_id").getAsString().equals(group);
            return own ? store.where("investors", "group_id", group) : Collections.emptyList();
        }
        JsonObject investor = member(store, caller, request.param("invid"));
        return investor == null ? Collections.emptyList() : Collections.singletonList(investor);
    }

    private List<JsonObject> transactionsOf(List<JsonObject> investors) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject investor : investors) {
            // Lists are appended investor by investor, so the order of investors decides which
            // holding appears first in pandl.
            found.addAll(store.where("transactions", "invid", investor.get("invid").getAsString()));
        }
        return found;
    }

    private Object gateway(Request request, JsonObject caller) {
        // The advisor's "gateway" value picks the gateway by GWNAME; either a missing gateway or a
        // disallowed investor gives the same code-0 answer.
        JsonObject gateway = store.first("gateways", "GWNAME", store.advisor().get("gateway").getAsString());
        JsonObject investor = member(store, caller, request.param("invid"));
        if (gateway == null || investor == null) {
            return AppServer.code(0, "No transaction gateway");
        }
        // Copying first keeps the account lists added below out of the stored gateway record.
        JsonObject result = gateway.deepCopy();
        result.add("INV_IIN_LIST", accounts(investor, "iin"));
        result.add("INV_CODE_LIST", accounts(investor, "code"));
        JsonObject answer = AppServer.code(1);
        JsonArray results = new JsonArray();
        results.add(result);
        answer.add("results", results);
        return answer;
    }

    /** The investor's accounts on one gateway, as on record: "iin" for NSE, "code" for BSE. */
    private JsonArray accounts(JsonObject investor, String kind) {
        JsonArray list = new JsonArray();
        for (JsonObject account : store.where("accounts", "invid", investor.get("invid").getAsString())) {
            // An account can appear in both lists if it has both an iin and a code.
            if (account.has(kind)) {
                list.add(account);
            }
        }
        return list;
    }

    /** One holding: a folio's transactions in one scheme, summed. */
    private static class Holding {
        JsonObject scheme;
        String folio;
        double bought, boughtUnits, reinvested, reinvestedUnits, redeemedUnits, paid;

        double units() {
            return boughtUnits + reinvestedUnits - redeemedUnits;
        }

        double value() {
            return units() * scheme.get("nav").getAsDouble();
        }

        double cost() {
            // Purchase cost is scaled by the share of units still held; for example, 1000 bought
            // as 100 units plus 10 reinvested units, with 55 units redeemed, gives 1000 × (1 −
            // 55/110) = 500.
            return bought * (1 - redeemedUnits / (boughtUnits + reinvestedUnits));
        }
    }

    private Map<String, Holding> holdings(List<JsonObject> transactions) {
        Map<String, Holding> holdings = new LinkedHashMap<>();
        for (JsonObject txn : transactions) {
            // The key joins invid, sid and folio, so one scheme held in two folios or by two group
            // members gives separate holdings; LinkedHashMap keeps first-seen order for the
            // results.
            Holding holding = holdings.computeIfAbsent(txn.get("invid").getAsString() + "/" + txn.get("sid").getAsString()
                    + "/" + txn.get("folio").getAsString(), key -> new Holding());
            holding.scheme = store.first("schemes", "sid", txn.get("sid").getAsString());
            holding.folio = txn.get("folio").getAsString();
            // Units come from amount over rate, so 5000 at a rate of 25 adds 200 units, positive
            // for every nature.
            double amount = txn.get("amount").getAsDouble(), units = amount / txn.get("rate").getAsDouble();
            switch (txn.get("txnnature").getAsString()) {
                case "PURCHASE":
                    holding.bought += amount;
                    holding.boughtUnits += units;
                    break;
                case "REDEMPTION":
                    holding.redeemedUnits += units;
                    break;
                case "DIVIDEND REINVESTMENT":
                    holding.reinvested += amount;
                    holding.reinvestedUnits += units;
                    break;
                default:
                    holding.paid += amount;
            }
        }
        // Dropping holdings under 0.001 units removes fully redeemed ones and rounding leftovers;
        // with positive amounts and rates, a kept holding has bought plus reinvested units above
        // zero, so the divisor in cost is positive.
        holdings.values().removeIf(holding -> holding.units() < 0.001);
        return holdings;
    }

    private Object profitAndLoss(Request request, JsonObject caller) {
        // The CAGR below still uses every transaction, including those of holdings dropped as
        // closed.
        List<JsonObject> transactions = transactionsOf(investors(request, caller));
        Map<String, Holding> holdings = holdings(transactions);
        if (holdings.isEmpty()) {
            return AppServer.code(0, "No investments");
        }
        JsonArray results = new JsonArray();
        for (Holding holding : holdings.values()) {
            JsonObject result = new JsonObject();
            result.add("schemename", holding.scheme.get("scheme_name"));
            result.addProperty("folio", holding.folio);
            result.addProperty("assettype", holding.scheme.get("asset_type").getAsString());
            result.addProperty("currval", amount(holding.value()));
            result.addProperty("purcost", amount(holding.cost()));
            result.addProperty("divreinv", amount(holding.reinvested));
            result.addProperty("divpaid", amount(holding.paid));
            // Profit adds payouts to current value and subtracts remaining cost; with value 1200,
            // paid 50 and cost 1000 it is "250.00".
            result.addProperty("pl", amount(holding.value() + holding.paid - holding.cost()));
            results.add(result);
        }
        JsonObject answer = AppServer.code(1);
        answer.add("results", results);
        answer.addProperty("cagr", cagr(transactions, holdings));
        return answer;
    }

    private static String amount(double value) {
        // The English locale keeps a dot as the decimal separator the app parses.
        return String.format(Locale.ENGLISH, "%.2f", value);
    }

    private static String percent(double rate) {
        // A rate of 0.1234 prints as "12.34%".
        return String.format(Locale.ENGLISH, "%.2f%%", rate * 100);
    }

    /** Growth a year of all that came back (today's value too) over all that was paid in, over the paid-in money's mean age. */
    private String cagr(List<JsonObject> transactions, Map<String, Holding> holdings) {
        // Purchases count as paid in, weighted by their age in days; reinvestments count on
        // neither side, since their units already sit in today's value; every other nature,
        // redemptions included, counts as money back.
        double paidIn = 0, back = 0, ageTimesAmount = 0;
        LocalDate today = LocalDate.now();
        for (JsonObject txn : transactions) {
            double amount = txn.get("amount").getAsDouble();
            String nature = txn.get("txnnature").getAsString();
            if (nature.equals("PURCHASE")) {
                paidIn += amount;
                ageTimesAmount += amount * ChronoUnit.DAYS.between(LocalDate.parse(txn.get("txndate").getAsString(), DATE), today);
            } else if (!nature.equals("DIVIDEND REINVESTMENT")) {
                back += amount;
            }
        }
        for (Holding holding : holdings.values()) {
            back += holding.value();
        }
        // For example, a single 1000 purchase 730 days ago with 1210 back gives a mean age of 730,
        // an exponent of 0.5 and 1.21^0.5 − 1 = "10.00%".
        return percent(Math.pow(back / paidIn, 365 / (ageTimesAmount / paidIn)) - 1);
    }

    /**
     * XIRR: the yearly rate at which the cash flows (purchases out, redemptions and payouts in,
     * and today's value in) are worth nothing today. constyp 1 gives it for all the holdings,
     * constyp 2 also per asset type in "assets".
     */
    private Object xirr(Request request, JsonObject caller) {
        List<JsonObject> transactions = transactionsOf(investors(request, caller));
        Map<String, Holding> holdings = holdings(transactions);
        if (holdings.isEmpty()) {
            return AppServer.code(0, "No investments");
        }
        JsonObject answer = AppServer.code(1);
        answer.addProperty("xirr", percent(xirr(transactions, holdings, null)));
        // Any constyp other than "2", or none, gives only the overall figure.
        if ("2".equals(request.param("constyp"))) {
            JsonObject assets = new JsonObject();
            for (Holding holding : holdings.values()) {
                // Each holding recomputes its type's rate; holdings sharing a type write the same
                // key with the same result.
                String type = holding.scheme.get("asset_type").getAsString();
                assets.addProperty(type, percent(xirr(transactions, holdings, type)));
            }
            answer.add("assets", assets);
        }
        return answer;
    }

    private double xirr(List<JsonObject> transactions, Map<String, Holding> holdings, String assetType) {
        LocalDate today = LocalDate.now();
        List<double[]> flows = new ArrayList<>();
        for (JsonObject txn : transactions) {
            String nature = txn.get("txnnature").getAsString();
            // The asset type comes from each transaction's scheme, so transactions of closed
            // holdings still count under their type.
            if ((assetType == null || assetType.equals(store.first("schemes", "sid", txn.get("sid").getAsString()).get("asset_type").getAsString()))
                    && !nature.equals("DIVIDEND REINVESTMENT")) {
                double amount = txn.get("amount").getAsDouble();
                // Each flow is a pair of days before today and amount, with purchases negative;
                // current holdings enter at day 0.
                flows.add(new double[]{ChronoUnit.DAYS.between(LocalDate.parse(txn.get("txndate").getAsString(), DATE), today),
                        nature.equals("PURCHASE") ? -amount : amount});
            }
        }
        for (Holding holding : holdings.values()) {
            if (assetType == null || assetType.equals(holding.scheme.get("asset_type").getAsString())) {
                flows.add(new double[]{0, holding.value()});
            }
        }
        // Bisection between −99% and 10000%: compounding each flow forward to today makes worth
        // fall as the rate rises, so a positive worth means the rate is too low. For example, 1000
        // paid 365 days ago against 1100 today gives −1000(1 + r) + 1100, which is zero at r =
        // 0.10.
        double low = -0.99, high = 100;
        // 200 halvings shrink the bracket far below double precision, so the midpoint is as close
        // as a double gets.
        for (int i = 0; i < 200; i++) {
            double rate = (low + high) / 2, worth = 0;
            for (double[] flow : flows) {
                worth += flow[1] * Math.pow(1 + rate, flow[0] / 365);
            }
            if (worth > 0) {
                low = rate;
            } else {
                high = rate;
            }
        }
        return (low + high) / 2;
    }

    private Object transactions(Request request, JsonObject caller) {
        List<JsonObject> investors = investors(request, caller);
        if (investors.isEmpty()) {
            return AppServer.code(0, "Not allowed");
        }
        // A missing bound is left open through LocalDate.MIN or MAX; both bounds are inclusive.
        LocalDate from = request.param("frdate") == null ? LocalDate.MIN : LocalDate.parse(request.param("frdate"), DATE);
        LocalDate to = request.param("todate") == null ? LocalDate.MAX : LocalDate.parse(request.param("todate"), DATE);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject txn : transactionsOf(investors)) {
            LocalDate date = LocalDate.parse(txn.get("txndate").getAsString(), DATE);
            if (!date.isBefore(from) && !date.isAfter(to)) {
                // The copy carries the added scheme name, so the stored transaction is unchanged.
                JsonObject result = txn.deepCopy();
                result.add("schemename", store.first("schemes", "sid", txn.get("sid").getAsString()).get("scheme_name"));
                found.add(result);
            }
        }
        // Dates are compared parsed, newest first, because the text form does not sort
        // chronologically by month name.
        found.sort((a, b) -> LocalDate.parse(b.get("txndate").getAsString(), DATE).compareTo(LocalDate.parse(a.get("txndate").getAsString(), DATE)));
        JsonArray results = new JsonArray();
        found.forEach(results::add);
        JsonObject answer = AppServer.code(1);
        answer.add("results", results);
        return answer;
    }

    /** The posts, latest first; for the dashboard only the latest. */
    private Object articles(Request request, JsonObject caller) {
        List<JsonObject> posts = new ArrayList<>();
        store.array("posts").forEach(post -> posts.add(post.getAsJsonObject()));
        posts.sort((a, b) -> LocalDate.parse(b.get("post_date").getAsString(), DATE).compareTo(LocalDate.parse(a.get("post_date").getAsString(), DATE)));
        JsonArray answered = new JsonArray();
        // The dashboard's sublist holds at most the single newest post and is empty when there are
        // none.
        for (JsonObject post : "1".equals(request.param("for_dashboard")) ? posts.subList(0, Math.min(1, posts.size())) : posts) {
            answered.add(post);
        }
        JsonObject answer = AppServer.code(1);
        answer.add("posts", answered);
        return answer;
    }

    /** The categories of recommended funds, each with its schemes in full. */
    private Object recommendations(Request request, JsonObject caller) {
        JsonArray recom = new JsonArray();
        for (JsonElement element : store.array("recommendations")) {
            JsonObject category = element.getAsJsonObject(), answered = new JsonObject();
            answered.add("catg_id", category.get("catg_id"));
            JsonArray schemes = new JsonArray();
            for (JsonElement sid : category.getAsJsonArray("sids")) {
                // An unknown sid makes first return null, which Gson's JsonArray stores as a JSON
                // null in the list.
                schemes.add(store.first("schemes", "sid", sid.getAsString()));
            }
            answered.add("schemelist", schemes);
            recom.add(answered);
        }
        JsonObject answer = AppServer.code(1);
        answer.add("recom", recom);
        return answer;
    }

    /** The KYC status on record for a PAN among the advisor's investors; a PAN not on record is UNKNOWN. */
    private Reply kycStatus(Request request) {
        JsonObject answer = new JsonObject();
        // Only the advisor's own ARN gets success true and a data block; any other answers success
        // false with no data.
        boolean ours = store.advisor().get("arn").getAsString().equals(request.param("arn"));
        answer.addProperty("success", ours);
        answer.addProperty("message", ours ? "KYC status" : "Unknown ARN");
        if (ours) {
            // A missing pan parameter is looked up as an empty PAN, which normally matches no
            // investor and so reports UNKNOWN.
            JsonObject investor = store.first("investors", "invpan", request.param("pan", ""));
            JsonObject data = new JsonObject();
            data.addProperty("kycStatus", investor == null ? "UNKNOWN" : investor.get("kycstat").getAsString());
            answer.add("data", data);
        }
        return Reply.json(answer);
    }
}
