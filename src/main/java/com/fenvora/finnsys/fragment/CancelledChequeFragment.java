/*
 * Takes a photo or gallery image of a cancelled cheque, uploads it, and has the server read the
 * account number and IFSC from it into an editable form. It then saves those bank details, starts
 * a penny transfer to that account, and checks an amount the user types against it. The
 * documentState field records progress: setViews redraws the layouts from it, the single proceed
 * button's onClick picks the next call from it, and the network callbacks and backPressed move it.
 * The calls must run in order because each reads what the one before left behind:
 * uploadDocumentResponse feeds execute, the form fields feed updateForm and pennyTransfer, and
 * signzyId feeds verifyBankAccount. When the amount matches, KYCDetailsFragment is added on top of
 * this fragment.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.CancelledChequeFormData;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.CancelledChequeExecuteResponse;
import com.fenvora.finnsys.model.response.PennyTransferExecuteResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.fenvora.finnsys.model.response.VerifyBankAccountExecuteResponse;
import com.google.android.material.textfield.TextInputLayout;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements four callbacks: View.OnClickListener for the proceed button, IDialogCallback for the
 * camera or gallery choice, IFragmentBackPressedListener whose backPressed reports whether it
 * handled the press, and IFragmentVisibleListener to update the host's progress bar.
 */
public class CancelledChequeFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback, IFragmentVisibleListener, View.OnClickListener {
    private TextView tvChangeDocument;
    private RelativeLayout rlForm, rlForm2; // rlForm is shown after the cheque is executed, rlForm2 during penny transfer verification.
    private TextView tvProceed;
    private ImageView imgUploaded, imgDelete;
    /**
     * The account number and IFSC fields are filled from the cheque reading, can then be edited,
     * and are read again by updateForm and pennyTransfer; inputAmount is read only by
     * verifyBankAccount.
     */
    private TextInputLayout inputAccountNumber, inputIfscCode, inputAmount;
    private CardView cvUpload; // Contains "Upload" layout and "Upload Completed" layout
    private LinearLayout llUpload; // "Upload" layout
    private RelativeLayout rlUploadComplete; // "Upload Completed" layout
    private ImageView imgUploadCompleted; // Displays uploaded image in "Upload Completed" layout
    private RelativeLayout rlUploading; // Shown while the document is being uploaded
    private RelativeLayout rlProceed; // Holds the "PROCEED" / "VERIFY & PROCEED" button
    /**
     * Hidden on every redraw and again by the error paths that bring back the proceed button.
     */
    private ProgressBar progressBar;
    /**
     * Content URI handed to the camera as its output target. It is kept across recreation through
     * onSaveInstanceState because the capture result for request 100 is read from this URI, not
     * from the returned intent.
     */
    private Uri mImageUri;
    /**
     * Decides which layouts show and what the proceed button does. It starts at CAPTURE_IMAGE and
     * is moved by setImage, by uploadDocument and its callbacks, by the execute and pennyTransfer
     * callbacks, and by backPressed.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    /**
     * Set only together with the move to UPLOADED, so execute, which is reached only from the
     * UPLOADED state, can read its direct URL.
     */
    private UploadDocumentResponse uploadDocumentResponse;
    /**
     * Reference taken from the pennyTransfer reply and sent back by verifyBankAccount with the
     * entered amount; null until a transfer reply carries one.
     */
    private String signzyId = null;

    public static CancelledChequeFragment newInstance() {
        CancelledChequeFragment fragment = new CancelledChequeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The custom layout is used only when both flags are false. Both layouts must define every
        // id that init looks up, because init calls methods on the found views without null
        // checks.
        if ((!Config.IS_COMMON) && (!Config.IS_CUSTOM_WITH_COMMON_UI)) {
            return inflater.inflate(R.layout.custom_fragment_cancelled_cheque, container, false);
        }
        return inflater.inflate(R.layout.fragment_cancelled_cheque, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the camera URI is restored; documentState and the upload response are not saved, so
        // a recreated fragment starts again at CAPTURE_IMAGE.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }
        // init relies on getView(), which is set by now because onViewCreated runs after
        // onCreateView has returned the view.
        init();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageUri", mImageUri);
    }

    private void init() {
        // Every lookup goes through getView(), so init must run only after the view exists, as it
        // does from onViewCreated.
        cvUpload = getView().findViewById(R.id.cvUpload);
        llUpload = getView().findViewById(R.id.llUpload);
        rlUploadComplete = getView().findViewById(R.id.rlUploadComplete);
        imgUploadCompleted = getView().findViewById(R.id.imgUploadCompleted);
        tvChangeDocument = getView().findViewById(R.id.tvChangeDocument);
        rlForm = getView().findViewById(R.id.rlForm);
        rlForm2 = getView().findViewById(R.id.rlForm2);
        imgUploaded = getView().findViewById(R.id.imgUploaded);
        imgDelete = getView().findViewById(R.id.imgDelete);
        inputAccountNumber = getView().findViewById(R.id.inputAccountNumber);
        inputIfscCode = getView().findViewById(R.id.inputIfscCode);
        inputAmount = getView().findViewById(R.id.inputAmount);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);

        // The change-document link and the upload area open the same photo-source dialog, and the
        // choice comes back through dialogResponse.
        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", CancelledChequeFragment.this);
            }
        });

        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", CancelledChequeFragment.this);
            }
        });

        // The proceed button is routed to this fragment's onClick, which acts on documentState.
        rlProceed.setOnClickListener(this);

        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consumes clicks so they don't reach the views underneath this fragment
            }
        });

        // Draws the layouts for the current state, which is CAPTURE_IMAGE on first creation.
        setViews();
    }

    /**
     * Hides everything, then shows only what the current state needs. Example: in EXECUTED the
     * upload card, the bank-details form and the proceed button show, and the button reads VERIFY
     * & PROCEED. In UPLOADING only the uploading layout shows, so there is no button to press
     * during an upload.
     */
    public void setViews() {
        // cvUpload is null until init has bound the views, so a call made before then does nothing
        // instead of throwing.
        if (cvUpload != null) {
            setViewsToDefaultState();

            switch (documentState) {
                case CAPTURE_IMAGE:
                    cvUpload.setVisibility(View.VISIBLE);
                    llUpload.setVisibility(View.VISIBLE);
                    break;
                case UPLOADING:
                    rlUploading.setVisibility(View.VISIBLE);
                    break;
                case UPLOADED:
                    cvUpload.setVisibility(View.VISIBLE);
                    rlUploadComplete.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    break;
                case EXECUTED:
                    cvUpload.setVisibility(View.VISIBLE);
                    rlForm.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    tvProceed.setText("VERIFY & PROCEED");
                    break;
                case PENNY_TRANSFER:
                    cvUpload.setVisibility(View.VISIBLE);
                    rlForm2.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    tvProceed.setText("VERIFY & PROCEED");
                    break;
            }
        }
    }

    /**
     * Resets every state-dependent view and the button label, so setViews and backPressed can show
     * just what they need without tracking what the previous state showed.
     */
    private void setViewsToDefaultState() {
        cvUpload.setVisibility(View.GONE);
        llUpload.setVisibility(View.GONE);
        rlUploadComplete.setVisibility(View.GONE);
        rlForm.setVisibility(View.GONE);
        rlForm2.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        tvProceed.setText("PROCEED");
    }

    @Override
    public void onClick(View view) {
        // CAPTURE_IMAGE and UPLOADING take no action, and the button is hidden in those states
        // anyway. In EXECUTED and PENNY_TRANSFER nothing is sent until the required fields are
        // filled.
        switch (documentState) {
            case UPLOADED:
                execute();
                break;
            case EXECUTED:
                if (isValidForm()) {
                    updateForm();
                }
                break;
            case PENNY_TRANSFER:
                if (isValidAmount()) {
                    verifyBankAccount();
                }
                break;
        }
    }

    @Override
    public boolean backPressed() {
        // Clears the screen first, then shows the previous stage's layouts directly rather than
        // through setViews.
        setViewsToDefaultState();

        // Example: from EXECUTED or PENNY_TRANSFER the state drops to UPLOADED, and the next
        // proceed tap runs execute again on the same upload. From UPLOADED it drops to
        // CAPTURE_IMAGE and shows the upload area again.
        switch (documentState) {
            case UPLOADED:
                cvUpload.setVisibility(View.VISIBLE);
                llUpload.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                return true;
            case EXECUTED:
            case PENNY_TRANSFER:
                cvUpload.setVisibility(View.VISIBLE);
                rlUploadComplete.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                documentState = DocumentState.UPLOADED;
                return true;
        }

        // CAPTURE_IMAGE and UPLOADING are not handled here and return false.
        return false;
    }

    @Override
    public void dialogResponse(String option, String value) {
        // Option strings are compared without regard to case. The camera needs only the camera
        // permission; when that is missing it is requested with code 15, and
        // onRequestPermissionsResult opens the camera once it is granted.
        if (option.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), "android.permission.CAMERA")) {
                startCameraActivity();
            } else {
                requestPermissions(new String[]{"android.permission.CAMERA"}, 15);
            }
        } else if (option.equalsIgnoreCase("Gallery")) {
            // Both storage permissions are needed. Because && short-circuits, a missing write
            // permission stops the check after getWritePermission, so only its request (code 14)
            // is made at that point.
            if (getWritePermission() && getReadPermission()) {
                openGallery();
            }
        }
    }

    /**
     * Codes 13 and 14 come from the storage helpers and 15 from the camera request. Only the first
     * result is checked, and that is the permission the calling helper found missing. Example:
     * write is missing and request 14 is granted; getReadPermission then either opens the gallery
     * or requests again with 13, and granting that leads to a write check and then the gallery.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 13:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getWritePermission()) {
                        openGallery();
                    }
                }
                break;
            case 14:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getReadPermission()) {
                        openGallery();
                    }
                }
                break;
            case 15:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
        }
    }

    /**
     * The camera writes the full photo to a fixed file in the app's external pictures directory,
     * which overwrites any earlier capture. onActivityResult reads the photo back through
     * mImageUri.
     */
    public void startCameraActivity() {
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.mhcgroup", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, 100);
    }

    public void openGallery() {
        // Picks an image from the shared media store; the chosen item's URI comes back as the
        // result intent's data under request code 101.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), 101);
    }

    /**
     * Returns true only when the read permission is already held. Otherwise it starts an
     * asynchronous request for both storage permissions with code 13 and returns false, and
     * onRequestPermissionsResult carries the flow on.
     */
    public Boolean getReadPermission() {
        if(Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13);
        }
        return false;
    }

    /**
     * Same as getReadPermission, but for write permission, and it uses request code 14 with write
     * listed first so that grantResults[0] refers to write.
     */
    public Boolean getWritePermission() {
        if(Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 14);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed pickers are ignored and leave the state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // The camera's result intent is not used, because EXTRA_OUTPUT was set, so the
                    // bitmap is loaded from the saved URI. A null bitmap is dropped without a
                    // message.
                    Bitmap bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;
                case 101:
                    // Gallery results carry the picked image's URI as the intent data.
                    if (intent != null) {
                        Uri imageURI = intent.getData();
                        Bitmap imageBitmap = Utility.getBitmapFromUri(getContext(), imageURI);
                        setImage(imageBitmap);
                    }
                    break;
            }
        }
    }

    /**
     * Resizes the bitmap, writes it as a JPEG to a fixed file in the cache directory, wraps that
     * file as a multipart part and starts the upload. The state is set to UPLOADING before
     * uploadDocument runs so the uploading layout shows at once; uploadDocument may set it
     * straight back to CAPTURE_IMAGE when offline.
     */
    private void setImage(Bitmap bitmap) {
        try {
            bitmap = Utility.getResizedBitmap(bitmap, 900);

            File file = new File(getActivity().getCacheDir(), "pan_image.jpg");
            // The same cache file is reused and overwritten for each image.
            file.createNewFile();

            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            // The JPEG is encoded into memory first and then written to the file in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
            byte[] bitmapdata = bytearrayoutputstream.toByteArray();

            FileOutputStream fileoutputstream = new FileOutputStream(file);
            fileoutputstream.write(bitmapdata);
            fileoutputstream.flush();
            fileoutputstream.close();

            // The file goes under form field file with the cache file's name, next to the ttl part
            // that uploadDocument adds.
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpg"), file);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), fileBody);

            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(filePart);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }

        // The previews are set whether or not the upload succeeds; they are seen only in the
        // states whose layouts contain them.
        if (bitmap != null) {
            imgUploadCompleted.setImageBitmap(bitmap);
            imgUploaded.setImageBitmap(bitmap);
        }
    }

    /**
     * If there is no connection, a toast is shown and the state goes back to CAPTURE_IMAGE, as
     * when the upload fails.
     */
    private void uploadDocument(MultipartBody.Part filePart) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            // Each request in this fragment authenticates with the token stored in the session
            // under authorization_token.
            String auth_token = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            MultipartBody.Part ttlPart = MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years"));

            RestClient.uploadDocument(auth_token, filePart, ttlPart, new Callback<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // Replies that arrive after the fragment has left its activity are dropped,
                    // because the toasts and getString need an attached context.
                    if (getActivity() != null) {
                        // A response with no body, such as an HTTP error, is handled as a
                        // network failure is.
                        if (response.body() != null) {
                            uploadDocumentResponse = response.body();
                            documentState = DocumentState.UPLOADED;
                            setViews();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            documentState = DocumentState.CAPTURE_IMAGE;
                            setViews();
                        }
                    }
                }

                @Override
                public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
        }
    }

    /**
     * Asks the server to read the uploaded cheque, identified by the direct URL from the upload
     * reply, and copies the account number and IFSC it returns into the form. Only a result that
     * passes isValidExecuteReponse moves the state to EXECUTED. Any other reply leaves the state
     * at UPLOADED with the proceed button showing, so the user can retry or go back and change the
     * image.
     */
    private void execute() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String auth_token = SessionUtil.getValueForKey(getActivity(), "authorization_token");

            DocumentExecuteRequest req = new DocumentExecuteRequest();
            req.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = req.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();

            inputData.setService("identity");
            inputData.setType("cheque");
            inputData.setTask("autoRecognition");

            List<String> imagesList = new ArrayList<>();
            // uploadDocumentResponse is set whenever the state is UPLOADED, and that is the only
            // state whose click reaches here.
            imagesList.add(uploadDocumentResponse.getFile().getDirectURL());
            data.setImages(imagesList);
            data.setProofType("cheque");
            // The request carries no verify data or search parameters; only the image list
            // identifies the cheque.
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());

            inputData.setData(data);
            req.setInputData(inputData);
            req.setArn(Config.getArn(getActivity()));
            req.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            // The progress dialog is dismissed first in both callbacks, even when the fragment is
            // detached.
            Utility.showProgressDialog(getActivity());
            RestClient.executeCancelledCheque(auth_token, req, new Callback<CancelledChequeExecuteResponse>() {
                @Override
                public void onResponse(Call<CancelledChequeExecuteResponse> call, Response<CancelledChequeExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            CancelledChequeExecuteResponse executeResponse = response.body();

                            if ((executeResponse.getObject() != null) && (isValidExecuteReponse(executeResponse.getObject().getResult()))) {
                                CancelledChequeExecuteResponse.Result result = executeResponse.getObject().getResult();

                                // isValidExecuteReponse has already required both values, so these
                                // checks always pass and both fields take the server's reading.
                                if (!TextUtils.isEmpty(result.getAccountNumber())) {
                                    inputAccountNumber.getEditText().setText(result.getAccountNumber());
                                }

                                if (!TextUtils.isEmpty(result.getIfsc())) {
                                    inputIfscCode.getEditText().setText(result.getIfsc());
                                }

                                documentState = DocumentState.EXECUTED;
                                setViews();
                            } else {
                                DialogUtil.showDialog(getActivity(), "Error in processing Cancelled Cheque", "We are unable to process your Cancelled Cheque. Please make sure that the image is not blurred and your Name, Account Number, IFSC Code and Mobile Number are clearly visible.");
                                // Brings back the proceed button so the reading can be retried
                                // without a change of state.
                                progressBar.setVisibility(View.GONE);
                                rlProceed.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            rlProceed.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CancelledChequeExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the account number and IFSC now in the form as bankAccount form data; the user may
     * have corrected them after the reading. A non-empty object in the reply leads straight into
     * pennyTransfer, and the state stays EXECUTED until that transfer returns a reference.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String auth_token = SessionUtil.getValueForKey(getActivity(), "authorization_token");

            UpdateFormRequest req = new UpdateFormRequest();
            req.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            req.setSave("formData");
            req.setType("bankAccount");
            CancelledChequeFormData cancelledChequeFormData = new CancelledChequeFormData();
            // The text is sent as typed, because isValidForm checked only that it is not empty.
            cancelledChequeFormData.setAccountNumber(inputAccountNumber.getEditText().getText().toString());
            cancelledChequeFormData.setIfsc(inputIfscCode.getEditText().getText().toString());
            req.setData(cancelledChequeFormData);
            req.setArn(Config.getArn(getActivity()));
            req.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(auth_token, req, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            // Success is judged only by the object field being a non-empty string;
                            // its content is not used.
                            if (!TextUtils.isEmpty(response.body().getObject())) {
                                pennyTransfer();
                            } else {
                                DialogUtil.showDialog(getActivity(), "Error in processing Bank Details", "We are unable to save your Bank Details. Please try again.");
                                progressBar.setVisibility(View.GONE);
                                rlProceed.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A non-2xx reply has no body, so the message is read from
                            // error.details[0].message in the error JSON. Any missing level or
                            // parse error ends in the catch, which shows the generic error
                            // instead.
                            if (response.errorBody() != null) {
                                try {
                                    JSONObject errorObject = new JSONObject(response.errorBody().string());
                                    DialogUtil.showDialog(getActivity(), "", errorObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts a transfer to the account and IFSC in the form and stores the reference it returns in
     * signzyId. A reply that lacks a reference id, an audit trail or an audit trail value counts
     * as a failure and leaves the state at EXECUTED, so a retry runs updateForm again before the
     * next transfer.
     */
    private void pennyTransfer() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String auth_token = SessionUtil.getValueForKey(getActivity(), "authorization_token");

            DocumentExecuteRequest req = new DocumentExecuteRequest();
            req.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = req.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();

            inputData.setService("nonRoc");
            inputData.setType("bankaccountverifications");
            inputData.setTask("bankTransfer");
            // Images go as an empty list; the account is identified only by the search parameters.
            data.setImages(new ArrayList<>());
            data.setToVerifyData(new Object());
            Map<String, String> searchParam = new HashMap<>();
            searchParam.put("beneficiaryAccount", inputAccountNumber.getEditText().getText().toString());
            searchParam.put("beneficiaryIFSC", inputIfscCode.getEditText().getText().toString());
            data.setSearchParam(searchParam);

            inputData.setData(data);
            req.setInputData(inputData);
            req.setArn(Config.getArn(getActivity()));
            req.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.executePennyTransfer(auth_token, req, new Callback<PennyTransferExecuteResponse>() {
                @Override
                public void onResponse(Call<PennyTransferExecuteResponse> call, Response<PennyTransferExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            PennyTransferExecuteResponse executeResponse = response.body();

                            signzyId = null;
                            if ((executeResponse.getObject() != null) && (executeResponse.getObject().getResult() != null)) {
                                PennyTransferExecuteResponse.Result result = executeResponse.getObject().getResult();

                                // All three values must be present, so a reference id without an
                                // audit trail value is treated as a failed transfer.
                                if (result.getSignzyReferenceId() != null && result.getAuditTrail() != null
                                        && result.getAuditTrail().getValue() != null) {
                                    signzyId = result.getSignzyReferenceId();
                                }
                            }

                            // signzyId is cleared above, so only an id from this response moves the
                            // screen to PENNY_TRANSFER; an earlier transfer's id does not.
                            if (signzyId != null) {
                                documentState = DocumentState.PENNY_TRANSFER;
                                setViews();
                            } else {
                                DialogUtil.showDialog(getActivity(), "Error initiating Penny Transfer", "We are unable to initiate Penny Transfer. Please try again.");
                                progressBar.setVisibility(View.GONE);
                                rlProceed.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            rlProceed.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<PennyTransferExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the amount the user typed together with signzyId from the last transfer. Only a result
     * whose amount match is true opens KYCDetailsFragment. The state stays PENNY_TRANSFER either
     * way, so a wrong amount can be entered again and checked against the same transfer.
     */
    private void verifyBankAccount() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String auth_token = SessionUtil.getValueForKey(getActivity(), "authorization_token");

            DocumentExecuteRequest req = new DocumentExecuteRequest();
            req.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = req.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();

            inputData.setService("nonRoc");
            inputData.setType("bankaccountverifications");
            inputData.setTask("verifyAmount");
            data.setImages(new ArrayList<>());
            data.setToVerifyData(new Object());
            Map<String, String> searchParam = new HashMap<>();
            // The amount goes as raw text, because isValidAmount checked only that it is not
            // empty; no number format is enforced here.
            searchParam.put("amount", inputAmount.getEditText().getText().toString());
            searchParam.put("signzyId", signzyId);
            data.setSearchParam(searchParam);

            inputData.setData(data);
            req.setInputData(inputData);
            req.setArn(Config.getArn(getActivity()));
            req.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.execute(auth_token, req, new Callback<VerifyBankAccountExecuteResponse>() {
                @Override
                public void onResponse(Call<VerifyBankAccountExecuteResponse> call, Response<VerifyBankAccountExecuteResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            VerifyBankAccountExecuteResponse executeResponse = response.body();

                            if ((executeResponse.getObject() != null) && (executeResponse.getObject().getResult() != null)
                                    && (executeResponse.getObject().getResult().getAmountMatch())) {
                                // The next fragment is added on top and put on the back stack
                                // instead of replacing this one, so popping the back stack shows
                                // this fragment again, still in PENNY_TRANSFER.
                                KYCDetailsFragment kycDetailsFragment = KYCDetailsFragment.newInstance();
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .add(R.id.fragment_container, kycDetailsFragment)
                                        .addToBackStack(KYCDetailsFragment.class.getName())
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .commit();
                            } else {
                                DialogUtil.showDialog(getActivity(), "Error in Verifying Bank Account", "We are unable to verify your Bank Account. Please try again.");
                                progressBar.setVisibility(View.GONE);
                                rlProceed.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            rlProceed.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<VerifyBankAccountExecuteResponse> call, Throwable t) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the account number first and then the IFSC, and shows a toast only for the first one
     * that is missing; no format is checked.
     */
    private boolean isValidForm() {
        if (TextUtils.isEmpty(inputAccountNumber.getEditText().getText().toString())) {
            Toast.makeText(getActivity(), "Account Number is required.", Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(inputIfscCode.getEditText().getText().toString())) {
            Toast.makeText(getActivity(), "IFSC Code is required.", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Only emptiness is checked, so any non-empty text passes.
     */
    private boolean isValidAmount() {
        if (TextUtils.isEmpty(inputAmount.getEditText().getText().toString())) {
            Toast.makeText(getActivity(), "Amount is required.", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Name, account number and IFSC must all be non-empty, even though only the last two are
     * copied into the form. Example: a reading with an account number and IFSC but a blank name is
     * rejected, and the error dialog asks for a clearer image.
     */
    private boolean isValidExecuteReponse(CancelledChequeExecuteResponse.Result result) {
        return (result != null)
                && (!TextUtils.isEmpty(result.getName()))
                && (!TextUtils.isEmpty(result.getAccountNumber()))
                && (!TextUtils.isEmpty(result.getIfsc()));
    }

    /**
     * Sets step three on the host's progress bar and calls showHideState with true. The casts
     * require the host to be VideoKYCActivity; any other host makes them throw ClassCastException.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity)getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);
        ((VideoKYCActivity)getActivity()).showHideState(true);
    }

    /**
     * Repeats the host updates from onFragmentVisible on every resume, which includes coming back
     * from the camera or the gallery.
     */
    @Override
    public void onResume() {
        ((VideoKYCActivity)getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);
        ((VideoKYCActivity)getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * Stages in the order they are passed through. UPLOADING is entered once an image is ready,
     * and each later stage only on a successful server reply. A failed upload drops back to
     * CAPTURE_IMAGE, and backPressed steps back to UPLOADED or CAPTURE_IMAGE.
     */
    public enum DocumentState {CAPTURE_IMAGE, UPLOADING, UPLOADED, EXECUTED, PENNY_TRANSFER}
}
