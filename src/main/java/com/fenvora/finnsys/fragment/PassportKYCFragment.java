/*
 * Runs a passport KYC step in three stages. First the user captures or picks a front and a back
 * image; each one is resized, written as a JPEG to the cache directory and uploaded as a multipart
 * file. When both direct URLs have come back, Proceed sends two autoRecognition requests in a
 * chain, and the second one's result prefills the form. "VERIFY & PROCEED" then validates the form
 * and saves it twice, as addressProof and then corrAddressProof, before opening
 * KYCDetailsFragment. documentState and currentImageSide are shared by setViews, backPressed and
 * the asynchronous callbacks, so the screen always follows whatever state the last callback set.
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
import android.widget.ScrollView;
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
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.PassportFormData;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.PassportExecuteResponse;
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

public class PassportKYCFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback {
    /**
     * Drives what setViews shows. setImage moves it from CAPTURE_IMAGE to UPLOADING. The upload
     * callback moves it back to CAPTURE_IMAGE or on to UPLOADED. The second recognition response
     * sets EXECUTED, and backPressed steps it back one stage at a time.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    /**
     * Set through setAddressKYCListener. backPressed and the upload callback call it without a
     * null check, so it must be set before an upload completes or back is pressed from UPLOADED.
     */
    private IAddressKYCListener addressKYCListener;

    /**
     * The upload and recognition stages of this screen, in the order the flow moves through them.
     */
    public enum DocumentState{
        CAPTURE_IMAGE,
        UPLOADING,
        UPLOADED,
        EXECUTED
    }

    /**
     * Takes no arguments; the listener is supplied afterwards through setAddressKYCListener.
     */
    public static PassportKYCFragment newInstance() {
        return new PassportKYCFragment();
    }

    /**
     * Tells which side the next image belongs to. The four click listeners set it before opening
     * the photo dialog. setImage reads it to place the preview, and the upload callback reads it
     * when the response arrives.
     */
    private CurrentImageSide currentImageSide = CurrentImageSide.FRONT;

    /**
     * Direct URLs returned by the upload service; null means that side has not been uploaded yet.
     * Both being non-null is what moves the flow to UPLOADED, and backPressed from UPLOADED clears
     * both.
     */
    private String frontImageUrl, backImageUrl;
    private CardView cvUploadFront, cvUploadBack, cvForm;
    private RelativeLayout rlUploading, rlForm, rlProceed, rlUploadCompleteFront, rlUploadCompleteBack;
    private LinearLayout llUploadFront, llUploadBack;
    private ImageView imgUploadedFront, imgUploadedBack, imgUploadCompletedFront, imgUploadCompletedBack, imgDeleteFront, imgDeleteBack;

    private ScrollView scrollForm, mainScroll;
    private TextInputLayout inputName, inputIssueDate, inputExpiryDate, inputNumber, inputPinCode, inputAddress, inputDOB, inputCity, inputDistrict, inputState;
    private TextView tvChangeDocumentFront, tvChangeDocumentBack, tvProceed;

    private ProgressBar progressBar;

    public void setAddressKYCListener(IAddressKYCListener addressKYCListener) {
        this.addressKYCListener = addressKYCListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The custom layout is used only when both flags are false; every other combination
        // inflates fragment_passport.
        if (!Config.IS_COMMON && !Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.custom_passport_fragment, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_passport, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init calls getView(), which only returns the root view once onCreateView has returned,
        // so view binding has to happen here rather than in onCreateView.
        init();
    }

    private void init() {

        cvUploadFront = getView().findViewById(R.id.cvUploadFront);
        cvUploadBack = getView().findViewById(R.id.cvUploadBack);
        llUploadFront = getView().findViewById(R.id.llUploadFront);
        llUploadBack = getView().findViewById(R.id.llUploadBack);
        rlUploadCompleteFront = getView().findViewById(R.id.rlUploadCompleteFront);
        rlUploadCompleteBack = getView().findViewById(R.id.rlUploadCompleteBack);
        imgUploadCompletedFront = getView().findViewById(R.id.imgUploadCompletedFront);
        imgUploadCompletedBack = getView().findViewById(R.id.imgUploadCompletedBack);
        tvChangeDocumentFront = getView().findViewById(R.id.tvChangeDocumentFront);
        tvChangeDocumentBack = getView().findViewById(R.id.tvChangeDocumentBack);
        cvForm = getView().findViewById(R.id.cvForm);
        rlForm = getView().findViewById(R.id.rlForm);
        imgUploadedFront = getView().findViewById(R.id.imgUploadedFront);
        imgUploadedBack = getView().findViewById(R.id.imgUploadedBack);
        imgDeleteFront = getView().findViewById(R.id.imgDeleteFront);
        imgDeleteBack = getView().findViewById(R.id.imgDeleteBack);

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
        scrollForm = getView().findViewById(R.id.scrollForm);
        mainScroll = getView().findViewById(R.id.mainScroll);
        inputCity = getView().findViewById(R.id.inputCity);
        inputDistrict = getView().findViewById(R.id.inputDistrict);
        inputState = getView().findViewById(R.id.inputState);

        // All four upload and change-document controls follow the same pattern: record the side
        // first, then open the Camera/Gallery dialog. The choice comes back through
        // dialogResponse.
        tvChangeDocumentFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(), "Image",  PassportKYCFragment.this);
            }
        });

        tvChangeDocumentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(), "Image",  PassportKYCFragment.this);
            }
        });

        llUploadFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(), "Image",  PassportKYCFragment.this);
            }
        });

        llUploadBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(), "Image",  PassportKYCFragment.this);
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "PROCEED" runs recognition; after that the button submits the verified form
                if(tvProceed.getText().toString().equalsIgnoreCase("PROCEED")){
                    execute();
                }else{
                    // Reached only after the label has been switched to "VERIFY & PROCEED" in the
                    // EXECUTED state. An invalid form shows one error dialog and sends nothing.
                    if(isValidForm()){
                        updateForm();
                    }
                }
            }
        });

        // Renders the current documentState so that a freshly bound view matches the state already
        // held in the fields.
        setViews();
    }

    /**
     * Turns a form field into a date-only input. The picker opens at the date already in the
     * field, parsed with VideoKYCActivity.dateFormat, or at today if the field is empty or does
     * not parse. For example, text that getDateFromString cannot read returns null, and the
     * calendar stays at the current date.
     */
    private void setDatePicker(TextInputLayout inputLayout){
        // TYPE_NULL keeps the soft keyboard from opening, so a value can only be entered through
        // the dialog or by recognition prefill.
        inputLayout.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar myCalendar = Calendar.getInstance();

        if(!TextUtils.isEmpty(inputLayout.getEditText().getText().toString())){
            Date date = DateUtils.getDateFromString(inputLayout.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if(date != null){
                myCalendar.setTimeInMillis(date.getTime());
            }
        }

        if (myCalendar == null) {
            myCalendar = Calendar.getInstance();
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Formats the chosen day with the same dateFormat used for parsing, so the value
                // round-trips when the picker is opened again.
                Calendar myCalendar = DateUtils.getDate(year, month, dayOfMonth);
                String date = DateUtils.getFormattedDate(myCalendar.getTimeInMillis(), VideoKYCActivity.dateFormat);
                inputLayout.getEditText().setText(date);
            }
        }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));

        // The fields are compared by EditText reference. Issue date and date of birth cannot be
        // after today, while the expiry date may lie in the future.
        if(inputLayout.getEditText() != inputExpiryDate.getEditText()) {
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }

        // The dialog opens on click and on gaining focus, because a tap that only moves focus into
        // the field would otherwise not open it.
        inputLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        inputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    datePickerDialog.show();
                }
            }
        });
    }

    /**
     * Public and guarded by cvUploadBack, so a call made before init has bound the views does
     * nothing. Every state starts from the all-hidden default and then reveals only its own
     * panels.
     */
    public void setViews(){
        if (cvUploadBack != null) {
            setViewsToDefaultState();

            switch (documentState) {
                case CAPTURE_IMAGE:
                    cvUploadFront.setVisibility(View.VISIBLE);
                    cvUploadBack.setVisibility(View.VISIBLE);

                    // In CAPTURE_IMAGE each side is rendered on its own. For example, with
                    // frontImageUrl set and backImageUrl null, the front shows its completed
                    // preview while the back shows its upload prompt.
                    if (frontImageUrl != null) {
                        rlUploadCompleteFront.setVisibility(View.VISIBLE);
                    } else {
                        llUploadFront.setVisibility(View.VISIBLE);
                    }

                    if (backImageUrl != null) {
                        rlUploadCompleteBack.setVisibility(View.VISIBLE);
                    } else {
                        llUploadBack.setVisibility(View.VISIBLE);
                    }

                    break;
                // While an upload is in flight, only the uploading overlay is visible, so no
                // second image can be started from the cards.
                case UPLOADING:
                    rlUploading.setVisibility(View.VISIBLE);
                    break;
                case UPLOADED:
                    cvUploadFront.setVisibility(View.VISIBLE);
                    cvUploadBack.setVisibility(View.VISIBLE);
                    rlUploadCompleteFront.setVisibility(View.VISIBLE);
                    rlUploadCompleteBack.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    break;
                // Hides the upload cards and shows the prefilled form. The relabel makes the next
                // tap on Proceed validate and save instead of running recognition again; both
                // scroll views return to the top.
                case EXECUTED:
                    cvForm.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    tvProceed.setText("VERIFY & PROCEED");
                    scrollForm.scrollTo(0, 0);
                    mainScroll.scrollTo(0, 0);
                    break;
            }
        }
    }

    /**
     * Shared reset used by setViews and backPressed. It hides every panel and restores the
     * "PROCEED" label, which the Proceed click handler uses to tell which action to run.
     */
    private void setViewsToDefaultState() {
        cvUploadFront.setVisibility(View.GONE);
        cvUploadBack.setVisibility(View.GONE);
        llUploadFront.setVisibility(View.GONE);
        llUploadBack.setVisibility(View.GONE);
        rlUploadCompleteFront.setVisibility(View.GONE);
        rlUploadCompleteBack.setVisibility(View.GONE);
        cvForm.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        tvProceed.setText("PROCEED");
    }

    /**
     * Which passport page an image capture is for; kept in currentImageSide.
     */
    public enum CurrentImageSide{
        FRONT,
        BACK
    }

    /**
     * Returns true when the back press was handled here. EXECUTED goes back to UPLOADED and keeps
     * both URLs and previews. UPLOADED goes back to CAPTURE_IMAGE, discards both URLs and shows
     * both prompts. Any other state returns false so the host handles back itself.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        switch (documentState){
            case EXECUTED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                rlUploadCompleteFront.setVisibility(View.VISIBLE);
                rlUploadCompleteBack.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                documentState = DocumentState.UPLOADED;
                return true;
            case UPLOADED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                llUploadFront.setVisibility(View.VISIBLE);
                llUploadBack.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                frontImageUrl = null;
                backImageUrl = null;
                // Undoes the showHideDropdown(false) made when both uploads finished.
                addressKYCListener.showHideDropdown(true);
                return true;
            default:
                return false;
        }
    }

    /**
     * Receives the Camera/Gallery choice. Camera either starts capture or asks for the camera
     * permission with code 15. Gallery needs both storage permissions, and each getter launches
     * its own request when its permission is missing.
     */
    @Override
    public void dialogResponse(String response, String value) {
        if (response.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 15);
            }
        } else if (response.equalsIgnoreCase("Gallery")) {
            // Because of short-circuiting, only the read permission is requested at first (code
            // 13). Write is checked later, once read has been granted, in
            // onRequestPermissionsResult.
            if (getReadPermission() && getWritePermission()) {
                openGallery();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 15, 13 and 14 match the requests made in dialogResponse and the two getters. For
        // example, with neither storage permission held, Gallery requests 13; granting it makes
        // getWritePermission request 14; granting that makes getReadPermission return true, and
        // the gallery opens.
        switch (requestCode) {
            case 15: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
            }
            case 13: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Boolean permission = getWritePermission();
                    if (permission) {
                        openGallery();
                    }
                }
                break;
            }
            case 14: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Boolean permission = getReadPermission();
                    if (permission) {
                        openGallery();
                    }
                }
                break;
            }
        }
    }

    /**
     * Holds the camera output URI between startCameraActivity and onActivityResult code 100. The
     * capture intent writes to this URI instead of returning the image in data.
     */
    private Uri mImageUri;

    public void startCameraActivity() {
        // Uses a fixed file name in the app's external Pictures directory, so each capture
        // overwrites the previous one.
        File photoFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "app_image.jpg");
        // The camera app gets a FileProvider content URI. Its authority string has to match a
        // provider declared for the app, or getUriForFile throws.
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.mhcgroup", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, 100);
    }

    /**
     * The result comes back to onActivityResult with code 101, and the picked image's URI is in
     * data.getData().
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), 101);
    }

    /**
     * Returns true only when the permission is already held. Otherwise it launches the request and
     * returns false, and the flow continues in onRequestPermissionsResult.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
            return false;
        }
    }

    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
            return false;
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled capture or pick leaves the state and images
     * untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100: {
                    Bitmap bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);

                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;
                }
                case 101: {
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        setImage(Utility.getBitmapFromUri(getContext(), selectedImage));
                    }
                }

            }
        }
    }

    /**
     * Resizes the image through Utility.getResizedBitmap with 900, then writes it as a quality-100
     * JPEG to a fixed cache file. That file is wrapped as the "file" multipart part, the state
     * moves to UPLOADING, and the upload starts. If anything in the try block throws, the
     * exception is printed, the generic error is shown and the state stays as it was.
     */
    private void setImage(Bitmap bitmap) {
        try {
            bitmap =Utility.getResizedBitmap(bitmap, 900);
            // Every upload reuses this cache file name, so each new image overwrites the previous
            // file.
            File compressedImageFile = new File(getActivity().getCacheDir(), "pan_image.jpg");
            compressedImageFile.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(compressedImageFile)) {
                fos.write(bitmapdata);
                fos.flush();
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), compressedImageFile);
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", compressedImageFile.getName(), requestBody);
            // The state is set and rendered before the request starts, so the uploading overlay is
            // visible while the request is in flight.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(fileToUpload);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }

        // The preview goes on both image views of the current side whether or not the upload has
        // succeeded.
        if(bitmap != null){
            if(currentImageSide == CurrentImageSide.FRONT) {
                imgUploadCompletedFront.setImageBitmap(bitmap);
                imgUploadedFront.setImageBitmap(bitmap);
            }else{
                imgUploadCompletedBack.setImageBitmap(bitmap);
                imgUploadedBack.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Sends the stored authorization token, the image part and a "ttl" text part. The response's
     * direct URL is stored for the side held in currentImageSide when the response arrives. With
     * no connection it shows a toast and returns to CAPTURE_IMAGE.
     */
    private void uploadDocument(MultipartBody.Part file) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String token = SessionUtil.getValueForKey(getActivity(), "authorization_token");
            // A plain-text form part with no file name, carrying the literal value "3 years".
            MultipartBody.Part ttl = MultipartBody.Part.createFormData("ttl", null, RequestBody.create(MediaType.parse("text/plain"), "3 years"));

            RestClient.uploadDocument(token, file, ttl, new Callback<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // Ignores the response if the fragment is no longer attached. No body, as
                    // Retrofit gives for a non-success status, is handled like a failure.
                    if (getActivity() == null) {
                        return;
                    }

                    if (response.body() == null) {
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        documentState = DocumentState.CAPTURE_IMAGE;
                        setViews();
                        return;
                    }

                    if(currentImageSide == CurrentImageSide.FRONT) {
                        frontImageUrl = response.body().getFile().getDirectURL();
                    }else{
                        backImageUrl = response.body().getFile().getDirectURL();
                    }

                    // For example, uploading the front first leaves backImageUrl null, so the flow
                    // returns to CAPTURE_IMAGE with the front preview showing. Once the back is
                    // uploaded, both URLs are set, the flow moves to UPLOADED and the dropdown is
                    // hidden.
                    if(frontImageUrl != null && backImageUrl != null){
                        documentState = DocumentState.UPLOADED;
                        addressKYCListener.showHideDropdown(false);
                    }else{
                        documentState = DocumentState.CAPTURE_IMAGE;
                    }

                    setViews();
                }

                // On a network failure, a toast is shown and the flow returns to CAPTURE_IMAGE.
                // The side's URL keeps whatever value it had before.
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
     * First call of the recognition chain. It sends identity/passport/autoRecognition with
     * proofType "address" for both image URLs. A successful body is not read here; it only
     * triggers executeCorrespondenceAddress. The progress dialog is dismissed in both callbacks
     * before the attachment check.
     */
    private void execute() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest request = new DocumentExecuteRequest();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            // The nested objects come from the request's getters, and their setters are called
            // directly, so getInputData and getData must return non-null objects.
            DocumentExecuteRequest.InputData inputData = request.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("passport");
            inputData.setTask("autoRecognition");

            // Images are sent in a fixed order, front URL first and back URL second.
            List<String> imagesList = new ArrayList<>();
            imagesList.add(frontImageUrl);
            imagesList.add(backImageUrl);

            data.setImages(imagesList);
            data.setProofType("address");
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());

            inputData.setData(data);
            request.setInputData(inputData);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());

            RestClient.executePassport(SessionUtil.getValueForKey(getActivity(), "authorization_token"), request, new Callback<PassportExecuteResponse>() {
                @Override
                public void onResponse(Call<PassportExecuteResponse> call, Response<PassportExecuteResponse> response) {
                    Utility.dismissProgressDialog();

                    if (getActivity() == null || response.body() == null) {
                        return;
                    }

                    executeCorrespondenceAddress();
                }

                @Override
                public void onFailure(Call<PassportExecuteResponse> call, Throwable t) {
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
     * Second call of the chain. It is the same request with proofType "corrAddress", and its
     * result is what fills the form. After the fields are filled, it moves to EXECUTED, binds the
     * three date pickers and renders the form.
     */
    private void executeCorrespondenceAddress() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest request = new DocumentExecuteRequest();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));

            DocumentExecuteRequest.InputData inputData = request.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("passport");
            inputData.setTask("autoRecognition");

            List<String> imagesList = new ArrayList<>();
            imagesList.add(frontImageUrl);
            imagesList.add(backImageUrl);

            data.setImages(imagesList);
            data.setProofType("corrAddress");
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());

            inputData.setData(data);
            request.setInputData(inputData);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());

            RestClient.executePassport(SessionUtil.getValueForKey(getActivity(), "authorization_token"), request, new Callback<PassportExecuteResponse>() {
                @Override
                public void onResponse(Call<PassportExecuteResponse> call, Response<PassportExecuteResponse> response) {
                    Utility.dismissProgressDialog();

                    if (getActivity() == null ||
                            response.body() == null) {
                        return;
                    }

                    PassportExecuteResponse passportExecuteResponse = response.body();
                    // With no object in the body, the fields keep their current text, but the
                    // state still moves to EXECUTED below.
                    if (passportExecuteResponse.getObject() != null) {
                        PassportExecuteResponse.Result result = passportExecuteResponse.getObject().getResult();

                        // Each field is overwritten only when the result value is non-empty, so
                        // any text already in the field survives a blank value.
                        if (!TextUtils.isEmpty(result.getName())) {
                            inputName.getEditText().setText(result.getName());
                        }

                        if (!TextUtils.isEmpty(result.getExpiryDate())) {
                            inputExpiryDate.getEditText().setText(result.getExpiryDate());
                        }

                        if (!TextUtils.isEmpty(result.getIssueDate())) {
                            inputIssueDate.getEditText().setText(result.getIssueDate());
                        }

                        if (!TextUtils.isEmpty(result.getPassportNumber())) {
                            inputNumber.getEditText().setText(result.getPassportNumber());
                        }

                        if (!TextUtils.isEmpty(result.getBirthDate())) {
                            inputDOB.getEditText().setText(result.getBirthDate());
                        }

                        if (result.getSplitAddress() != null && !TextUtils.isEmpty(result.getSplitAddress().getPincode())) {
                            inputPinCode.getEditText().setText(result.getSplitAddress().getPincode());
                        }

                        // City and district take the first list element. State is a list of lists
                        // and takes the first element of the first inner list; for example,
                        // [["A","B"]] gives "A". Missing or empty lists leave the field unchanged.
                        if (result.getSplitAddress() != null) {
                            if (result.getSplitAddress().getCity() != null &&
                                    result.getSplitAddress().getCity().size() > 0 &&
                                    !TextUtils.isEmpty(result.getSplitAddress().getCity().get(0))) {
                                inputCity.getEditText().setText(result.getSplitAddress().getCity().get(0));
                            }

                            if (result.getSplitAddress().getDistrict() != null &&
                                    result.getSplitAddress().getDistrict().size() > 0 &&
                                    !TextUtils.isEmpty(result.getSplitAddress().getDistrict().get(0))) {
                                inputDistrict.getEditText().setText(result.getSplitAddress().getDistrict().get(0));
                            }

                            if (result.getSplitAddress().getState() != null &&
                                    result.getSplitAddress().getState().size() > 0 &&
                                    result.getSplitAddress().getState().get(0) != null && result.getSplitAddress().getState().get(0).size() > 0) {
                                inputState.getEditText().setText(result.getSplitAddress().getState().get(0).get(0));
                            }
                        }
                        if (!TextUtils.isEmpty(result.getAddress())) {
                            inputAddress.getEditText().setText(result.getAddress());
                        }
                    }

                    // The pickers are bound after prefill, so each dialog opens at the recognised
                    // date rather than today.
                    documentState = DocumentState.EXECUTED;
                    setDatePicker(inputIssueDate);
                    setDatePicker(inputExpiryDate);
                    setDatePicker(inputDOB);
                    setViews();
                }

                @Override
                public void onFailure(Call<PassportExecuteResponse> call, Throwable t) {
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
     * First of two saves. It collects all ten form fields, capitalizes the state with
     * Utility.capitalizeString and saves them as formData with type "addressProof". A body with a
     * non-empty object chains to updateFormCorrespondencePOA. An error body has its first details
     * message shown in a dialog.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest<PassportFormData> request = new UpdateFormRequest<>();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            request.setSave("formData");
            request.setType("addressProof");

            PassportFormData passportFormData = new PassportFormData();
            passportFormData.setName(inputName.getEditText().getText().toString());
            passportFormData.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            passportFormData.setIssueDate(inputIssueDate.getEditText().getText().toString());
            passportFormData.setBirthDate(inputDOB.getEditText().getText().toString());
            passportFormData.setPassportNumber(inputNumber.getEditText().getText().toString());
            passportFormData.setAddress(inputAddress.getEditText().getText().toString());
            passportFormData.setPincode(inputPinCode.getEditText().getText().toString());
            passportFormData.setCity(inputCity.getEditText().getText().toString());
            passportFormData.setDistrict(inputDistrict.getEditText().getText().toString());
            passportFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            passportFormData.setType("passport");

            request.setData(passportFormData);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());

            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), request, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();

                    if (getActivity() == null) {
                        return;
                    }

                    if (response.body() != null) {
                        UpdateFormResponse updateFormResponse = response.body();
                        // An empty object ends the chain with no message, and the form stays open.
                        if (!TextUtils.isEmpty(updateFormResponse.getObject())) {
                            updateFormCorrespondencePOA();
                        }
                    } else if (response.errorBody() != null) {
                        try {
                            // The error JSON has to have error.details[0].message. If any part is
                            // missing, getJSONObject throws or a null lookup fails, and the
                            // generic error is shown instead.
                            JSONObject responseObject = new JSONObject(response.errorBody().string());
                            DialogUtil.showDialog(getActivity(), "", responseObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                        } catch (Exception e1) {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
     * Second save. It sends the same field values as "corrAddressProof". On success it opens
     * KYCDetailsFragment, and copies the address fields into the host's kycData when the host is
     * VideoKYCActivity.
     */
    private void updateFormCorrespondencePOA() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest<PassportFormData> request = new UpdateFormRequest<>();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            request.setSave("formData");
            request.setType("corrAddressProof");

            PassportFormData passportFormData = new PassportFormData();
            passportFormData.setName(inputName.getEditText().getText().toString());
            passportFormData.setExpiryDate(inputExpiryDate.getEditText().getText().toString());
            passportFormData.setIssueDate(inputIssueDate.getEditText().getText().toString());
            passportFormData.setBirthDate(inputDOB.getEditText().getText().toString());
            passportFormData.setPassportNumber(inputNumber.getEditText().getText().toString());
            passportFormData.setAddress(inputAddress.getEditText().getText().toString());
            passportFormData.setPincode(inputPinCode.getEditText().getText().toString());
            passportFormData.setCity(inputCity.getEditText().getText().toString());
            passportFormData.setDistrict(inputDistrict.getEditText().getText().toString());
            passportFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            passportFormData.setType("passport");

            request.setData(passportFormData);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());

            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), request, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();

                    if (getActivity() == null) {
                        return;
                    }

                    if (response.body() != null) {
                        UpdateFormResponse updateFormResponse = response.body();
                        if (!TextUtils.isEmpty(updateFormResponse.getObject())) {
                            // The new fragment is added on top, not swapped in, and goes on the
                            // back stack, so pressing back returns to this form.
                            KYCDetailsFragment kycDetailsFragment = KYCDetailsFragment.newInstance();
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.fragment_container, kycDetailsFragment)
                                    .addToBackStack(KYCDetailsFragment.class.getName())
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .commitAllowingStateLoss();

                            // Copies address, city, state and pin code from the form fields as
                            // they are at response time. The state is copied as typed, not
                            // capitalized, and invLast4DigitsOfAadhaar is reset to an empty
                            // string.
                            if (getActivity() instanceof VideoKYCActivity) {
                                ((VideoKYCActivity)getActivity()).kycData.invAddress = inputAddress.getEditText().getText().toString();
                                ((VideoKYCActivity)getActivity()).kycData.invCity = inputCity.getEditText().getText().toString();
                                ((VideoKYCActivity)getActivity()).kycData.invState = inputState.getEditText().getText().toString();
                                ((VideoKYCActivity)getActivity()).kycData.invPincode = inputPinCode.getEditText().getText().toString();
                                ((VideoKYCActivity)getActivity()).kycData.invLast4DigitsOfAadhaar = "";
                            }
                        }
                    } else if (response.errorBody() != null) {
                        try {
                            JSONObject responseObject = new JSONObject(response.errorBody().string());
                            DialogUtil.showDialog(getActivity(), "", responseObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                        } catch (Exception e1) {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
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
     * Checks fields in a fixed order: name, date of birth, issue date, expiry date, number,
     * address, city, district, state and pin code. It stops at the first empty one, so each tap
     * shows at most one error dialog. Only emptiness is checked, so a value of a single space
     * passes.
     */
    private boolean isValidForm(){
        String name = inputName.getEditText().getText().toString();
        String birthDate = inputDOB.getEditText().getText().toString();
        String passportIssueDate = inputIssueDate.getEditText().getText().toString();
        String passportExpiryDate = inputExpiryDate.getEditText().getText().toString();
        String passportNumber = inputNumber.getEditText().getText().toString();
        String address = inputAddress.getEditText().getText().toString();
        String city = inputCity.getEditText().getText().toString();
        String district = inputDistrict.getEditText().getText().toString();
        String state = inputState.getEditText().getText().toString();
        String pinCode = inputPinCode.getEditText().getText().toString();

        if(TextUtils.isEmpty(name)){
            DialogUtil.showDialog(getActivity(), "Error","Name is required." );
            return false;
        }

        if(TextUtils.isEmpty(birthDate)){
            DialogUtil.showDialog(getActivity(), "Error","Date of Birth is required." );
            return false;
        }

        if(TextUtils.isEmpty(passportIssueDate)){
            DialogUtil.showDialog(getActivity(), "Error","Passport Issue Date is required." );
            return false;
        }

        if(TextUtils.isEmpty(passportExpiryDate)){
            DialogUtil.showDialog(getActivity(), "Error","Passport Expiry Date is required." );
            return false;
        }

        if(TextUtils.isEmpty(passportNumber)){
            DialogUtil.showDialog(getActivity(), "Error","Passport Number is required." );
            return false;
        }

        if(TextUtils.isEmpty(address)){
            DialogUtil.showDialog(getActivity(), "Error","Address is required." );
            return false;
        }

        if(TextUtils.isEmpty(city)){
            DialogUtil.showDialog(getActivity(), "Error","City is required." );
            return false;
        }

        if(TextUtils.isEmpty(district)){
            DialogUtil.showDialog(getActivity(), "Error","District is required." );
            return false;
        }

        if(TextUtils.isEmpty(state)){
            DialogUtil.showDialog(getActivity(), "Error","State is required." );
            return false;
        }

        if(TextUtils.isEmpty(pinCode)){
            DialogUtil.showDialog(getActivity(), "Error","Pin Code is required." );
            return false;
        }

        return true;
    }
}
