/*
 * The KYC service's later steps, as tasks of its executes route (see KycServer) and the e-sign
 * page under /kyc/esign/.
 * Bank: cheque recognition is a plain stand-in that answers with the bank account on record for
 * the investor (their kyc_records entry); the penny transfer deposits a random small amount in
 * the account given and keeps it in kyc_transfers (the bank's statement line is printed here),
 * or fails with no reference when the IFSC is not of the IFSC form; checking the amount the
 * investor typed verifies that account.
 * Video: start gives a transaction id and a random number to read aloud; verify takes an uploaded
 * video of a started transaction, matched (a plain stand-in) against the photo that the investor
 * saved.
 * E-sign: the contract is the application's forms, at a page of its own; opening that page signs
 * it (a plain stand-in for the Aadhaar OTP), and the e-sign data then give the signed file.
 * Verification engine: once every step is done, verified and signed, the application is
 * submitted and the investor's KYC status becomes SUBMITTED.
 */
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

public class KycStepsServer {

    /** The forms that a submitted application holds. */
    private static final String[] FORMS = {"identityProof", "addressProof", "bankAccount", "signature", "userPhoto", "userForensics"};

    private final Store store;
    private final KycServer kyc;
    private final SecureRandom random = new SecureRandom();

    KycStepsServer(Store store, KycServer kyc) {
        this.store = store;
        this.kyc = kyc;
        kyc.tasks.put("identity/cheque/autoRecognition", (merchant, data, request) -> KycServer.result(cheque(merchant)));
        kyc.tasks.put("nonRoc/bankaccountverifications/bankTransfer", (merchant, data, request) -> KycServer.result(bankTransfer(merchant, data.getAsJsonObject("searchParam"))));
        kyc.tasks.put("nonRoc/bankaccountverifications/verifyAmount", (merchant, data, request) -> KycServer.result(verifyAmount(merchant, data.getAsJsonObject("searchParam"))));
        kyc.tasks.put("video/video/start", (merchant, data, request) -> startVideo(merchant));
        kyc.tasks.put("video/video/verify", (merchant, data, request) -> verifyVideo(merchant, data));
        kyc.tasks.put("esign//createPdf", (merchant, data, request) -> KycServer.result(contract(merchant, request)));
        kyc.tasks.put("esign//getEsignData", (merchant, data, request) -> KycServer.result(esignData(merchant)));
        kyc.tasks.put("verificationEngine//", (merchant, data, request) -> submit(merchant));
    }

    void register(Router router) {
        router.on(KycServer.BASE + "esign/", this::sign);
    }

    private JsonObject cheque(JsonObject merchant) {
        JsonObject bank = kyc.record(merchant).getAsJsonObject("bank"), result = new JsonObject();
        if (bank != null) {
            result.addProperty("name", KycServer.text(kyc.investor(merchant), "invname"));
            result.add("accountNumber", bank.get("accountNumber"));
            result.add("ifsc", bank.get("ifsc"));
        }
        return result;
    }

    private JsonObject bankTransfer(JsonObject merchant, JsonObject searchParam) {
        if (!KycServer.text(searchParam, "beneficiaryIFSC").matches("[A-Za-z]{4}0[A-Za-z0-9]{6}")) {
            return new JsonObject();
        }
        JsonObject transfer = new JsonObject();
        transfer.addProperty("id", kyc.newId());
        transfer.add("merchantId", merchant.get("merchantId"));
        transfer.add("account", searchParam.get("beneficiaryAccount"));
        transfer.add("ifsc", searchParam.get("beneficiaryIFSC"));
        transfer.addProperty("amount", BigDecimal.valueOf(100 + random.nextInt(100), 2).toPlainString());
        transfer.addProperty("verified", false);
        store.array("kyc_transfers").add(transfer);
        String credit = "Credit of Rs " + KycServer.text(transfer, "amount") + " to account " + KycServer.text(transfer, "account")
                + " (" + KycServer.text(transfer, "ifsc") + "), reference " + KycServer.text(transfer, "id");
        System.out.println("[Bank statement] " + credit);
        JsonObject auditTrail = new JsonObject(), result = new JsonObject();
        auditTrail.addProperty("value", credit + " on " + new Date());
        result.add("signzyReferenceId", transfer.get("id"));
        result.add("auditTrail", auditTrail);
        return result;
    }

    private JsonObject verifyAmount(JsonObject merchant, JsonObject searchParam) {
        JsonObject transfer = store.first("kyc_transfers", "id", KycServer.text(searchParam, "signzyId")), result = new JsonObject();
        boolean match = false;
        if (transfer != null && transfer.get("merchantId").equals(merchant.get("merchantId"))) {
            try {
                match = new BigDecimal(KycServer.text(searchParam, "amount").trim()).compareTo(new BigDecimal(KycServer.text(transfer, "amount"))) == 0;
            } catch (NumberFormatException e) {
                match = false;
            }
            transfer.addProperty("verified", match || transfer.get("verified").getAsBoolean());
        }
        result.addProperty("amountMatch", match);
        return result;
    }

    private JsonArray startVideo(JsonObject merchant) {
        JsonObject video = new JsonObject();
        video.addProperty("transactionId", kyc.newId());
        video.addProperty("randNumber", String.format("%04d", random.nextInt(10000)));
        if (!merchant.has("videos")) {
            merchant.add("videos", new JsonObject());
        }
        merchant.getAsJsonObject("videos").add(video.get("transactionId").getAsString(), video.deepCopy());
        JsonArray answer = new JsonArray();
        answer.add(video);
        return answer;
    }

    private boolean uploaded(String url) {
        return url.contains("/") && kyc.files.containsKey(url.substring(url.lastIndexOf('/') + 1));
    }

    /** The video's verification, or nothing when it fails (no such transaction, no video, not the saved photo). */
    private JsonObject verifyVideo(JsonObject merchant, JsonObject data) {
        JsonObject videos = merchant.getAsJsonObject("videos");
        JsonObject video = videos == null ? null : videos.getAsJsonObject(KycServer.text(data, "transactionId"));
        JsonObject photo = merchant.getAsJsonObject("forms").getAsJsonObject("userPhoto");
        if (video == null || !uploaded(KycServer.text(data, "video")) || !KycServer.text(photo, "photoUrl").equals(KycServer.text(data, "matchImage"))) {
            return null;
        }
        video.add("video", data.get("video"));
        video.addProperty("faceMatched", true);
        merchant.add("video", video);
        return KycServer.result(video);
    }

    /** The application's contract (made once), with the address of its e-sign page. */
    private JsonObject contract(JsonObject merchant, Request request) {
        if (!merchant.has("contract")) {
            JsonObject contract = new JsonObject();
            contract.addProperty("id", kyc.newId());
            contract.addProperty("url", "http://" + request.headers.get("host") + KycServer.BASE + "esign/" + KycServer.text(contract, "id"));
            merchant.add("contract", contract);
        }
        JsonObject result = new JsonObject();
        result.add("url", merchant.getAsJsonObject("contract").get("url"));
        return result;
    }

    private Reply sign(Request request) {
        String id = request.path.substring((KycServer.BASE + "esign/").length());
        for (JsonElement element : store.array("kyc_merchants")) {
            JsonObject merchant = element.getAsJsonObject(), contract = merchant.getAsJsonObject("contract");
            if (contract != null && KycServer.text(contract, "id").equals(id)) {
                String name = KycServer.text(kyc.investor(merchant), "invname");
                String text = "KYC application of " + name + "\n" + new GsonBuilder().setPrettyPrinting().create().toJson(merchant.get("forms"))
                        + "\nSigned with Aadhaar e-sign by " + name + " on " + new Date() + "\n";
                String file = kyc.newId() + "-contract.txt";
                kyc.files.put(file, new Request.Part("file", file, "text/plain", text.getBytes(StandardCharsets.UTF_8)));
                contract.addProperty("esignedFile", "http://" + request.headers.get("host") + KycServer.BASE + "files/" + file);
                return Reply.html("<html><body><h1>Contract signed</h1><p>Thank you, " + name + ". You may return to the app.</p></body></html>");
            }
        }
        return Reply.text(404, "No such contract");
    }

    private JsonObject esignData(JsonObject merchant) {
        JsonObject contract = merchant.getAsJsonObject("contract"), result = new JsonObject();
        if (contract != null && contract.has("esignedFile")) {
            result.add("esignedFile", contract.get("esignedFile"));
        }
        return result;
    }

    /** Submits the application when every form is saved, the bank account and video verified and the contract signed; else nothing. */
    private JsonElement submit(JsonObject merchant) {
        JsonObject forms = merchant.getAsJsonObject("forms");
        for (String form : FORMS) {
            if (!forms.has(form)) {
                return null;
            }
        }
        boolean bankVerified = false;
        for (JsonObject transfer : store.where("kyc_transfers", "merchantId", KycServer.text(merchant, "merchantId"))) {
            bankVerified |= transfer.get("verified").getAsBoolean()
                    && KycServer.text(transfer, "account").equals(KycServer.text(forms.getAsJsonObject("bankAccount"), "accountNumber"));
        }
        JsonObject contract = merchant.getAsJsonObject("contract");
        if (!bankVerified || !merchant.has("video") || contract == null || !contract.has("esignedFile")) {
            return null;
        }
        merchant.addProperty("application", "KYC-" + KycServer.text(merchant, "merchantId"));
        kyc.investor(merchant).addProperty("kycstat", "SUBMITTED");
        return merchant.get("application");
    }
}
