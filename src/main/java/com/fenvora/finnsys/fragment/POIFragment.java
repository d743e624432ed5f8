/*
 * Runs one identity-document step: the user photographs or picks an image, which is resized,
 * written to the cache directory and uploaded as a multipart file. The upload response's direct
 * URL is then sent in a recognition request, and the recognized name, father's name, number and
 * date of birth fill an editable form. The form is checked against the session's "pan" value,
 * saved, and AddressKYCFragment is added on top. The documentState field decides which panels
 * setViews shows, and backPressed moves it back one step. mImageUri carries the camera target from
 * startCameraActivity to onActivityResult, and uploadDocumentResponse carries the upload result
 * into execute.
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
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.POIFormData;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.ExecutePOIResponse;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.google.android.material.textfield.TextInputLayout;
import com.kofigyan.stateprogressbar.StateProgressBar;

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
 * Acts as the back-press handler, the photo-source dialog callback and the visibility listener for
 * its host. The lifecycle methods cast the host to VideoKYCActivity, so it must be hosted there.
 */
public class POIFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback, IFragmentVisibleListener {
    /**
     * Starts at CAPTURE_IMAGE. It changes only in setImage, in uploadDocument and its callbacks,
     * when execute succeeds and in backPressed, and setViews reads it to pick the panels.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    private CardView cvUpload;
    private LinearLayout llUpload;
    private ImageView imgUploadCompleted, imgUploaded, imgDelete;
    private TextView tvChangeDocument, tvProceed;
    private ProgressBar progressBar;
    private RelativeLayout rlUploadComplete, rlForm, rlUploading, rlProceed;
    private TextInputLayout inputName, inputFathersName, inputPAN, inputDOB;
    /**
     * Filled by startCameraActivity and read back for request code 100, because the camera writes
     * the photo to this URI rather than returning it in the result intent.
     */
    private Uri mImageUri;
    /**
     * Set only when an upload returns a body. execute reads its direct URL, and the Proceed button
     * that calls execute is shown only after that state change.
     */
    private UploadDocumentResponse uploadDocumentResponse;

    /**
     * No argument Bundle is set, so all state starts from the field initializers.
     */
    public static POIFragment newInstance() {
        POIFragment fragment = new POIFragment();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Picks the common layout when either Config flag is set, otherwise the custom one. Both
        // must define every id that init looks up.
        return Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI ? inflater.inflate(R.layout.fragment_poi, container, false) : inflater.inflate(R.layout.custom_fragment_poi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init calls getView(), so it can only run here, once the view exists, and not earlier in
        // onCreateView.
        init();
    }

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
        inputFathersName = getView().findViewById(R.id.inputFathersName);
        inputPAN = getView().findViewById(R.id.inputPAN);
        inputDOB = getView().findViewById(R.id.inputDOB);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);

        // This link and the upload area open the same source dialog. Passing this fragment as the
        // callback sends the user's choice back to dialogResponse.
        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", POIFragment.this);
            }
        });

        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", POIFragment.this);
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label decides the action. setViewsToDefaultState resets it to "PROCEED", so
                // in UPLOADED the tap runs recognition. Only EXECUTED sets "VERIFY & PROCEED", so
                // there the tap validates and saves the form instead.
                if (tvProceed.getText().toString().equalsIgnoreCase("PROCEED")) {
                    execute();
                } else if (isValidForm()) {
                    updateForm();
                }
            }
        });

        // Consumes clicks so they do not reach views underneath
        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // init runs each time the view is created. Because documentState is a field, this first
        // render shows the panels for whatever state was reached earlier.
        setViews();
    }

    /**
     * Turns the date field into a picker-only input that opens on the current text's date and
     * allows no date later than today.
     */
    private void setDatePicker(final TextInputLayout inputDate) {
        // TYPE_NULL stops normal keyboard entry, so the dialog is the usual way to set the date.
        inputDate.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar calendar = Calendar.getInstance();
        // A non-empty field is parsed with VideoKYCActivity.dateFormat to preselect that date. For
        // an empty or unparseable field the calendar keeps today's date. For example, a recognized
        // birth date already in the field opens the picker on that day.
        if (!TextUtils.isEmpty(inputDate.getEditText().getText().toString())) {
            Date selectedDate = DateUtils.getDateFromString(inputDate.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if (selectedDate != null)
                calendar.setTimeInMillis(selectedDate.getTime());
        }

        if (calendar == null)
            calendar = Calendar.getInstance();

        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker reports a zero-based month, and it is handed to DateUtils.getDate
                // unchanged. The text written back uses the same format that is parsed above, so
                // reopening the picker shows the chosen date.
                Calendar calendar = DateUtils.getDate(year, month, day);
                inputDate.getEditText().setText(DateUtils.getFormattedDate(calendar.getTimeInMillis(), VideoKYCActivity.dateFormat));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Caps selection at the moment the picker is built, so no future birth date can be chosen.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        // Both a click and a focus gain open the dialog. On a touch screen the first tap on an
        // unfocused field usually only gives it focus, so the focus listener covers that tap.
        inputDate.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });

        inputDate.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    datePickerDialog.show();
            }
        });
    }

    /**
     * The null check turns this into a no-op until init has bound the views. Otherwise it hides
     * everything, then shows the panels for the current state: the upload area when capturing,
     * only the spinner panel while uploading, the preview and Proceed once uploaded, and the form
     * with the relabelled button once executed.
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
     * Besides hiding every panel, this restores the "PROCEED" label. Any state other than EXECUTED
     * therefore routes the button to execute().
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
     * Returns true when the press was used to step back inside the fragment. UPLOADED goes to
     * CAPTURE_IMAGE and EXECUTED goes to UPLOADED, and each case shows the same panels setViews
     * would show for the new state. In CAPTURE_IMAGE or UPLOADING all panels are hidden and false
     * is returned, leaving the press to the host.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        switch (documentState) {
            case UPLOADED:
                cvUpload.setVisibility(View.VISIBLE);
                llUpload.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                return true;
            case EXECUTED:
                cvUpload.setVisibility(View.VISIBLE);
                rlUploadComplete.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                documentState = DocumentState.UPLOADED;
                return true;
        }
        return false;
    }

    @Override
    public void dialogResponse(String option, String value) {
        if (option.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 15);
            }
        } else if (option.equalsIgnoreCase("Gallery")) {
            if (getWritePermission()) {
                if (getReadPermission()) {
                    openGallery();
                }
            }
        }
    }

    /**
     * The codes match the requests made in this class. Each case acts only if the first requested
     * permission was granted, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 13 comes from getReadPermission, whose first entry is READ. Write is checked
            // again before opening the gallery, which may trigger a code 14 request instead.
            case 13:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getWritePermission()) {
                        openGallery();
                    }
                }
                break;
            // Code 14 comes from getWritePermission, whose first entry is WRITE. Read is checked
            // again, which may trigger a code 13 request, so the gallery opens only once both are
            // held.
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
     * Every capture reuses the same file name in the app's external pictures directory, so a new
     * photo overwrites the last one. FileProvider.getUriForFile throws if the given authority and
     * path are not declared as a provider for this app.
     */
    public void startCameraActivity() {
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.mhcgroup", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // 100 is the request code that onActivityResult treats as a camera result.
        startActivityForResult(intent, 100);
    }

    /**
     * ACTION_PICK on the external image collection, wrapped in a chooser. 101 is the code handled
     * as a gallery result.
     */
    public void openGallery() {
        Intent getIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        getIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(getIntent, "Select File");

        startActivityForResult(chooserIntent, 101);
    }

    /**
     * Returns at once when READ is held. Otherwise it requests read and write with code 13 and
     * returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13);
            return false;
        }
    }

    /**
     * Same pattern for WRITE, requesting write and read with code 14.
     */
    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 14);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK is handled, so a cancelled camera or picker leaves the state and panels
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // The camera result intent is ignored. The image is decoded from mImageUri,
                    // where EXTRA_OUTPUT told the camera to write, and a null bitmap skips the
                    // upload.
                    Bitmap bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;
                case 101:
                    if (intent != null) {
                        Uri photo = intent.getData();
                        // The gallery returns the chosen image's URI in the intent data.
                        bitmap = Utility.getBitmapFromUri(getContext(), photo);
                        setImage(bitmap);
                    }
                    break;
            }
        }

    }

    /**
     * Turns a picked bitmap into an upload: resize, JPEG-encode, write to a cache file, wrap as a
     * multipart part, switch to UPLOADING and send. Any exception in these steps is printed and
     * shown as the generic error, and the state then stays as it was before the call.
     */
    private void setImage(Bitmap bitmap) {
        try {
            // The resized bitmap replaces the local variable, so the previews below show the
            // resized image, not the original.
            bitmap = Utility.getResizedBitmap(bitmap, 900);

            // A fixed cache file name means each new image overwrites the previous one before it
            // is uploaded.
            File destination = new File(getActivity().getCacheDir(), "pan_image.jpg");
            destination.createNewFile();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 100 gives the least JPEG compression. The bytes are staged in memory and
            // then written to the file in one go.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            try (FileOutputStream fileOutputStream = new FileOutputStream(destination)) {
                fileOutputStream.write(bytes);
                fileOutputStream.flush();
            }

            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), destination);
            // The server receives the part under the form field name "file", with the cache file's
            // name as the filename.
            MultipartBody.Part file = MultipartBody.Part.createFormData("file", destination.getName(), requestBody);

            // The state is set before the network call so the uploading panel is visible while the
            // request is in flight.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
        // This runs after the try block, so the previews are set even if encoding or upload setup
        // threw, as long as a bitmap exists.
        if (bitmap != null) {
            imgUploadCompleted.setImageBitmap(bitmap);
            imgUploaded.setImageBitmap(bitmap);
        }
    }

    /**
     * Sends the file with the session's authorization token. When offline it shows a toast and
     * returns to CAPTURE_IMAGE.
     */
    private void uploadDocument(MultipartBody.Part file) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String authorization = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            // A second multipart field "ttl" carries the plain-text value "3 years" alongside the
            // file.
            MultipartBody.Part ttl = MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years"));
            RestClient.uploadDocument(authorization, file, ttl, new Callback<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // The activity check skips results that arrive after the fragment has
                    // detached. A null body, as Retrofit gives for a non-2xx status, is handled
                    // like a failure.
                    if (getActivity() != null && response.body() != null) {
                        uploadDocumentResponse = response.body();
                        documentState = DocumentState.UPLOADED;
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
                        // On a transport failure the state returns to CAPTURE_IMAGE so the user
                        // can choose an image again.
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
     * Builds the recognition request from the upload's direct URL plus session ids. On success it
     * fills the form and moves to EXECUTED.
     */
    private void execute() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest executeRequest = new DocumentExecuteRequest();
            executeRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            // The nested objects come from the request's own getters, are filled in, and are then
            // set back before sending.
            DocumentExecuteRequest.InputData inputData = executeRequest.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();

            inputData.setService("identity");
            inputData.setType("individualPan");
            inputData.setTask("autoRecognition");

            List<String> images = new ArrayList<>();
            images.add(uploadDocumentResponse.getFile().getDirectURL());
            data.setImages(images);
            data.setProofType("identity");
            // The verification target and search parameters are sent as an empty object and an
            // empty map.
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());

            inputData.setData(data);

            executeRequest.setInputData(inputData);
            executeRequest.setArn(Config.getArn(getActivity()));
            executeRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            // The progress dialog is dismissed first in both callbacks, before the
            // detached-activity check, so it never stays open.
            Utility.showProgressDialog(getActivity());
            RestClient.executePOI(SessionUtil.getValueForKey(getActivity(), "authorization_token"), executeRequest, new Callback<ExecutePOIResponse>() {
                @Override
                public void onResponse(Call<ExecutePOIResponse> call, Response<ExecutePOIResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            ExecutePOIResponse executePOIResponse = response.body();
                            // The result counts only when the object exists and all four fields
                            // are non-empty. Because of that, the per-field empty checks below
                            // always pass on this path.
                            if (executePOIResponse.getObject() != null && isValidExecuteReponse(executePOIResponse.getObject().getResult())) {
                                ExecutePOIResponse.Result result = executePOIResponse.getObject().getResult();
                                if (!TextUtils.isEmpty(result.getName())) {
                                    inputName.getEditText().setText(result.getName());
                                }

                                if (!TextUtils.isEmpty(result.getFatherName())) {
                                    inputFathersName.getEditText().setText(result.getFatherName());
                                }

                                if (!TextUtils.isEmpty(result.getNumber())) {
                                    inputPAN.getEditText().setText(result.getNumber());
                                }

                                if (!TextUtils.isEmpty(result.getDob())) {
                                    inputDOB.getEditText().setText(result.getDob());
                                }
                                // setDatePicker runs after the date text is filled, because it
                                // reads the current text to preselect the picker's date.
                                documentState = DocumentState.EXECUTED;
                                setDatePicker(inputDOB);
                                setViews();
                            } else {
                                // Recognition is rejected when any field is missing. The state
                                // stays UPLOADED and Proceed is shown again so the user can retry
                                // or go back to change the image.
                                DialogUtil.showDialog(getActivity(), "Error in processing PAN card", "We are unable to process your PAN card. Please make sure that the image is not blurred and your Name, Father's Name, PAN and Date of Birth are clearly visible.");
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
                public void onFailure(Call<ExecutePOIResponse> call, Throwable t) {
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
     * Saves the current field text, including any edits the user made after recognition, as
     * "identityProof" form data.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest<>();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("identityProof");
            POIFormData poiFormData = new POIFormData();
            poiFormData.setFatherName(inputFathersName.getEditText().getText().toString());
            poiFormData.setName(inputName.getEditText().getText().toString());
            poiFormData.setNumber(inputPAN.getEditText().getText().toString());
            poiFormData.setDob(inputDOB.getEditText().getText().toString());
            poiFormData.setType("individualPan");
            updateFormRequest.setData(poiFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            // A non-empty object string counts as success. Any other body leaves
                            // the user on this form with no message.
                            if (!TextUtils.isEmpty(response.body().getObject())) {
                                AddressKYCFragment fragment = AddressKYCFragment.newInstance();
                                // The address step is added on top with a back-stack entry rather
                                // than replacing this fragment, so this fragment stays underneath
                                // with its state.
                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(AddressKYCFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();

                                // The entered values are copied into the host's kycData only after
                                // the save succeeds.
                                if (getActivity() instanceof VideoKYCActivity) {
                                    ((VideoKYCActivity) getActivity()).kycData.invName = inputName.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invDob = inputDOB.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invPan = inputPAN.getEditText().getText().toString();
                                    ((VideoKYCActivity) getActivity()).kycData.invFathersName = inputFathersName.getEditText().getText().toString();
                                }
                            }
                        } else if (response.errorBody() != null) {
                            try {
                                // Expects an error body shaped like
                                // {"error":{"details":[{"message":"X"}]}} and shows "X". Any parse
                                // failure or missing key shows the generic error instead.
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                DialogUtil.showDialog(getActivity(), "", jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                            } catch (Exception ex) {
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
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the fields in order and shows a dialog for the first empty one. It then compares the
     * number to the session's "pan" value ignoring case, so a stored "x1" matches a typed "X1".
     */
    private boolean isValidForm() {
        String name = inputName.getEditText().getText().toString();
        String fathersName = inputFathersName.getEditText().getText().toString();
        String pan = inputPAN.getEditText().getText().toString();
        String dob = inputDOB.getEditText().getText().toString();
        if (TextUtils.isEmpty(name)) {
            DialogUtil.showDialog(getActivity(), "Error", "Name is required.");
            return false;
        }

        if (TextUtils.isEmpty(fathersName)) {
            DialogUtil.showDialog(getActivity(), "Error", "Father's Name is required.");
            return false;
        }

        if (TextUtils.isEmpty(pan)) {
            DialogUtil.showDialog(getActivity(), "Error", "PAN is required.");
            return false;
        }

        if (TextUtils.isEmpty(dob)) {
            DialogUtil.showDialog(getActivity(), "Error", "Date of Birth is required.");
            return false;
        }

        if (!inputPAN.getEditText().getText().toString().equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "pan"))) {
            // The message repeats the session value so the user knows which document to upload.
            DialogUtil.showDialog(getActivity(), "Error", "The PAN image uploaded does not match with the PAN number in your profile. Please upload PAN image for PAN number " + SessionUtil.getValueForKey(getActivity(), "pan") + ".");
            return false;
        }
        return true;
    }

    /**
     * All four fields must be non-empty for the response to be usable. A single empty field
     * rejects the whole result.
     */
    private boolean isValidExecuteReponse(ExecutePOIResponse.Result result) {
        if (TextUtils.isEmpty(result.getName()) || TextUtils.isEmpty(result.getFatherName()) || TextUtils.isEmpty(result.getNumber()) || TextUtils.isEmpty(result.getDob())) {
            return false;
        }
        return true;
    }

    /**
     * Sets the host's step indicator to ONE and shows it whenever this fragment becomes visible
     * again.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((VideoKYCActivity) getActivity()).showHideState(true);
    }

    /**
     * Does the same on resume. Both casts fail if the host is not VideoKYCActivity.
     */
    @Override
    public void onResume() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.ONE);
        ((VideoKYCActivity) getActivity()).showHideState(true);
        super.onResume();
    }

    /**
     * The flow moves forward CAPTURE_IMAGE, UPLOADING, UPLOADED, EXECUTED. A failed upload returns
     * to CAPTURE_IMAGE, and back presses step UPLOADED and EXECUTED back by one.
     */
    public enum DocumentState {
        CAPTURE_IMAGE, UPLOADING, UPLOADED, EXECUTED
    }
}
