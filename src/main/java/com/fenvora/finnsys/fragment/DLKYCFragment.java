/*
 * Runs a driving-licence address-proof step: the user captures or picks a photo, the fragment
 * uploads it, asks the server to recognise it twice (as address and as correspondence address
 * proof), fills an editable form from the second result, then saves the form twice before opening
 * the KYC details screen. One DocumentState field decides which panels are visible; setViews
 * redraws from it, network callbacks move it forward and backPressed moves it back one stage. The
 * photo source choice arrives in dialogResponse, permission and activity results come back by
 * request code, and setImage hands the written JPEG to uploadDocument. The order matters: execute
 * needs uploadDocumentResponse from a finished upload, and updateForm reads the fields filled
 * after recognition.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DateUtils;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IAddressKYCListener;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.DLFormData;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.DLExecuteResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the back-press listener so the host can ask it to undo one stage, and the dialog
 * callback so it receives the camera or gallery choice from DialogUtil.dialogTakePhoto.
 */
public class DLKYCFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback {

    /**
     * Also the marker for bound views: setViews does nothing while this is still null.
     */
    private CardView cvUpload;

    private LinearLayout llUpload;

    private TextView tvChangeDocument;

    /**
     * Gets the same bitmap as imgUploaded in setImage; this one sits in the upload-complete panel.
     */
    private ImageView imgUploadCompleted;

    private ImageView imgUploaded;

    private ImageView imgDelete;

    private RelativeLayout rlUploadComplete;

    /**
     * Holds the editable recognised fields and is shown only in the EXECUTED state.
     */
    private RelativeLayout rlForm;

    private TextInputLayout inputName;

    private TextInputLayout inputIssueDate;

    private TextInputLayout inputExpiryDate;

    private TextInputLayout inputNumber;

    private TextInputLayout inputAddress;

    private TextInputLayout inputCity;

    private TextInputLayout inputDistrict;

    private TextInputLayout inputState;

    private TextInputLayout inputPinCode;

    private TextInputLayout inputDOB;

    private RelativeLayout rlUploading;

    /**
     * The single action button; what a tap does depends on the current text of tvProceed.
     */
    private RelativeLayout rlProceed;

    /**
     * Its text is the button's mode: "PROCEED" runs recognition, anything else validates and saves
     * the form. setViews sets it to "VERIFY & PROCEED" only in EXECUTED.
     */
    private TextView tvProceed;

    private ProgressBar progressBar;

    /**
     * Stages in the order the flow passes through them; the network callbacks advance the state
     * and backPressed steps it back.
     */
    public enum DocumentState {
        CAPTURE_IMAGE, UPLOADING, UPLOADED, EXECUTED;
    }

    /**
     * Survives view recreation because it lives on the fragment; init ends with setViews, so a
     * rebuilt view shows this state.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;

    /**
     * Set just before the camera is launched and read again for request 100, because the capture
     * is written to this URI rather than returned in the result intent.
     */
    private Uri mImageUri;

    /**
     * Called without a null check on upload success and on back from UPLOADED, so
     * setAddressKYCListener must be called before either can happen.
     */
    private IAddressKYCListener addressKYCListener;

    /**
     * Holds the server reply for the uploaded image; both recognition requests send its direct
     * URL, so it must be set before execute runs.
     */
    private UploadDocumentResponse uploadDocumentResponse;

    /**
     * Takes no arguments; the listener is supplied afterwards through setAddressKYCListener.
     */
    public static DLKYCFragment newInstance() {
        DLKYCFragment fragment = new DLKYCFragment();
        return fragment;
    }

    public void setAddressKYCListener(IAddressKYCListener addressKYCListener) {
        this.addressKYCListener = addressKYCListener;
    }

    /**
     * Picks one of two layouts from the Config flags; both layouts must contain every id that init
     * looks up, or a field stays null.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI)
            return inflater.inflate(R.layout.fragment_driving_licence, container, false);
        else
            return inflater.inflate(R.layout.custom_fragment_driving_licence, container, false);
    }

    /**
     * init runs here rather than in onCreateView because it reads through getView(), which is only
     * set once onCreateView has returned.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    /**
     * Binds every view, wires the three click listeners and ends with setViews, so the first
     * screen matches documentState.
     */
    private void init() {
        cvUpload = getView().findViewById(R.id.cvUpload);
        llUpload = getView().findViewById(R.id.llUpload);
        rlUploadComplete = getView().findViewById(R.id.rlUploadComplete);
        imgUploadCompleted = getView().findViewById(R.id.imgUploadCompleted);
        tvChangeDocument = getView().findViewById(R.id.tvChangeDocument);
        rlForm = getView().findViewById(R.id.rlForm);
        imgUploaded = getView().findViewById(R.id.imgUploaded);
        imgDelete = getView().findViewById(R.id.imgDelete);
        inputName = getView().findViewById(R.id.inputName);
        inputIssueDate = getView().findViewById(R.id.inputIssueDate);
        inputExpiryDate = getView().findViewById(R.id.inputExpiryDate);
        inputNumber = getView().findViewById(R.id.inputNumber);
        inputPinCode = getView().findViewById(R.id.inputPinCode);
        inputAddress = getView().findViewById(R.id.inputAddress);
        inputDOB = getView().findViewById(R.id.inputDOB);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);
        inputCity = getView().findViewById(R.id.inputCity);
        inputDistrict = getView().findViewById(R.id.inputDistrict);
        inputState = getView().findViewById(R.id.inputState);

        // The change-document link and the empty upload area open the same source dialog; the
        // user's pick comes back through dialogResponse.
        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", DLKYCFragment.this);
            }
        });

        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", DLKYCFragment.this);
            }
        });

        // The label decides the action: in UPLOADED it reads "PROCEED" and starts recognition, in
        // EXECUTED it reads "VERIFY & PROCEED" and the form is validated before saving.
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvProceed.getText().toString().equalsIgnoreCase("PROCEED")) {
                    execute();
                } else {
                    if (isValidForm()) {
                        updateForm();
                    }
                }
            }
        });

        setViews();
    }

    /**
     * Turns a text field into a date field: typing is disabled and a tap or focus opens a
     * DatePickerDialog seeded with the field's current date, or today. Called once per date field
     * after recognition; each call builds a new dialog and replaces the field's listeners.
     */
    private void setDatePicker(final TextInputLayout inputLayout) {
        // TYPE_NULL keeps the soft keyboard away, so the picker is the only way to change the
        // text.
        inputLayout.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar calendar = Calendar.getInstance();
        // Text that does not parse in VideoKYCActivity.dateFormat gives null and leaves the
        // calendar on today; an empty field also starts on today.
        if (!TextUtils.isEmpty(inputLayout.getEditText().getText().toString())) {
            Date currentDate = DateUtils.getDateFromString(inputLayout.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if (currentDate != null) {
                calendar.setTimeInMillis(currentDate.getTime());
            }
        }
        if (calendar == null) calendar = Calendar.getInstance();
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The chosen date is written back in the same format used to parse it, so
                // reopening the picker starts on the last chosen date.
                Calendar selectedDate = DateUtils.getDate(year, month, dayOfMonth);
                inputLayout.getEditText().setText(DateUtils.getFormattedDate(selectedDate.getTimeInMillis(), VideoKYCActivity.dateFormat));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Only the expiry date may lie in the future
        if (inputLayout.getEditText() != inputExpiryDate.getEditText()) {
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }
        // Opening on focus as well as on click makes the picker appear however the field is
        // entered.
        inputLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        inputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) datePickerDialog.show();
            }
        });
    }

    /**
     * Hides everything, then shows only the panels for documentState; public so it can be called
     * from outside, and the cvUpload check skips it before init has bound the views.
     */
    public void setViews() {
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
            }
        }
    }

    /**
     * Resets every panel to GONE and the button label to "PROCEED"; both setViews and backPressed
     * start from this.
     */
    private void setViewsToDefaultState() {
        cvUpload.setVisibility(View.GONE);
        llUpload.setVisibility(View.GONE);
        rlUploadComplete.setVisibility(View.GONE);
        rlForm.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        tvProceed.setText("PROCEED");
    }

    /**
     * Steps one stage back and returns true when it did, so the host knows the press was consumed.
     * From CAPTURE_IMAGE or UPLOADING it hides the panels and returns false, leaving the press to
     * the host.
     */
    @Override
    public boolean backPressed() {
        boolean stateChanged = false;
        setViewsToDefaultState();
        switch (documentState) {
            case UPLOADING:
                break;
            case UPLOADED:
                cvUpload.setVisibility(View.VISIBLE);
                llUpload.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                // Shows the dropdown again that the upload success callback hid.
                addressKYCListener.showHideDropdown(true);
                stateChanged = true;
                break;
            case EXECUTED:
                cvUpload.setVisibility(View.VISIBLE);
                rlUploadComplete.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                // Form text is kept, so going forward again and tapping Proceed reruns
                // recognition, and non-empty results overwrite those fields.
                documentState = DocumentState.UPLOADED;
                stateChanged = true;
                break;
        }
        return stateChanged;
    }

    /**
     * Expects "Camera" or "Gallery"; value is not read. Without the camera permission it
     * asks with code 15, and the flow resumes in onRequestPermissionsResult.
     */
    @Override
    public void dialogResponse(String response, String value) {
        if (response.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA))
                startCameraActivity();
            else
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 15);
        } else if (response.equalsIgnoreCase("Gallery")) {
            // && short-circuits, so a missing read permission is requested first and the write
            // check waits. Trace with neither held: request 13, grant, case 13 calls
            // getWritePermission, request 14, grant, case 14 finds read held and opens the
            // gallery.
            if (getReadPermission() && getWritePermission())
                openGallery();
        }
    }


    /**
     * Each request asks for a single permission, so only the first grant result is checked; a
     * denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 14:// Write Storage
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getReadPermission())
                        openGallery();
                }
                break;
            case 13:// Read Storage
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getWritePermission())
                        openGallery();
                }
                break;
            case 15:// Camera permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
        }
    }

    /**
     * The camera writes to app_image.jpg in the app's external pictures directory, shared through
     * FileProvider so the camera app may write it; every capture overwrites the last.
     */
    public void startCameraActivity() {
        File f = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.mhcgroup", f);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        startActivityForResult(intent, 100);
    }

    /**
     * Results for this chooser come back with request code 101.
     */
    public void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(galleryIntent, "Select File"), 101);
    }

    /**
     * Returns true at once when the permission is held; otherwise it starts the request and
     * returns false, and the answer arrives with code 13.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
            return true;
        else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
            return false;
        }
    }

    /**
     * Same pattern as getReadPermission, answering with code 14.
     */
    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return true;
        else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
            return false;
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or picker leaves the state unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (requestCode) {
                // The bitmap is read from mImageUri; if it can't be decoded, nothing further
                // happens.
                case 100: {
                    bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;
                }
                // The picked image's URI comes in the result intent's data.
                case 101: {
                    if (data == null)
                        return;
                    final Uri selectedImage = data.getData();
                    bitmap = Utility.getBitmapFromUri(getContext(), selectedImage);
                    setImage(bitmap);
                    break;
                }
            }
        }
    }

    /**
     * Resizes the bitmap, writes it as a JPEG to a cache file, wraps that file as a multipart part
     * named "file", switches to UPLOADING and starts the upload. Any exception is printed, the
     * generic error is shown and the upload is skipped; the previews are still set afterwards.
     */
    private void setImage(@Nullable Bitmap bitmap) {
        try {
            bitmap = Utility.getResizedBitmap(bitmap, 900);
            // A fixed file name, so each new image overwrites the previous cache file before it is
            // sent.
            File destination = new File(getActivity().getCacheDir(), "pan_image.jpg");
            destination.createNewFile();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compresses in memory at quality 100, then writes the bytes out in one go.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            byte[] bitmapdata = bytes.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(destination)) {
                fos.write(bitmapdata);
                fos.flush();
            }

            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), destination);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", destination.getName(), requestBody);

            // The state changes before the call starts so setViews shows the uploading panel while
            // the request runs.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(filePart);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
        // Both previews get the resized bitmap, whether or not the upload was started.
        if (bitmap != null) {
            imgUploadCompleted.setImageBitmap(bitmap);
            imgUploaded.setImageBitmap(bitmap);
        }
    }

    /**
     * Sends the image with the session's authorization token and a "ttl" text part. Success stores
     * the reply, moves to UPLOADED and hides the dropdown; failure, a reply without a body or no
     * connection shows a toast and returns to CAPTURE_IMAGE.
     */
    private void uploadDocument(MultipartBody.Part file) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    file,
                    MultipartBody.Part.createFormData("ttl", null,
                            RequestBody.create(MediaType.parse("text/plain"), "3 years")),
                    new Callback<UploadDocumentResponse>() {
                        @Override
                        public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                            // A null activity means the fragment is detached, so late replies are
                            // dropped instead of touching views.
                            if ((getActivity() != null) && response.body() != null) {
                                uploadDocumentResponse = response.body();
                                documentState = DocumentState.UPLOADED;
                                addressKYCListener.showHideDropdown(false);
                                setViews();
                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                documentState = DocumentState.CAPTURE_IMAGE;
                                setViews();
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
                    }
            );
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
        }
    }

    /**
     * Builds a recognition request for the uploaded image with proof type "address" and, on any
     * non-null reply body, chains executeCorrespondencePOA; this first reply's content is not
     * read. The progress dialog is dismissed in both callbacks before anything else.
     */
    private void execute() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest request = new DocumentExecuteRequest();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            // The nested InputData and Data objects are taken from the new request, filled, and
            // set back on it.
            DocumentExecuteRequest.InputData inputData = request.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("drivingLicence");
            inputData.setTask("autoRecognition");
            List<String> images = new ArrayList<>();
            // Reads the uploaded file's direct URL, so this must run after a successful upload.
            images.add(uploadDocumentResponse.getFile().getDirectURL());
            data.setImages(images);
            data.setProofType("address");
            Object object = new Object();
            // Sends an empty object for toVerifyData and an empty map for searchParam.
            data.setToVerifyData(object);
            data.setSearchParam(new HashMap());
            inputData.setData(data);
            request.setInputData(inputData);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.executeDL(
                    SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    request,
                    new Callback<DLExecuteResponse>() {
                        @Override
                        public void onResponse(Call<DLExecuteResponse> call, Response<DLExecuteResponse> response) {
                            Utility.dismissProgressDialog();
                            if ((getActivity() != null) && response.body() != null) {
                                executeCorrespondencePOA();
                            }
                        }

                        @Override
                        public void onFailure(Call<DLExecuteResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the same request as execute but with proof type "corrAddress"; this reply fills the
     * form and moves the fragment to EXECUTED.
     */
    private void executeCorrespondencePOA() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest request = new DocumentExecuteRequest();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = request.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("drivingLicence");
            inputData.setTask("autoRecognition");
            List<String> images = new ArrayList<>();
            images.add(uploadDocumentResponse.getFile().getDirectURL());
            data.setImages(images);
            data.setProofType("corrAddress");
            Object object = new Object();
            data.setToVerifyData(object);
            data.setSearchParam(new HashMap());
            inputData.setData(data);
            request.setInputData(inputData);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.executeDL(
                    SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    request,
                    new Callback<DLExecuteResponse>() {
                        @Override
                        public void onResponse(Call<DLExecuteResponse> call, Response<DLExecuteResponse> response) {
                            Utility.dismissProgressDialog();
                            if ((getActivity() != null) && response.body() != null) {
                                DLExecuteResponse executeResponse = response.body();
                                if (executeResponse.getObject() != null) {
                                    // Each field is overwritten only when the result gives a
                                    // non-empty value, so blanks keep what the field already held.
                                    DLExecuteResponse.Result result = executeResponse.getObject().getResult();
                                    if (!TextUtils.isEmpty(result.getName()))
                                        inputName.getEditText().setText(result.getName());
                                    if (!TextUtils.isEmpty(result.getExpiryDate()))
                                        inputExpiryDate.getEditText().setText(result.getExpiryDate());
                                    if (!TextUtils.isEmpty(result.getIssueDate()))
                                        inputIssueDate.getEditText().setText(result.getIssueDate());
                                    if (!TextUtils.isEmpty(result.getNumber()))
                                        inputNumber.getEditText().setText(result.getNumber());
                                    if (!TextUtils.isEmpty(result.getDob()))
                                        inputDOB.getEditText().setText(result.getDob());
                                    if (result.getSplitAddress() != null && !TextUtils.isEmpty(result.getSplitAddress().getPincode()))
                                        inputPinCode.getEditText().setText(result.getSplitAddress().getPincode());
                                    // City and district arrive as lists and only the first entry
                                    // is used; state is a list of lists and only its first inner
                                    // list's first entry is used, e.g. [["A","B"],["C"]] fills
                                    // "A".
                                    if (result.getSplitAddress() != null) {
                                        if (result.getSplitAddress().getCity() != null && result.getSplitAddress().getCity().size() > 0) {
                                            if (!TextUtils.isEmpty(result.getSplitAddress().getCity().get(0))) {
                                                inputCity.getEditText().setText(result.getSplitAddress().getCity().get(0));
                                            }
                                        }
                                        if (result.getSplitAddress().getDistrict() != null && result.getSplitAddress().getDistrict().size() > 0) {
                                            if (!TextUtils.isEmpty(result.getSplitAddress().getDistrict().get(0))) {
                                                inputDistrict.getEditText().setText(result.getSplitAddress().getDistrict().get(0));
                                            }
                                        }
                                        if (result.getSplitAddress().getState() != null && result.getSplitAddress().getState().size() > 0 && result.getSplitAddress().getState().get(0) != null && result.getSplitAddress().getState().get(0).size() > 0) {
                                            inputState.getEditText().setText(result.getSplitAddress().getState().get(0).get(0));
                                        }
                                    }
                                    if (!TextUtils.isEmpty(result.getAddress())) {
                                        inputAddress.getEditText().setText(result.getAddress());
                                    }
                                }
                                // Set even when getObject() is null, so the form opens empty for
                                // manual entry. The date pickers are attached only here, so the
                                // date fields are plain text until recognition has run.
                                documentState = DocumentState.EXECUTED;
                                setDatePicker(inputIssueDate);
                                setDatePicker(inputExpiryDate);
                                setDatePicker(inputDOB);
                                setViews();
                            }
                        }

                        @Override
                        public void onFailure(Call<DLExecuteResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            );
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Collects every form field into a "formData" save of type "addressProof", with the state
     * passed through Utility.capitalizeString. A non-empty object in the reply chains
     * updateFormCorrespondencePOA.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest<DLFormData> request = new UpdateFormRequest<>();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            request.setSave("formData");
            request.setType("addressProof");
            DLFormData data = new DLFormData();
            data.setName(inputName.getEditText().getText().toString());
            data.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            data.setIssueDate(inputIssueDate.getEditText().getText().toString());
            data.setDob(inputDOB.getEditText().getText().toString());
            data.setNumber(inputNumber.getEditText().getText().toString());
            data.setAddress(inputAddress.getEditText().getText().toString());
            data.setPincode(inputPinCode.getEditText().getText().toString());
            data.setCity(inputCity.getEditText().getText().toString());
            data.setDistrict(inputDistrict.getEditText().getText().toString());
            data.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            data.setType("drivingLicence");
            request.setData(data);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(
                    SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    request,
                    new Callback<UpdateFormResponse>() {
                        @Override
                        public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    UpdateFormResponse formResponse = response.body();
                                    if (!TextUtils.isEmpty(formResponse.getObject())) {
                                        updateFormCorrespondencePOA();
                                    }
                                } else if (response.errorBody() != null) {
                                    try {
                                        JSONObject object = new JSONObject(response.errorBody().string());
                                        DialogUtil.showDialog(getActivity(), "", object.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                                    } catch (Exception ignored) {
                                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                    }
            );
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the same field values with type "corrAddressProof". On success it adds
     * KYCDetailsFragment on top, leaving this fragment beneath it on the back stack, and copies
     * the address fields to the host activity.
     */
    private void updateFormCorrespondencePOA() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest<DLFormData> request = new UpdateFormRequest<>();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            request.setSave("formData");
            request.setType("corrAddressProof");
            DLFormData data = new DLFormData();
            data.setName(inputName.getEditText().getText().toString());
            data.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            data.setIssueDate(inputIssueDate.getEditText().getText().toString());
            data.setDob(inputDOB.getEditText().getText().toString());
            data.setNumber(inputNumber.getEditText().getText().toString());
            data.setAddress(inputAddress.getEditText().getText().toString());
            data.setPincode(inputPinCode.getEditText().getText().toString());
            data.setCity(inputCity.getEditText().getText().toString());
            data.setDistrict(inputDistrict.getEditText().getText().toString());
            data.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            data.setType("drivingLicence");
            request.setData(data);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(
                    SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    request,
                    new Callback<UpdateFormResponse>() {
                        @Override
                        public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    UpdateFormResponse formResponse = response.body();
                                    if (!TextUtils.isEmpty(formResponse.getObject())) {
                                        // add rather than replace keeps this fragment and its
                                        // state alive, so going back returns to the filled form.
                                        KYCDetailsFragment kycDetailsFragment = KYCDetailsFragment.newInstance();
                                        getActivity().getSupportFragmentManager().beginTransaction()
                                                .add(R.id.fragment_container, kycDetailsFragment)
                                                .addToBackStack(KYCDetailsFragment.class.getName())
                                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                                .commitAllowingStateLoss();
                                        // The address fields are copied only when the host is
                                        // VideoKYCActivity; invLast4DigitsOfAadhaar is cleared
                                        // because this proof is a driving licence.
                                        if (getActivity() instanceof VideoKYCActivity) {
                                            ((VideoKYCActivity) getActivity()).kycData.invAddress = inputAddress.getEditText().getText().toString();
                                            ((VideoKYCActivity) getActivity()).kycData.invCity = inputCity.getEditText().getText().toString();
                                            ((VideoKYCActivity) getActivity()).kycData.invState = inputState.getEditText().getText().toString();
                                            ((VideoKYCActivity) getActivity()).kycData.invPincode = inputPinCode.getEditText().getText().toString();
                                            ((VideoKYCActivity) getActivity()).kycData.invLast4DigitsOfAadhaar = "";
                                        }
                                    }
                                } else if (response.errorBody() != null) {
                                    try {
                                        JSONObject object = new JSONObject(response.errorBody().string());
                                        DialogUtil.showDialog(getActivity(), "", object.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                                    } catch (Exception ignored) {
                                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
                    }
            );
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the fields in a fixed order and reports only the first empty one in an error dialog.
     * Only emptiness is tested: a space counts as filled, and date order and formats are not
     * checked.
     */
    private boolean isValidForm() {
        String name = inputName.getEditText().getText().toString();
        String dateOfBirth = inputDOB.getEditText().getText().toString();
        String issueDate = inputIssueDate.getEditText().getText().toString();
        String expiryDate = inputExpiryDate.getEditText().getText().toString();
        String number = inputNumber.getEditText().getText().toString();
        String address = inputAddress.getEditText().getText().toString();
        String city = inputCity.getEditText().getText().toString();
        String district = inputDistrict.getEditText().getText().toString();
        String state = inputState.getEditText().getText().toString();
        String pinCode = inputPinCode.getEditText().getText().toString();

        if (TextUtils.isEmpty(name)) {
            DialogUtil.showDialog(getActivity(), "Error", "Name is required.");
            return false;
        } else if (TextUtils.isEmpty(dateOfBirth)) {
            DialogUtil.showDialog(getActivity(), "Error", "Date of Birth is required.");
            return false;
        } else if (TextUtils.isEmpty(issueDate)) {
            DialogUtil.showDialog(getActivity(), "Error", "Driving License Issue Date is required.");
            return false;
        } else if (TextUtils.isEmpty(expiryDate)) {
            DialogUtil.showDialog(getActivity(), "Error", "Driving License Expiry Date is required.");
            return false;
        } else if (TextUtils.isEmpty(number)) {
            DialogUtil.showDialog(getActivity(), "Error", "Driving License Number is required.");
            return false;
        } else if (TextUtils.isEmpty(address)) {
            DialogUtil.showDialog(getActivity(), "Error", "Address is required.");
            return false;
        } else if (TextUtils.isEmpty(city)) {
            DialogUtil.showDialog(getActivity(), "Error", "City is required.");
            return false;
        } else if (TextUtils.isEmpty(district)) {
            DialogUtil.showDialog(getActivity(), "Error", "District is required.");
            return false;
        } else if (TextUtils.isEmpty(state)) {
            DialogUtil.showDialog(getActivity(), "Error", "State is required.");
            return false;
        } else if (TextUtils.isEmpty(pinCode)) {
            DialogUtil.showDialog(getActivity(), "Error", "Pin Code is required.");
            return false;
        }
        return true;
    }
}
