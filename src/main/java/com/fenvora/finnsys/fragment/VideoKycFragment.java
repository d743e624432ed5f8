/*
 * Drives the video stage of a KYC flow as a small state machine held in documentState, where each
 * state decides what setViews shows and what the single proceed button does when tapped. Tapping
 * START requests a transaction and shows its random number; the user then records a front-camera
 * video, which is compressed, uploaded and verified against a stored photo. After verification, a
 * contract link opens in another app, and the user comes back to submit. Submitting checks the
 * e-signed file, sends location forensics and runs the verification engine. Each network step's
 * callback picks the next step or moves documentState back to a state from which the user can
 * retry.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.CreateContractRequest;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.ExecuteVerificationRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.request.UserForensicsFormData;
import com.fenvora.finnsys.model.request.VideoExecuteRequest;
import com.fenvora.finnsys.model.response.CreateContractResponse;
import com.fenvora.finnsys.model.response.ExecuteVerificationResponse;
import com.fenvora.finnsys.model.response.GenerateTransactionIdResponse;
import com.fenvora.finnsys.model.response.IpApiJsonResponse;
import com.fenvora.finnsys.model.response.SaveEsignedContractResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.fenvora.finnsys.model.response.VideoExecuteResponse;
import com.iceteck.silicompressorr.SiliCompressor;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lives inside VideoKYCActivity, which it casts to directly for progress-bar updates and KYC data.
 * It answers the host's back-press and visibility callbacks through the two listener interfaces.
 */
public class VideoKycFragment extends Fragment implements IFragmentBackPressedListener, IFragmentVisibleListener {
    private CardView cvUpload;

    private LinearLayout llUpload;
    private LinearLayout llVideoUploaded;

    private RelativeLayout rlUploading;
    private RelativeLayout rlProceed;
    private LinearLayout llThanks;

    private TextView tvEverifyTitle;
    private TextView tvEverifyInstructions;
    private TextView tvProceed;

    private ProgressBar progressBar;

    /**
     * Absolute path of the file the camera app is told to write to. startCameraActivity sets it,
     * and onActivityResult reads it as the source to compress.
     */
    private String videoPath;
    /**
     * Result of the START request, kept for later steps. showRandomNumberDialog reads the random
     * number from its first entry, and execute reads the transaction id from it, so START must
     * succeed before a recorded video can be verified.
     */
    private GenerateTransactionIdResponse generateTransactionIdResponse;
    /**
     * Current step of the flow. Every callback that changes it calls setViews straight after, so
     * the visible layout and the proceed button's label always follow it.
     */
    private DocumentState documentState = DocumentState.CAPTURE_VIDEO;

    /**
     * Sets the starting state directly on the field, so a caller can resume at a later step, for
     * example UPLOADED, which shows the e-verify screen at once.
     */
    public static VideoKycFragment newInstance(final DocumentState documentState) {
        VideoKycFragment videoKycFragment = new VideoKycFragment();
        videoKycFragment.documentState = documentState;
        return videoKycFragment;
    }

    /**
     * Chooses between two layouts according to the Config flags. Both layouts must define every
     * view id that init looks up, or findViewById returns null and later calls fail.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view;
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            view = inflater.inflate(R.layout.fragment_video_kyc, container, false);
        } else {
            view = inflater.inflate(R.layout.custom_fragment_video_kyc, container, false);
        }
        return view;
    }

    /**
     * Wiring happens here rather than in onCreateView because init reads views through getView(),
     * which is only non-null once the view has been returned.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
    }

    /**
     * Binds all views, installs the proceed handler and then applies the current state. Any state
     * set through newInstance therefore shows on first display.
     */
    private void init() {
        cvUpload = getView().findViewById(R.id.cvUpload);
        llUpload = getView().findViewById(R.id.llUpload);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);
        tvEverifyTitle = getView().findViewById(R.id.tvEverifyTitle);
        tvEverifyInstructions = getView().findViewById(R.id.tvEverifyInstructions);
        llThanks = getView().findViewById(R.id.llThanks);
        llVideoUploaded = getView().findViewById(R.id.llVideoUploaded);

        // One button serves every step. Its branch is chosen first by the label text and only then
        // by documentState.
        rlProceed.setOnClickListener(view -> {
            // The label reads START in CAPTURE_VIDEO, and also after backPressed resets the views
            // in any state. A tap with that label always begins a new transaction, whatever
            // documentState holds.
            if (tvProceed.getText().toString().equalsIgnoreCase("START")) {
                generateTransactionId();
            } else {
                // Going through setViews case by case, the last else is reached with the button
                // visible only in EXECUTED, where the label reads INVEST NOW.
                if (DocumentState.UPLOADED.equals(documentState)) {
                    createContract();
                } else if (DocumentState.CONTRACT_CREATED.equals(documentState)) {
                    saveEsignedContract();
                } else {
                    // fall back to the logged-in investor when no current investor is set
                    if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"))) {
                        SessionUtil.saveValueForKey(getActivity(), "currentInvestorId",
                                SessionUtil.getValueForKey(getActivity(), "investorId"));
                    }

                    // Credentials come from the session, and the screen opened next is decided by
                    // the server's gateway answer.
                    fetchPlatformInvestorInfo();
                }
            }
        });

        setViews();
    }

    /**
     * Asks the server which transaction gateway this platform uses, stores that gateway's fields
     * in the session, then hands over to CreateClientActivity and closes this screen. When there
     * is no connection, nothing happens and no message is shown.
     */
    private void fetchPlatformInvestorInfo() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Map<String, Object> params = new HashMap<>();
            // Each credential is sent only when the session already holds it, so a missing key
            // leaves its parameter out rather than sending null.
            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }

            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            // The svc parameter names the server operation that this generic callService request
            // runs.
            params.put("svc", "gettxngw");

            Utility.showProgressDialog(getActivity());

            // The response arrives as a raw String and is parsed by hand with org.json, not mapped
            // into a model class.
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(),
                    new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            Utility.dismissProgressDialog();
                            // This check skips all handling once the fragment is detached, because
                            // getString and startActivity need an attached activity.
                            if (getActivity() != null && response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body());
                                    int code = jsonObject.getInt("code");
                                    // A code other than 1 is shown to the user. For example, a
                                    // code of 0 gives the generic error text followed by "Get TXN
                                    // GW 0".
                                    if (code == 1) {
                                        // If the results array is empty or GWNAME is missing,
                                        // these calls throw JSONException, and the catch below
                                        // shows the message instead of moving on.
                                        JSONObject jsResult = jsonObject.getJSONArray("results").getJSONObject(0);
                                        String gatewayName = jsResult.getString("GWNAME");

                                        // The gateway name is compared without regard to case, and
                                        // any value other than NSE is treated as BSE. optString
                                        // stores an empty string for any field the result lacks.
                                        if ("NSE".equalsIgnoreCase(gatewayName)) {
                                            SessionUtil.saveValueForKey(getActivity(), "NSE_BROK_CODE", jsResult.optString("NSE_BROK_CODE"));
                                            SessionUtil.saveValueForKey(getActivity(), "NSE_APPL_ID", jsResult.optString("NSE_APPL_ID"));
                                            SessionUtil.saveValueForKey(getActivity(), "NSE_PWD", jsResult.optString("NSE_PWD"));
                                            SessionUtil.saveValueForKey(getActivity(), "NSE_EUIN", jsResult.optString("NSE_EUIN"));
                                        } else {
                                            SessionUtil.saveValueForKey(getActivity(), "BSE_USER_ID", jsResult.optString("BSE_USER_ID"));
                                            SessionUtil.saveValueForKey(getActivity(), "BSE_MEMBER_ID", jsResult.optString("BSE_MEMBER_ID"));
                                            SessionUtil.saveValueForKey(getActivity(), "BSE_PWD", jsResult.optString("BSE_PWD"));
                                            SessionUtil.saveValueForKey(getActivity(), "BSE_EUIN", jsResult.optString("BSE_EUIN"));

                                        }

                                        // The gateway name is stored in every case, so later
                                        // screens can tell which of the two key sets is filled.
                                        SessionUtil.saveValueForKey(getActivity(), "GWNAME", gatewayName);

                                        // isKycFlow tells the next activity that it was opened
                                        // from this flow. Finishing the host removes the KYC
                                        // screens from the back stack.
                                        Intent intent = new Intent(getActivity(), CreateClientActivity.class);
                                        intent.putExtra("isKycFlow", true);
                                        startActivity(intent);
                                        getActivity().finish();

                                    } else {
                                        // The message puts the generic error text, a step tag and
                                        // the server code together, so the failing step can be
                                        // found from the dialog alone.
                                        String errorMessage = getString(R.string.error_generic_with_error_code) + "Get TXN GW " + jsonObject.getInt("code");
                                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error),
                                                errorMessage);
                                    }
                                } catch (JSONException e) {
                                    // Parse failures use the same format, with the exception
                                    // message in place of the code.
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + "Get TXN GW " + e.getMessage();
                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error),
                                            errorMessage);
                                }
                            }
                        }

                        @Override
                        public void onResponseError() {
                            Utility.dismissProgressDialog();
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + "Get TXN GW " + t.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                            }
                        }
                    }));
        }
    }

    /**
     * Public so the host can refresh the screen. Views start hidden from setViewsToDefaultState,
     * and the case for the current state then reveals its own set.
     */
    public void setViews() {
        // This check turns the method into a no-op until init has bound the views, for example if
        // the state changes before the view exists.
        if (cvUpload != null) {
            setViewsToDefaultState();

            // There is no default branch, but every value of DocumentState has a case.
            switch (documentState) {
                case CAPTURE_VIDEO: {
                    cvUpload.setVisibility(View.VISIBLE);
                    llUpload.setVisibility(View.VISIBLE);
                    break;
                }
                // The proceed button is hidden while a file is being compressed or uploaded, so no
                // second flow can start in the meantime.
                case UPLOADING: {
                    rlUploading.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.GONE);
                    break;
                }
                case UPLOADED: {
                    cvUpload.setVisibility(View.VISIBLE);
                    llVideoUploaded.setVisibility(View.VISIBLE);
                    tvEverifyTitle.setText("Video Uploaded");
                    tvEverifyInstructions.setText("Your video was uploaded successfully. Please " +
                            "proceed to e-verify your KYC application.");
                    tvProceed.setText("E-VERIFY KYC DETAILS");
                    break;
                }
                case CONTRACT_CREATED: {
                    cvUpload.setVisibility(View.VISIBLE);
                    llVideoUploaded.setVisibility(View.VISIBLE);
                    tvEverifyTitle.setText("Final Step");
                    tvEverifyInstructions.setText("It's almost done. Please press the \"SUBMIT KYC\" button to submit your KYC application.");
                    tvProceed.setText("SUBMIT KYC");
                    break;
                }
                // The thanks panel is shown, and the label INVEST NOW sends the next tap into the
                // gateway lookup branch of the click handler.
                case EXECUTED: {
                    cvUpload.setVisibility(View.VISIBLE);
                    llThanks.setVisibility(View.VISIBLE);
                    tvProceed.setText("INVEST NOW");
                    // The session flag is written again every time this state is drawn, including
                    // when the fragment is created straight into EXECUTED.
                    SessionUtil.saveValueForKey(getActivity(), "kyc_stat", "SUBMITTED");
                    break;
                }
            }
        }
    }

    /**
     * Resets the screen to its base layout, in which only the proceed button, labelled START, is
     * visible. documentState is left unchanged.
     */
    private void setViewsToDefaultState() {
        cvUpload.setVisibility(View.GONE);
        llUpload.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // This later call wins, so the proceed button ends up visible after the reset.
        rlProceed.setVisibility(View.VISIBLE);
        llVideoUploaded.setVisibility(View.GONE);
        llThanks.setVisibility(View.GONE);
        // The label is what the click handler checks first, so resetting it to START changes what
        // the next tap does.
        tvProceed.setText("START");
    }

    /**
     * Clears the screen back to its default layout without touching documentState. In EXECUTED it
     * also closes the host activity, so a finished flow cannot be opened again by pressing back.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();

        // In every other state the views are reset, and the next tap on START begins a new
        // transaction.
        if (documentState == DocumentState.EXECUTED) {
            getActivity().finish();
        }

        return false;
    }

    /**
     * Request code 15 pairs with the call in showRandomNumberDialog. Only the first grant result
     * is checked because that call asks for a single permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If camera access is denied, or the result array is empty, nothing happens and the user
        // stays on the number dialog's outcome screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 15) {
                startCameraActivity();
            }
        }
    }

    /**
     * Prepares a capture intent that writes to a file in the app's own external Movies folder. It
     * then starts the camera with request code 100, which onActivityResult waits for.
     */
    public void startCameraActivity() {
        // The file name is the same every time, so each recording goes to one fixed path.
        File videoFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "app_video.mp4");
        videoPath = videoFile.getAbsolutePath();
        // FileProvider gives the camera app a content URI that it may write to. The authority must
        // match a provider declared by the app, or getUriForFile throws.
        Uri videoURI = FileProvider.getUriForFile(getActivity(), "com.mhcgroup", videoFile);
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // These three extras are unofficial hints asking for the front camera, and a camera app
        // may ignore any of them.
        videoIntent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        videoIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        videoIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoURI);
        // When no app can handle video capture, the intent is dropped and the user gets no
        // message.
        if (videoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(videoIntent, 100);
        }
    }

    /**
     * Only a successful result for request code 100 starts compression. A cancelled recording
     * leaves the state at CAPTURE_VIDEO.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // Compressed output goes to a subfolder of the same Movies directory.
            File appFiles = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/Silicompressor/videos");
            // mkdirs returns false when the folder already exists, so the isDirectory check lets a
            // second recording go through. Compression is skipped only if the folder can neither
            // be made nor found.
            if (appFiles.mkdirs() || appFiles.isDirectory()) {
                new VideoCompressAsyncTask(getActivity()).execute(videoPath, appFiles.getPath());
            }
        }
    }

    /**
     * Sends the compressed video as a multipart upload. While it runs, the UPLOADING layout stands
     * in for a progress dialog. On success the stored file's direct URL goes to execute. On any
     * failure, including no connection, the state goes back to CAPTURE_VIDEO so the user can
     * record again.
     */
    private void uploadDocument(MultipartBody.Part body) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            // Besides the file part, the call adds a plain-text form part named ttl with the value
            // "3 years", sent with a null file name.
            RestClient.uploadDocument(
                    SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    body,
                    MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years")),
                    new Callback<UploadDocumentResponse>() {
                        @Override
                        public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    UploadDocumentResponse uploadDocumentResponse = response.body();

                                    // The URL returned by the upload is the only link between the
                                    // stored video and the verify request.
                                    execute(uploadDocumentResponse.getFile().getDirectURL());
                                } else {
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + "Upload Document " +
                                            "Response code: " + response.code() + " Response Body is NULL";
                                    if (response.errorBody() != null) {
                                        errorMessage = getString(R.string.error_generic_with_error_code) + "Upload Document " +
                                                Utility.getErrorMessage(response);
                                    }

                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error),
                                            errorMessage);

                                    // Returning to CAPTURE_VIDEO brings back the upload card and
                                    // the START label, so a retry starts from a new transaction.
                                    documentState = DocumentState.CAPTURE_VIDEO;
                                    setViews();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                            if (getActivity() != null) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + "Upload Document " +
                                        t.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);

                                documentState = DocumentState.CAPTURE_VIDEO;
                                setViews();
                            }
                        }
                    });
        } else {
            // The offline path resets the state at once, because the UPLOADING layout would
            // otherwise stay with no button.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_VIDEO;
            setViews();
        }
    }

    /**
     * Turns a compressed file path into a multipart body and starts the upload.
     */
    private void createUploadRequest(final String videoPath) {
        try {
            documentState = DocumentState.UPLOADING;
            setViews();
            // A null path from a failed compression makes new File throw a NullPointerException.
            // The catch below turns that into a return to CAPTURE_VIDEO.
            File file = new File(videoPath);
            RequestBody fileBody = RequestBody.create(MediaType.parse("video/*"), file);
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(body);
        } catch (Exception e) {
            // Any failure while building the body ends here, so the screen never stays in
            // UPLOADING without a request in flight.
            documentState = DocumentState.CAPTURE_VIDEO;
            setViews();
            e.printStackTrace();
        }
    }

    /**
     * Opens a video verification transaction with task start. On success it keeps the response in
     * generateTransactionIdResponse and shows the number from the first returned entry.
     */
    private void generateTransactionId() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            // Service, type and task together select the video-start operation on the server.
            // Merchant, ARN and investor id identify whose transaction it is.
            inputData.setService("video");
            inputData.setType("video");
            inputData.setTask("start");

            inputData.setData(inputData.getData());

            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.generateTransactionId(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    documentExecuteRequest, new Callback<GenerateTransactionIdResponse>() {
                        @Override
                        public void onResponse(Call<GenerateTransactionIdResponse> call, Response<GenerateTransactionIdResponse> response) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    // Stored before the list is checked, so a later execute call
                                    // uses this response even if its list is empty.
                                    generateTransactionIdResponse = response.body();
                                    // An empty or missing list closes the progress dialog with no
                                    // message, leaving the user on the START screen.
                                    if (generateTransactionIdResponse.getObject() != null &&
                                            generateTransactionIdResponse.getObject().size() > 0) {
                                        showRandomNumberDialog();
                                    }
                                } else {
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + "Video Start " +
                                            "Response code: " + response.code() + " Response Body is NULL";
                                    if (response.errorBody() != null) {
                                        errorMessage = getString(R.string.error_generic_with_error_code) + "Video Start " +
                                                Utility.getErrorMessage(response);
                                    }

                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<GenerateTransactionIdResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + "Video Start " +
                                        t.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the transaction's random number in a custom dialog. Its Record Now button leads to the
     * camera, asking for camera permission first when needed.
     */
    private void showRandomNumberDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_video_kyc_random_number, null);
        TextView tvCode = dialogView.findViewById(R.id.tvCode);
        // Only the first entry of the response list is shown, and it is the same entry whose
        // transaction id execute later sends.
        tvCode.setText(generateTransactionIdResponse.getObject().get(0).getRandNumber());
        dialogView.findViewById(R.id.tvRecordNow).setOnClickListener(view -> {
            dialog.dismiss();
            // If the permission is already held, recording starts straight away. Otherwise the
            // request is sent with code 15, which onRequestPermissionsResult turns into the same
            // startCameraActivity call.
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 15);
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Asks the server to verify the uploaded video, using task verify, against the transaction and
     * the user's stored photo. On success it shows the contract dialog. On failure it goes back to
     * CAPTURE_VIDEO. With no connection it only shows a toast and leaves the state as it is.
     */
    private void execute(String url) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            VideoExecuteRequest videoExecuteRequest = new VideoExecuteRequest();
            videoExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            VideoExecuteRequest.InputData inputData = videoExecuteRequest.getInputData();
            VideoExecuteRequest.Data verifyData = inputData.getData();

            inputData.setService("video");
            inputData.setType("video");
            inputData.setTask("verify");

            verifyData.setVideo(url);
            // Depends on generateTransactionIdResponse holding at least one entry, which is true
            // when the START request succeeded in this fragment instance.
            verifyData.setTransactionId(generateTransactionIdResponse.getObject().get(0).getTransactionId());
            // The match image is read from a static field on VideoKYCActivity, so it must be set
            // before the video is verified.
            verifyData.setMatchImage(VideoKYCActivity.userPhotoImageURL);
            verifyData.setType("video");

            inputData.setData(verifyData);

            videoExecuteRequest.setArn(Config.getArn(getActivity()));
            videoExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.executeVideo(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    videoExecuteRequest, new Callback<VideoExecuteResponse>() {
                        @Override
                        public void onResponse(Call<VideoExecuteResponse> call, Response<VideoExecuteResponse> response) {
                            Utility.dismissProgressDialog();

                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    // Any non-null object counts as success. Its contents are not
                                    // examined.
                                    if (response.body().getObject() != null) {
                                        showContractDialog("Video Uploaded", "As per KYC norms, you are required to e-verify your KYC " +
                                                "application using Aadhar OTP. You will now be redirected to the e-verification portal.");
                                    } else {
                                        String errorMessage = getString(R.string.error_generic_with_error_code) + "Video Verify " +
                                                "Response code: " + response.code() + " Video Execute Response is NULL";

                                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);

                                        // A missing object is treated like a failed upload, so the
                                        // user records and uploads again.
                                        documentState = DocumentState.CAPTURE_VIDEO;
                                        setViews();
                                    }
                                } else {
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + "Video Verify " +
                                            "Response code: " + response.code() + " Response Body is NULL";
                                    if (response.errorBody() != null) {
                                        errorMessage = getString(R.string.error_generic_with_error_code) + "Video Verify " +
                                                Utility.getErrorMessage(response);
                                    }

                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);

                                    documentState = DocumentState.CAPTURE_VIDEO;
                                    setViews();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<VideoExecuteResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + "Video Verify " +
                                        t.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                                documentState = DocumentState.CAPTURE_VIDEO;
                                setViews();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog cannot be cancelled, so its only way out is PROCEED, which calls createContract.
     * execute uses it after a verified video, and saveEsignedContract uses it when no e-signed
     * file exists yet.
     */
    private void showContractDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Blocking cancel keeps the user from being left in UPLOADING with no button after the
        // video is verified.
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("PROCEED", (dialog, which) -> createContract())
                .show();
    }

    /**
     * Asks the server to create the contract PDF (service esign, task createPdf) and opens the
     * returned signing URL in an outside app. Success moves to CONTRACT_CREATED. Any response or
     * network failure moves to UPLOADED, whose E-VERIFY button calls this method again.
     */
    private void createContract() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            CreateContractRequest createContractRequest = new CreateContractRequest();
            createContractRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            CreateContractRequest.InputData inputData = createContractRequest.getInputData();
            inputData.setService("esign");
            inputData.setType("");
            inputData.setTask("createPdf");
            // An empty map is sent as data, because the server only needs the investor and
            // merchant identifiers for this task.
            inputData.setData(new HashMap<>());

            createContractRequest.setArn(Config.getArn(getActivity()));
            createContractRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.createContractRequest(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    createContractRequest, new Callback<CreateContractResponse>() {
                        @Override
                        public void onResponse(Call<CreateContractResponse> call, Response<CreateContractResponse> response) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    CreateContractResponse createContractResponse = response.body();
                                    if (createContractResponse.getObject() != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // ACTION_VIEW passes the URL to whatever app handles it,
                                        // usually a browser. The user signs there and then returns
                                        // to this screen.
                                        intent.setData(Uri.parse(createContractResponse.getObject().getResult().getUrl()));
                                        startActivity(intent);

                                        // The state is set right after the outside app is
                                        // launched, so the SUBMIT KYC button is waiting when the
                                        // user comes back.
                                        documentState = DocumentState.CONTRACT_CREATED;
                                        setViews();
                                    } else {
                                        String errorMessage = getString(R.string.error_generic_with_error_code) + "Create Contract " +
                                                "Response code: " + response.code() + " Create Contract Response is NULL";

                                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);

                                        // UPLOADED keeps the verified video and only repeats
                                        // contract creation, not the recording.
                                        documentState = DocumentState.UPLOADED;
                                        setViews();
                                    }
                                } else {
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + "Create Contract " +
                                            "Response code: " + response.code() + " Response Body is NULL";
                                    if (response.errorBody() != null) {
                                        errorMessage = getString(R.string.error_generic_with_error_code) + "Create Contract " +
                                                Utility.getErrorMessage(response);
                                    }

                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);

                                    documentState = DocumentState.UPLOADED;
                                    setViews();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CreateContractResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + "Create Contract " +
                                        t.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);

                                documentState = DocumentState.UPLOADED;
                                setViews();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks with the server (task getEsignData) whether the contract has been signed. If the
     * result holds an e-signed file, the submit chain continues with fetchUserLocation. If not,
     * the contract dialog offers the signing link again. Errors show a dialog and leave the state
     * at CONTRACT_CREATED.
     */
    private void saveEsignedContract() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            DocumentExecuteRequest documentExecuteRequest = new DocumentExecuteRequest();
            documentExecuteRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            DocumentExecuteRequest.InputData inputData = documentExecuteRequest.getInputData();
            inputData.setService("esign");
            inputData.setType("");
            inputData.setTask("getEsignData");

            inputData.setData(inputData.getData());

            documentExecuteRequest.setArn(Config.getArn(getActivity()));
            documentExecuteRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.saveEsignedContractRequest(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    documentExecuteRequest, new Callback<SaveEsignedContractResponse>() {
                        @Override
                        public void onResponse(Call<SaveEsignedContractResponse> call, Response<SaveEsignedContractResponse> response) {
                            Utility.dismissProgressDialog();

                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    SaveEsignedContractResponse saveEsignedContractResponse = response.body();

                                    // Each link of the chain is checked for null, so a missing
                                    // object, result or file all lead to the same re-sign prompt.
                                    if (saveEsignedContractResponse != null && saveEsignedContractResponse.getObject() != null &&
                                            saveEsignedContractResponse.getObject().getResult() != null &&
                                            saveEsignedContractResponse.getObject().getResult().getEsignedFile() != null) {
                                        fetchUserLocation();
                                    } else {
                                        // The PROCEED button of this dialog runs createContract
                                        // again, so a new signing URL is opened.
                                        showContractDialog("E-verification Incomplete", "Oops! looks like your e-verification is not completed." +
                                                " As per KYC norms, you are required to e-verify your KYC application using Aadhar OTP." +
                                                " You will now be redirected to the e-verification portal.");
                                    }
                                } else {
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + "Save Contract " +
                                            "Response code: " + response.code() + " Response Body is NULL";
                                    if (response.errorBody() != null) {
                                        errorMessage = getString(R.string.error_generic_with_error_code) + "Save Contract " +
                                                Utility.getErrorMessage(response);
                                    }

                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<SaveEsignedContractResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + "Save Contract " + t.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the device's network location data and hands the whole response to
     * executeUserForensics. When there is no connection, nothing happens and no message is shown.
     */
    private void fetchUserLocation() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            // This call needs no auth token, unlike the other RestClient calls in this flow.
            RestClient.ipApiJson(new Callback<IpApiJsonResponse>() {
                @Override
                public void onResponse(Call<IpApiJsonResponse> call, Response<IpApiJsonResponse> response) {
                    Utility.dismissProgressDialog();

                    if (getActivity() != null) {
                        if (response.body() != null) {
                            IpApiJsonResponse ipApiJsonResponse = response.body();

                            // The response goes on as it is, with no fields read here.
                            executeUserForensics(ipApiJsonResponse);
                        } else {
                            String errorMessage = getString(R.string.error_generic_with_error_code) + "Fetch Location " +
                                    "Response code: " + response.code() + " Response Body is NULL";
                            if (response.errorBody() != null) {
                                errorMessage = getString(R.string.error_generic_with_error_code) + "Fetch Location " +
                                        Utility.getErrorMessage(response);
                            }

                            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                        }
                    }
                }

                @Override
                public void onFailure(Call<IpApiJsonResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        String errorMessage = getString(R.string.error_generic_with_error_code) + "Fetch Location " + t.getMessage();
                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Saves the location data as form data of type userForensics. The same location object is
     * attached to three page entries (address, bankaccount, video). Any non-null response body
     * then moves on to executeVerification.
     */
    private void executeUserForensics(IpApiJsonResponse ipApiJsonResponse) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            UpdateFormRequest<UserForensicsFormData> updateFormRequest = new UpdateFormRequest<>();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            // Save and type tell the generic update-form endpoint where to store this payload.
            updateFormRequest.setType("userForensics");
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            UserForensicsFormData data = new UserForensicsFormData();
            data.setType("usersData");

            UserForensicsFormData.UserData userData = new UserForensicsFormData.UserData();

            // address user data
            UserForensicsFormData.Data addressData = new UserForensicsFormData.Data();
            // All three entries share one response instance, so they carry the same location.
            addressData.setGeoLocationData(ipApiJsonResponse);
            addressData.setPageName("address");
            userData.setAddress(addressData);

            // bank account user data
            UserForensicsFormData.Data bankAccountData = new UserForensicsFormData.Data();
            bankAccountData.setGeoLocationData(ipApiJsonResponse);
            bankAccountData.setPageName("bankaccount");
            userData.setBankaccount(bankAccountData);

            // video user data
            UserForensicsFormData.Data videoData = new UserForensicsFormData.Data();
            videoData.setGeoLocationData(ipApiJsonResponse);
            videoData.setPageName("video");
            userData.setVideo(videoData);

            data.setUserData(userData);

            // The nested structure is request, then usersData, then one entry per page.
            updateFormRequest.setData(data);

            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    updateFormRequest, new Callback<UpdateFormResponse>() {
                        @Override
                        public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                            Utility.dismissProgressDialog();

                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    // Success is judged only by the body being present, and its
                                    // contents are not read.
                                    executeVerification();
                                } else {
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + "Execute Forensics " +
                                            "Response code: " + response.code() + " Response Body is NULL";
                                    if (response.errorBody() != null) {
                                        errorMessage = getString(R.string.error_generic_with_error_code) + "Execute Forensics " +
                                                Utility.getErrorMessage(response);
                                    }

                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();

                            if (getActivity() != null) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + "Execute Forensics " + t.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                            }
                        }
                    });
        }
    }

    /**
     * Runs the server's verification engine for the investor. A non-empty result string marks the
     * flow as finished: the investor record is updated and the state moves to EXECUTED. Any other
     * outcome goes back to CONTRACT_CREATED, so SUBMIT KYC reruns the chain from
     * saveEsignedContract.
     */
    private void executeVerification() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            ExecuteVerificationRequest executeVerificationRequest = new ExecuteVerificationRequest();
            executeVerificationRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            ExecuteVerificationRequest.InputData inputData = executeVerificationRequest.getInputData();
            inputData.setService("verificationEngine");
            // The merchant id is set on both the outer request and its input data.
            inputData.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            executeVerificationRequest.setArn(Config.getArn(getActivity()));
            executeVerificationRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.executeVerificationRequest(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    executeVerificationRequest, new Callback<ExecuteVerificationResponse>() {
                        @Override
                        public void onResponse(Call<ExecuteVerificationResponse> call, Response<ExecuteVerificationResponse> response) {
                            Utility.dismissProgressDialog();

                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    // An empty string counts as failure just as a null one does,
                                    // because TextUtils.isEmpty treats both alike.
                                    if (!TextUtils.isEmpty(response.body().getObject())) {
                                        updateInvestor();
                                        documentState = DocumentState.EXECUTED;
                                        setViews();
                                    } else {
                                        String errorMessage = getString(R.string.error_generic_with_error_code) + "Execute Verification " +
                                                "Response code: " + response.code() + " Execute Verification Response is NULL";
                                        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);

                                        // Going back to CONTRACT_CREATED keeps the signed contract
                                        // and only repeats the submit chain.
                                        documentState = DocumentState.CONTRACT_CREATED;
                                        setViews();
                                    }
                                } else {
                                    String errorMessage = getString(R.string.error_generic_with_error_code) + "Execute Verification " +
                                            "Response code: " + response.code() + " Response Body is NULL";
                                    if (response.errorBody() != null) {
                                        errorMessage = getString(R.string.error_generic_with_error_code) + "Execute Verification " +
                                                Utility.getErrorMessage(response);
                                    }

                                    DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);

                                    documentState = DocumentState.CONTRACT_CREATED;
                                    setViews();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ExecuteVerificationResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                String errorMessage = getString(R.string.error_generic_with_error_code) + "Execute Verification " +
                                        t.getMessage();
                                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);

                                documentState = DocumentState.CONTRACT_CREATED;
                                setViews();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the KYC details gathered by the host to the generic service as an updateinvestor
     * request. Every callback is empty, so the result is ignored, and EXECUTED is set by the
     * caller without waiting for it.
     */
    private void updateInvestor() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {

            Map<String, Object> params = new HashMap<>();

            if (SessionUtil.hasKey(getActivity(), "username")) {
                params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
            }
            if (SessionUtil.hasKey(getActivity(), "password")) {
                params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
            }

            params.put("svc", "updateinvestor");

            // The KYC fields are added only when the host is VideoKYCActivity. Otherwise just the
            // credentials, svc and forceupdate are sent.
            if (getActivity() instanceof VideoKYCActivity) {
                params.put("invname", ((VideoKYCActivity) getActivity()).kycData.invName);
                params.put("gender", ((VideoKYCActivity) getActivity()).kycData.invGender);

                // An empty birth date is left out. A date that parses with
                // VideoKYCActivity.dateFormat is rewritten to dd-MMM-yyyy, and any other value is
                // sent unchanged.
                if (!TextUtils.isEmpty(((VideoKYCActivity) getActivity()).kycData.invDob)) {
                    params.put("invdob", DateUtils.isValidDate(((VideoKYCActivity) getActivity()).kycData.invDob,
                            VideoKYCActivity.dateFormat) ? DateUtils.changeDateFormat(((VideoKYCActivity) getActivity()).kycData.invDob,
                            VideoKYCActivity.dateFormat, "dd-MMM-yyyy") : ((VideoKYCActivity) getActivity()).kycData.invDob);
                }

                params.put("invpan", ((VideoKYCActivity) getActivity()).kycData.invPan);
                params.put("add1", ((VideoKYCActivity) getActivity()).kycData.invAddress);
                params.put("city", ((VideoKYCActivity) getActivity()).kycData.invCity);
                params.put("state", ((VideoKYCActivity) getActivity()).kycData.invState);
                params.put("pincode", ((VideoKYCActivity) getActivity()).kycData.invPincode);
                params.put("birth_place", ((VideoKYCActivity) getActivity()).kycData.invBirthPlace);
                params.put("income", ((VideoKYCActivity) getActivity()).kycData.invIncome);
            }

            // forceupdate is sent as the integer 1, not a string, because params holds Object
            // values.
            params.put("forceupdate", 1);

            // Nothing is shown or changed for success, error or failure.
            RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(),
                    new GenericResponseInterface<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {

                        }

                        @Override
                        public void onResponseError() {

                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {

                        }
                    }));
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks step four on the host's progress bar and shows it. The cast assumes the host is
     * VideoKYCActivity and fails otherwise.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((VideoKYCActivity) getActivity()).showHideState(true);
    }

    /**
     * Repeats the progress-bar update on every resume, including return from the camera or from
     * the signing app, so step four stays shown.
     */
    @Override
    public void onResume() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.FOUR);
        ((VideoKYCActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * Compresses the recorded video off the main thread. execute must receive the source path
     * first and the output folder second. The result path goes to createUploadRequest on the main
     * thread, and a failed compression gives null.
     */
    class VideoCompressAsyncTask extends AsyncTask<String, String, String> {

        Context mContext;

        public VideoCompressAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Utility.showProgressDialog(mContext);
        }

        @Override
        protected String doInBackground(String... paths) {
            String filePath = null;
            try {
                // paths[0] is the camera's output file and paths[1] is the Silicompressor folder
                // made in onActivityResult. The returned string is the path of the new compressed
                // file.
                filePath = SiliCompressor.with(mContext).compressVideo(paths[0], paths[1]);
            } catch (URISyntaxException e) {
                Utility.dismissProgressDialog();
                ((Activity) mContext).runOnUiThread(() -> Toast.makeText(mContext, mContext.getString(R.string.generic_error), Toast.LENGTH_LONG).show());
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String compressedFilePath) {
            super.onPostExecute(compressedFilePath);
            Utility.dismissProgressDialog();
            // This is the hand-off into the upload chain. createUploadRequest moves the screen to
            // UPLOADING.
            createUploadRequest(compressedFilePath);
        }
    }

    // Document State
    public enum DocumentState {
        /**
         * The usual forward order is CAPTURE_VIDEO, UPLOADING, UPLOADED or CONTRACT_CREATED, then
         * EXECUTED. Failed steps move back to CAPTURE_VIDEO, UPLOADED or CONTRACT_CREATED,
         * depending on how much work can be kept.
         */
        CAPTURE_VIDEO,
        UPLOADING,
        UPLOADED,
        CONTRACT_CREATED,
        EXECUTED
    }
}
