/*
 * The app's server calls. Each server address is a setting in the resources; one Retrofit client
 * is kept per address. String bodies go through the scalars converter, model bodies through Gson.
 * Callbacks run on the main thread, as Retrofit does on a device.
 */
package com.fenvora.finnsys.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvora.finnsys.FinnsysApplication;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.common.URLConstants;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.fenvora.finnsys.model.request.ChannelLoginRequest;
import com.fenvora.finnsys.model.request.CreateContractRequest;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.ExecuteVerificationRequest;
import com.fenvora.finnsys.model.request.OnboardingLoginRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.request.VideoExecuteRequest;
import com.fenvora.finnsys.model.response.AadhaarExecuteResponse;
import com.fenvora.finnsys.model.response.CancelledChequeExecuteResponse;
import com.fenvora.finnsys.model.response.ChannelLoginResponse;
import com.fenvora.finnsys.model.response.CreateContractResponse;
import com.fenvora.finnsys.model.response.DLExecuteResponse;
import com.fenvora.finnsys.model.response.ExecutePOIResponse;
import com.fenvora.finnsys.model.response.ExecuteVerificationResponse;
import com.fenvora.finnsys.model.response.GenerateTransactionIdResponse;
import com.fenvora.finnsys.model.response.IpApiJsonResponse;
import com.fenvora.finnsys.model.response.OnboardingLoginResponse;
import com.fenvora.finnsys.model.response.PassportExecuteResponse;
import com.fenvora.finnsys.model.response.PennyTransferExecuteResponse;
import com.fenvora.finnsys.model.response.SaveEsignedContractResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.fenvora.finnsys.model.response.VerifyBankAccountExecuteResponse;
import com.fenvora.finnsys.model.response.VideoExecuteResponse;
import com.fenvora.finnsys.model.nse.CreateCustomerRequest;
import com.fenvora.finnsys.model.nse.IinDetailsRequest;
import com.fenvora.finnsys.model.request.AccountRequest;
import com.fenvora.finnsys.model.request.BseAccountRequest;
import com.fenvora.finnsys.model.response.AccountCreateResponse;
import com.fenvora.finnsys.model.response.BaseResponse;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Each public method builds or reuses the client for its address, makes the service proxy and
 * enqueues the call, returning at once; results arrive later through the given callback, or for
 * the Observable methods when subscribed.
 */
public class RestClient {

    /**
     * Keyed by the exact base-URL string, so two spellings of one address get two clients; only
     * create touches it, under its lock.
     */
    private static final Map<String, Retrofit> clients = new HashMap<>();

    /**
     * Form-encoded POSTs relative to the app server's address, whose answers come back as raw text
     * through the scalars converter; a null key or value in the map makes Retrofit throw when the
     * call is built.
     */
    interface AppService {
        @FormUrlEncoded
        @POST("login.php")
        Call<String> login(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("service.php")
        Call<String> service(@FieldMap Map<String, Object> params);

        @FormUrlEncoded
        @POST("version.php")
        Call<String> version(@FieldMap Map<String, Object> params);

        /**
         * The page name fills the path, so one method reaches any script beside the base address;
         * callFinnsysParent uses it against the parent folder.
         */
        @FormUrlEncoded
        @POST("{page}")
        Call<String> page(@Path("page") String page, @FieldMap Map<String, Object> params);
    }

    interface KycStatusService {
        /**
         * Three query parameters, and Gson reads the answer into CheckKycResponse; Retrofit leaves
         * out a query parameter whose value is null.
         */
        @GET("status")
        Call<CheckKycResponse> status(@Query("arn") String arn, @Query("investorId") String investorId, @Query("pan") String pan);
    }

    /** The KYC service: logins, uploads, forms, and its tasks (executes) such as recognition. */
    interface KycService {
        /**
         * Every call in this service except channelLogin sends a header named Authorization; for
         * onboardingLogin it carries the id that is passed in, and for the rest the token.
         */
        @POST("channels/login")
        Call<ChannelLoginResponse> channelLogin(@Body ChannelLoginRequest request);

        @POST("onboardings/login")
        Call<OnboardingLoginResponse> onboardingLogin(@Header("Authorization") String id, @Body OnboardingLoginRequest request);

        /**
         * Two multipart parts, the file and its ttl, both built by the caller.
         */
        @Multipart
        @POST("files")
        Call<UploadDocumentResponse> uploadDocument(@Header("Authorization") String token, @Part MultipartBody.Part file, @Part MultipartBody.Part ttl);

        @POST("forms")
        Call<UpdateFormResponse> updateForm(@Header("Authorization") String token, @Body UpdateFormRequest request);

        /**
         * All of these share the one "executes" path; the request body tells the server which task
         * to run, and each method's declared response type decides which Gson model the same
         * endpoint's JSON is read into.
         */
        @POST("executes")
        Call<ExecutePOIResponse> executePOI(@Header("Authorization") String token, @Body DocumentExecuteRequest request);

        @POST("executes")
        Call<AadhaarExecuteResponse> executeAadhaar(@Header("Authorization") String token, @Body DocumentExecuteRequest request);

        @POST("executes")
        Call<PassportExecuteResponse> executePassport(@Header("Authorization") String token, @Body DocumentExecuteRequest request);

        @POST("executes")
        Call<DLExecuteResponse> executeDL(@Header("Authorization") String token, @Body DocumentExecuteRequest request);

        @POST("executes")
        Call<CancelledChequeExecuteResponse> executeCancelledCheque(@Header("Authorization") String token, @Body DocumentExecuteRequest request);

        @POST("executes")
        Call<PennyTransferExecuteResponse> executePennyTransfer(@Header("Authorization") String token, @Body DocumentExecuteRequest request);

        @POST("executes")
        Call<VerifyBankAccountExecuteResponse> execute(@Header("Authorization") String token, @Body DocumentExecuteRequest request);

        @POST("executes")
        Call<GenerateTransactionIdResponse> generateTransactionId(@Header("Authorization") String token, @Body DocumentExecuteRequest request);

        @POST("executes")
        Call<VideoExecuteResponse> executeVideo(@Header("Authorization") String token, @Body VideoExecuteRequest request);

        @POST("executes")
        Call<CreateContractResponse> createContract(@Header("Authorization") String token, @Body CreateContractRequest request);

        @POST("executes")
        Call<SaveEsignedContractResponse> saveEsignedContract(@Header("Authorization") String token, @Body DocumentExecuteRequest request);

        @POST("executes")
        Call<ExecuteVerificationResponse> executeVerification(@Header("Authorization") String token, @Body ExecuteVerificationRequest request);
    }

    interface IpApiService {
        @GET("json")
        Call<IpApiJsonResponse> ipApiJson();
    }

    /** The NSE gateway proxy: apiName picks the call; the caller encodes baseUrl itself. */
    interface NseService {
        /**
         * The body is declared as Object, so Gson writes it by its runtime class and one method
         * carries both the IIN-details and the create-customer requests.
         */
        @POST("gateway")
        Call<String> call(@QueryMap(encoded = true) Map<String, Object> params, @Body Object request);

        /**
         * No body; the request runs only when the Observable is subscribed to.
         */
        @POST("gateway")
        Observable<String> master(@QueryMap(encoded = true) Map<String, Object> params);
    }

    /** The fund gateway's NSE account call, and the BSE masters and client registration. */
    interface GatewayService {
        @POST
        Call<AccountCreateResponse> createTxnAccount(@Url String url, @Body AccountRequest request);

        /**
         * Relative to the BSE address, so the page names a file or path under it.
         */
        @GET("{page}")
        Observable<String> getBseMaster(@Path("page") String page);

        @POST("account")
        Call<BaseResponse> createBseAccount(@Body BseAccountRequest request);
    }

    /**
     * One Retrofit client per base address, built on first use; synchronized so two threads cannot
     * build two clients for the same address. Retrofit's builder throws on a base address that
     * does not end in "/", so every setting used here needs that slash.
     */
    static synchronized <S> S create(String baseUrl, Class<S> serviceClass) {
        Retrofit retrofit = clients.get(baseUrl);
        if (retrofit == null) {
            // Scalars comes before Gson because Gson takes any type: String bodies go to scalars
            // first and everything else falls through to Gson. Each callback is posted to the main
            // looper through a new Handler, so it runs on the main thread after the current
            // message.
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            // Later calls with the same address reuse this client and its connection setup.
            clients.put(baseUrl, retrofit);
        }
        // A new service proxy on every call; Retrofit keeps the parsed methods with the client.
        return retrofit.create(serviceClass);
    }

    /**
     * The app server's address comes from URLConstants with the caller's context.
     */
    private static AppService appService(Context context) {
        return create(URLConstants.getBaseUrl(context), AppService.class);
    }

    public static void callLogin(Context context, Map<String, Object> params, Callback<String> callback) {
        appService(context).login(params).enqueue(callback);
    }

    public static void callService(Context context, Map<String, Object> params, Callback<String> callback) {
        appService(context).service(params).enqueue(callback);
    }

    public static void checkVersion(Context context, Map<String, Object> params, Callback<String> callback) {
        appService(context).version(params).enqueue(callback);
    }

    /**
     * The address is a string resource read through FinnsysApplication's context, so this and the
     * other resource-based calls below need the Application's onCreate to have run.
     */
    public static void checkKYCStatus(String arn, String investorId, String pan, Callback<CheckKycResponse> callback) {
        create(FinnsysApplication.getContext().getString(R.string.kyc_status_url), KycStatusService.class)
                .status(arn, investorId, pan).enqueue(callback);
    }

    /**
     * Every KYC call goes through this one client.
     */
    private static KycService kycService() {
        return create(FinnsysApplication.getContext().getString(R.string.kyc_url), KycService.class);
    }

    /**
     * A GET of "json" on the IP lookup service, read by Gson into IpApiJsonResponse.
     */
    public static void ipApiJson(Callback<IpApiJsonResponse> callback) {
        create(FinnsysApplication.getContext().getString(R.string.ip_api_url), IpApiService.class).ipApiJson().enqueue(callback);
    }

    public static void channelLogin(ChannelLoginRequest request, Callback<ChannelLoginResponse> callback) {
        kycService().channelLogin(request).enqueue(callback);
    }

    public static void onboardingLogin(String id, OnboardingLoginRequest request, Callback<OnboardingLoginResponse> callback) {
        kycService().onboardingLogin(id, request).enqueue(callback);
    }

    public static void uploadDocument(String token, MultipartBody.Part file, MultipartBody.Part ttl, Callback<UploadDocumentResponse> callback) {
        kycService().uploadDocument(token, file, ttl).enqueue(callback);
    }

    public static void updateForm(String token, UpdateFormRequest request, Callback<UpdateFormResponse> callback) {
        kycService().updateForm(token, request).enqueue(callback);
    }

    public static void executePOI(String token, DocumentExecuteRequest request, Callback<ExecutePOIResponse> callback) {
        kycService().executePOI(token, request).enqueue(callback);
    }

    public static void executeAadhaar(String token, DocumentExecuteRequest request, Callback<AadhaarExecuteResponse> callback) {
        kycService().executeAadhaar(token, request).enqueue(callback);
    }

    public static void executePassport(String token, DocumentExecuteRequest request, Callback<PassportExecuteResponse> callback) {
        kycService().executePassport(token, request).enqueue(callback);
    }

    public static void executeDL(String token, DocumentExecuteRequest request, Callback<DLExecuteResponse> callback) {
        kycService().executeDL(token, request).enqueue(callback);
    }

    public static void executeCancelledCheque(String token, DocumentExecuteRequest request, Callback<CancelledChequeExecuteResponse> callback) {
        kycService().executeCancelledCheque(token, request).enqueue(callback);
    }

    public static void executePennyTransfer(String token, DocumentExecuteRequest request, Callback<PennyTransferExecuteResponse> callback) {
        kycService().executePennyTransfer(token, request).enqueue(callback);
    }

    /** Checks the amount of a penny transfer. */
    public static void execute(String token, DocumentExecuteRequest request, Callback<VerifyBankAccountExecuteResponse> callback) {
        // Same "executes" path as the other tasks, read into VerifyBankAccountExecuteResponse.
        kycService().execute(token, request).enqueue(callback);
    }

    public static void generateTransactionId(String token, DocumentExecuteRequest request, Callback<GenerateTransactionIdResponse> callback) {
        kycService().generateTransactionId(token, request).enqueue(callback);
    }

    public static void executeVideo(String token, VideoExecuteRequest request, Callback<VideoExecuteResponse> callback) {
        kycService().executeVideo(token, request).enqueue(callback);
    }

    public static void createContractRequest(String token, CreateContractRequest request, Callback<CreateContractResponse> callback) {
        kycService().createContract(token, request).enqueue(callback);
    }

    public static void saveEsignedContractRequest(String token, DocumentExecuteRequest request, Callback<SaveEsignedContractResponse> callback) {
        kycService().saveEsignedContract(token, request).enqueue(callback);
    }

    public static void executeVerificationRequest(String token, ExecuteVerificationRequest request, Callback<ExecuteVerificationResponse> callback) {
        kycService().executeVerification(token, request).enqueue(callback);
    }

    /**
     * The params carry the apiName and the other query values, already encoded by the caller.
     */
    public static void callIinDetails(IinDetailsRequest request, Map<String, Object> params, Callback<String> callback) {
        create(FinnsysApplication.getContext().getString(R.string.nse_gateway_url), NseService.class).call(params, request).enqueue(callback);
    }

    /**
     * Returns the Observable without starting it; the request runs on subscription.
     */
    public static Observable<String> fetchNseMaster(Map<String, Object> params) {
        return create(FinnsysApplication.getContext().getString(R.string.nse_gateway_url), NseService.class).master(params);
    }

    /**
     * Same gateway call as callIinDetails, with the create-customer model as the body.
     */
    public static void callCreateCustomer(CreateCustomerRequest request, Map<String, Object> params, Callback<String> callback) {
        create(FinnsysApplication.getContext().getString(R.string.nse_gateway_url), NseService.class).call(params, request).enqueue(callback);
    }

    /**
     * Also returns an unstarted Observable, fetched relative to the BSE address.
     */
    public static Observable<String> getBseMaster(String page) {
        return create(FinnsysApplication.getContext().getString(R.string.bse_url), GatewayService.class).getBseMaster(page);
    }

    public static void createBseAccount(BseAccountRequest request, Callback<BaseResponse> callback) {
        create(FinnsysApplication.getContext().getString(R.string.bse_url), GatewayService.class).createBseAccount(request).enqueue(callback);
    }

    /** The fund gateway's address in the code is mapped onto its setting. */
    public static void createTxnAccount(String url, AccountRequest request, Callback<AccountCreateResponse> callback) {
        String gateway = FinnsysApplication.getContext().getString(R.string.fund_gateway_url);
        // Every occurrence of the fixed gateway prefix is replaced by the setting, so the prefix
        // followed by a path becomes the setting followed by that same path; a url without the
        // prefix passes unchanged and @Url uses it as is.
        create(gateway, GatewayService.class).createTxnAccount(url.replace("https://api.fundgateway.example:81/", gateway), request).enqueue(callback);
    }

    /** A page of the app server's parent folder. */
    public static void callFinnsysParent(String page, Map<String, Object> params, Callback<String> callback) {
        // Every "app/" in the base address is removed, so a base ending in "/app/" turns into its
        // parent folder ending in "/"; the new string is its own key, so it gets its own client.
        create(URLConstants.getBaseUrl(FinnsysApplication.getContext()).replace("app/", ""), AppService.class).page(page, params).enqueue(callback);
    }
}
