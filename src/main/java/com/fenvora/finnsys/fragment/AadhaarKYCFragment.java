/*
 * Runs an Aadhaar address-proof step: the user captures or picks front and back card images, each
 * is uploaded, both image URLs are sent for recognition, and the recognised fields fill an
 * editable form that is then saved. A single DocumentState field drives the screen; setViews
 * redraws all panels from it, and the upload, recognition and back-press paths each change the
 * state and then redraw. Field currentImageSide is set by whichever upload control was tapped and
 * decides which URL field and thumbnails a finished image goes to. Both network chains run in a
 * fixed order: recognition for "address" then "corrAddress", and form saves for "addressProof"
 * then "corrAddressProof", each started only from the previous call's successful response.
 */
package com.fenvora.finnsys.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.fenvora.finnsys.model.request.AadhaarFormData;
import com.fenvora.finnsys.model.request.DocumentExecuteRequest;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.AadhaarExecuteResponse;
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
 * Acts as the host's back-press handler, so back steps through the document states, and as the
 * photo-source dialog callback, so DialogUtil's Camera or Gallery choice comes back through
 * dialogResponse.
 */
public class AadhaarKYCFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback {

    /**
     * Starts at CAPTURE_IMAGE; it moves to UPLOADING while a file is sent, back to CAPTURE_IMAGE
     * until both sides have URLs, then to UPLOADED, and to EXECUTED once recognition fills the
     * form.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    /**
     * Written by the four upload click handlers before the source dialog opens, and read later by
     * setImage and by the upload callback, so the side must not change between picking an image
     * and its upload response.
     */
    private CurrentImageSide currentImageSide = CurrentImageSide.FRONT;
    private CardView cvUploadFront;
    private CardView cvUploadBack;
    private LinearLayout llUploadFront;
    private LinearLayout llUploadBack;
    private RelativeLayout rlUploadCompleteFront;
    private RelativeLayout rlUploadCompleteBack;
    private ImageView imgUploadCompletedFront;
    private ImageView imgUploadCompletedBack;
    private TextView tvChangeDocumentFront;
    private TextView tvChangeDocumentBack;
    private CardView cvForm;
    private RelativeLayout rlForm;
    private RelativeLayout rlUploading;
    private RelativeLayout rlProceed;
    private ImageView imgUploadedFront;
    private ImageView imgUploadedBack;
    private ProgressBar progressBar;
    private TextView tvProceed;
    private ScrollView scrollForm;
    private ScrollView mainScroll;
    /**
     * Stays null until that side's upload succeeds. The pair is tested together to move to
     * UPLOADED, and both are sent, front first, in each recognition request.
     */
    private String frontImageUrl;
    private String backImageUrl;
    private TextInputLayout inputName;
    private TextInputLayout inputDOB;
    private TextInputLayout inputAddress;
    private TextInputLayout inputCity;
    private TextInputLayout inputDistrict;
    private TextInputLayout inputState;
    private TextInputLayout inputPinCode;
    /**
     * Four one-digit boxes for the last four Aadhaar digits, kept in screen order;
     * TextChangeListener moves focus by index and getAadhaar joins them in this order.
     */
    private List<EditText> etAadhaarList;
    /**
     * Used without a null check on back press from UPLOADED and on a two-sided upload success, so
     * it must be set before either can happen.
     */
    private IAddressKYCListener addressKYCListener;
    /**
     * Holds the content URI given to the camera app as its output; onActivityResult reads the
     * captured image back from it for request code 100.
     */
    private Uri mImageUri;

    private ImageView imgDeleteFront;
    private ImageView imgDeleteBack;

    /**
     * Plain factory with no arguments; the listener must be attached afterwards through
     * setAddressKYCListener.
     */
    public static AadhaarKYCFragment newInstance() {
        return new AadhaarKYCFragment();
    }

    public void setAddressKYCListener(IAddressKYCListener addressKYCListener){
        this.addressKYCListener=addressKYCListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Config flags choose between the common and the custom layout; both must define every
        // view id that init looks up.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_aadhaar, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_aadhaar, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs here rather than in onCreateView because it resolves views through getView(),
        // which is only set once onCreateView has returned.
        init();
    }

    /**
     * Resolves every view, wires the digit boxes and click handlers, then calls setViews so a
     * newly created view matches the state fields, which the fragment keeps across view
     * recreation.
     */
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

        // The add order fixes each box's index, which the watcher below and getAadhaar both depend
        // on.
        etAadhaarList = new ArrayList<>();
        etAadhaarList.add(getView().findViewById(R.id.etAadhar1));
        etAadhaarList.add(getView().findViewById(R.id.etAadhar2));
        etAadhaarList.add(getView().findViewById(R.id.etAadhar3));
        etAadhaarList.add(getView().findViewById(R.id.etAadhar4));

        // Each watcher gets its own index so it can tell whether a next or previous box exists.
        for (int index = 0; index < etAadhaarList.size(); index++) {
            etAadhaarList.get(index).addTextChangedListener(new TextChangeListener(index, etAadhaarList.get(index)));
        }

        // All four upload entry points first record which side is wanted and then open the same
        // Camera/Gallery dialog; the dialog answers through dialogResponse.
        tvChangeDocumentFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(), "Image", AadhaarKYCFragment.this);
            }
        });

        tvChangeDocumentBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(), "Image", AadhaarKYCFragment.this);
            }
        });

        llUploadFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.FRONT;
                DialogUtil.dialogTakePhoto(getActivity(), "Image", AadhaarKYCFragment.this);
            }
        });

        llUploadBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentImageSide = CurrentImageSide.BACK;
                DialogUtil.dialogTakePhoto(getActivity(), "Image", AadhaarKYCFragment.this);
            }
        });

        // The button label doubles as a step marker: setViewsToDefaultState resets it to
        // "PROCEED", shown in UPLOADED, and EXECUTED relabels it. So the first tap runs
        // recognition and, once the form is shown, a tap validates the form and asks for
        // confirmation.
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvProceed.getText().toString().equalsIgnoreCase("PROCEED")) {
                    execute();
                } else {
                    if (isValidForm()) {
                        showVerificationDialog();
                    }
                }
            }
        });

        setViews();
    }

    /**
     * Makes the date field picker-only. The dialog opens on the date already in the field when it
     * parses with the shared format, otherwise on today, and dates after today cannot be chosen.
     * Called only after recognition has filled the form.
     */
    private void setDatePicker(final TextInputLayout inputLayout) {
        // TYPE_NULL keeps the soft keyboard from appearing, so the only way to change the date is
        // the dialog.
        inputLayout.getEditText().setInputType(InputType.TYPE_NULL);
        Calendar startCal = Calendar.getInstance();
        // A blank field, or text that DateUtils cannot parse into a Date, leaves the calendar at
        // today.
        if (!TextUtils.isEmpty(inputLayout.getEditText().getText().toString())) {
            Date date = DateUtils.getDateFromString(inputLayout.getEditText().getText().toString(), VideoKYCActivity.dateFormat);
            if (date != null) {
                startCal.setTimeInMillis(date.getTime());
            }
        }

        if (startCal == null) {
            startCal = Calendar.getInstance();
        }

        // The picked date is formatted with the same VideoKYCActivity.dateFormat used to parse it,
        // so a later call reads the chosen value back correctly.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar cal = DateUtils.getDate(year, month, dayOfMonth);
                inputLayout.getEditText().setText(DateUtils.getFormattedDate(cal.getTimeInMillis(), VideoKYCActivity.dateFormat));
            }
        }, startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DAY_OF_MONTH));
        // Setting the maximum to now blocks future birth dates in the picker.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        // Handles taps on a field that already has focus, where no focus change fires.
        inputLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });

        // Handles focus arriving, including the first tap on an unfocused field, so one tap is
        // enough to open the picker.
        inputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    datePickerDialog.show();
                }
            }
        });
    }

    /**
     * Does nothing before init, since the views are still null; otherwise it hides everything and
     * shows the panels for the current state. Example: CAPTURE_IMAGE with frontImageUrl set and
     * backImageUrl null shows the front's completed panel and the back's upload prompt.
     */
    public void setViews() {
        if (cvUploadBack == null) {
            return;
        }

        setViewsToDefaultState();

        switch (documentState) {
            case CAPTURE_IMAGE:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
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
            // While uploading, only the progress panel is visible; both upload cards are hidden so
            // no second pick can start.
            case UPLOADING:
                rlUploading.setVisibility(View.VISIBLE);
                break;
            // Both completed thumbnails stay visible, with the button still labelled "PROCEED" to
            // start recognition.
            case UPLOADED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                rlUploadCompleteFront.setVisibility(View.VISIBLE);
                rlUploadCompleteBack.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                break;
            // The upload cards give way to the form, the button is relabelled, and both scroll
            // views return to the top so the form is seen from its first field.
            case EXECUTED:
                cvForm.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                tvProceed.setText("VERIFY & PROCEED");
                scrollForm.scrollTo(0, 0);
                mainScroll.scrollTo(0, 0);
                break;
        }
    }

    /**
     * Every render starts here, so no panel from the previous state stays visible and the button
     * label falls back to "PROCEED" unless EXECUTED sets it again.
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
     * Steps back one state and returns true when it handled the press, so the host does not pop
     * the screen. From UPLOADED it clears both URLs, so both sides must be uploaded again, and
     * shows the dropdown. From EXECUTED it returns to UPLOADED, keeping the URLs and the typed
     * form values. Any other state returns false after hiding all panels.
     */
    @Override
    public boolean backPressed() {
        setViewsToDefaultState();

        switch (documentState) {
            case UPLOADED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                llUploadFront.setVisibility(View.VISIBLE);
                llUploadBack.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                addressKYCListener.showHideDropdown(true);
                frontImageUrl=null;
                backImageUrl=null;
                return true;
            case EXECUTED:
                cvUploadFront.setVisibility(View.VISIBLE);
                cvUploadBack.setVisibility(View.VISIBLE);
                rlUploadCompleteFront.setVisibility(View.VISIBLE);
                rlUploadCompleteBack.setVisibility(View.VISIBLE);
                rlProceed.setVisibility(View.VISIBLE);
                documentState = DocumentState.UPLOADED;
                return true;
        }

        return false;
    }

    /**
     * The option string comes from the photo dialog. Camera needs only the camera permission
     * (request 15). Gallery needs read and then write storage permission; each check starts its
     * own request when the permission is missing and returns false.
     */
    @Override
    public void dialogResponse(String option, String value) {
        if (option.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 15);
            }
        } else if (option.equalsIgnoreCase("Gallery")) {
            // The && short-circuits, so while read is missing only request 13 is raised; write is
            // checked later in onRequestPermissionsResult.
            if (getReadPermission() && getWritePermission()) {
                openGallery();
            }
        }
    }

    /**
     * Request codes match the calls above: 13 read, 14 write, 15 camera. Gallery access chains
     * through them. Example: read granted under 13 then checks write; if write is missing, that
     * raises 14, and granting it checks read again before opening the gallery. A denial, or an
     * empty result array from a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 13:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && getWritePermission()) {
                    openGallery();
                }
                break;
            case 14:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && getReadPermission()) {
                    openGallery();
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
     * Every capture uses the same file in the app's external pictures folder, so each photo
     * overwrites the previous one. FileProvider needs the authority string to match a provider
     * declared in the manifest, or getUriForFile throws. The result arrives as request code 100.
     */
    public void startCameraActivity() {
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "app_image.jpg");
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.mhcgroup", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(intent, 100);
    }

    /**
     * Opens the picker through a chooser; the chosen image's URI comes back in the result data for
     * request code 101.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(
                intent, "Select File"), 101);
    }

    /**
     * Returns true only if the permission is already held; otherwise it starts an asynchronous
     * request and returns false, so the caller must wait for onRequestPermissionsResult.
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
     * Cancelled or failed results are ignored. For the camera, the image is read from mImageUri,
     * the URI passed as EXTRA_OUTPUT, not from data. For the gallery, it is read from the URI in
     * data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    Bitmap captureBmp = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (captureBmp != null)
                        setImage(captureBmp);
                    break;
                case 101:
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        Bitmap selectedBmp = Utility.getBitmapFromUri(getContext(), selectedImage);
                        setImage(selectedBmp);
                    }
                    break;
            }
        }
    }

    /**
     * Resizes the bitmap, writes it as a JPEG into a fixed cache file, wraps that file as a
     * multipart part, switches to UPLOADING and starts the upload. The thumbnails for the current
     * side are then set from the same bitmap.
     */
    private void setImage(Bitmap bitmap) {
        try {
            MultipartBody.Part part = null;
            bitmap = Utility.getResizedBitmap(bitmap, 900);

            // A fixed name means each new image overwrites the last cache file, and the upload
            // streams from this file.
            File file = new File(getActivity().getCacheDir(), "pan_image.jpg");
            file.createNewFile();

//Convert bitmap to byte array
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 keeps full JPEG quality; the file size depends only on the resize above.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bitmapdata = baos.toByteArray();

//write the bytes in file
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapdata);
                fos.flush();
            }

            RequestBody requestBody = null;

            requestBody = RequestBody.create(MediaType.parse("image/jpg"), file);
            // The server reads the image from the multipart field named "file", with the cache
            // file's name as its filename.
            part = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

            // The state changes before the request starts, so the progress panel covers the whole
            // upload.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(part);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }

        // Both image views for the side being handled get the resized bitmap, ready for when a
        // completed panel is shown.
        if (bitmap != null) {
            if (currentImageSide == CurrentImageSide.FRONT) {
                imgUploadCompletedFront.setImageBitmap(bitmap);
                imgUploadedFront.setImageBitmap(bitmap);
            } else {
                imgUploadCompletedBack.setImageBitmap(bitmap);
                imgUploadedBack.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * With no connection it shows a toast and returns to CAPTURE_IMAGE. Otherwise it sends the
     * image part plus a plain-text "ttl" part holding "3 years", authorised with the stored token.
     * A successful response stores the URL for the current side. Example: front finished first
     * sets frontImageUrl, back is still null, so the state returns to CAPTURE_IMAGE and the back
     * prompt shows; after the back upload both are set and the state becomes UPLOADED.
     */
    private void uploadDocument(MultipartBody.Part fileToUpload) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            String authToken = SessionUtil.getValueForKey(getActivity(), "authorization_token");

            RequestBody ttlBody = RequestBody.create(MediaType.parse("text/plain"), "3 years");
            MultipartBody.Part part = MultipartBody.Part.createFormData("ttl", null, ttlBody);

            RestClient.uploadDocument(authToken, fileToUpload, part, new Callback<UploadDocumentResponse>() {
                @Override
                public void onResponse(Call<UploadDocumentResponse> call, Response<UploadDocumentResponse> response) {
                    // A null activity means the fragment has been detached while the call ran, so
                    // no state or UI is touched.
                    if (getActivity() != null) {
                        // Only a parsed body updates a URL; a null body, as for an error status,
                        // is handled like a failure.
                        if (response.body() != null) {
                            if (currentImageSide == CurrentImageSide.FRONT) {
                                frontImageUrl = response.body().getFile().getDirectURL();
                            } else {
                                backImageUrl = response.body().getFile().getDirectURL();
                            }

                            if (frontImageUrl != null && backImageUrl != null) {
                                documentState = DocumentState.UPLOADED;
                                // With both sides uploaded, the host is told to hide its dropdown;
                                // backPressed shows it again.
                                addressKYCListener.showHideDropdown(false);
                            } else {
                                documentState = DocumentState.CAPTURE_IMAGE;
                            }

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
     * First of the two recognition calls: sends both image URLs with proofType "address" and
     * identity/aadhaar/autoRecognition. Its body is not inspected; any non-null body starts
     * executeCorrespondencePOA, whose result fills the form. Each call shows the progress dialog
     * and dismisses it when it ends.
     */
    private void execute() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest request = new DocumentExecuteRequest();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = request.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("aadhaar");
            inputData.setTask("autoRecognition");

            // The order is front then back, the same as in the second recognition request.
            List<String> images = new ArrayList<>();
            images.add(frontImageUrl);
            images.add(backImageUrl);
            data.setImages(images);
            data.setProofType("address");
            // Sends an empty verification object and an empty search map.
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());

            inputData.setData(data);
            request.setInputData(inputData);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());

            RestClient.executeAadhaar(SessionUtil.getValueForKey(getActivity(), "authorization_token"), request, new Callback<AadhaarExecuteResponse>() {
                @Override
                public void onResponse(Call<AadhaarExecuteResponse> call, Response<AadhaarExecuteResponse> response) {
                    Utility.dismissProgressDialog();

                    if (getActivity() != null) {
                        if (response.body() != null) {
                            executeCorrespondencePOA();
                        }
                    }
                }

                @Override
                public void onFailure(Call<AadhaarExecuteResponse> call, Throwable t) {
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
     * Same request as execute but with proofType "corrAddress"; this response drives the screen.
     * The fields are filled and EXECUTED is reached only when both the front check (name, gender,
     * uid) and the back check (address, pincode) pass. Otherwise an error dialog shows and the
     * state stays UPLOADED.
     */
    private void executeCorrespondencePOA() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            DocumentExecuteRequest request = new DocumentExecuteRequest();
            request.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            DocumentExecuteRequest.InputData inputData = request.getInputData();
            DocumentExecuteRequest.Data data = inputData.getData();
            inputData.setService("identity");
            inputData.setType("aadhaar");
            inputData.setTask("autoRecognition");

            List<String> images = new ArrayList<>();
            images.add(frontImageUrl);
            images.add(backImageUrl);
            data.setImages(images);
            data.setProofType("corrAddress");
            data.setToVerifyData(new Object());
            data.setSearchParam(new HashMap<>());

            inputData.setData(data);
            request.setInputData(inputData);
            request.setArn(Config.getArn(getActivity()));
            request.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());

            RestClient.executeAadhaar(SessionUtil.getValueForKey(getActivity(), "authorization_token"), request, new Callback<AadhaarExecuteResponse>() {
                @Override
                public void onResponse(Call<AadhaarExecuteResponse> call, Response<AadhaarExecuteResponse> response) {
                    Utility.dismissProgressDialog();

                    if (getActivity() != null) {
                        if (response.body() != null) {
                            AadhaarExecuteResponse aadhaarExecuteResponse = response.body();
                            if (aadhaarExecuteResponse.getObject() != null) {
                                AadhaarExecuteResponse.Result result = aadhaarExecuteResponse.getObject().getResult();
                                // Each side is judged by the fields printed on that side, so the
                                // error dialog can name the image to retake.
                                boolean isAadharFrontExecutionSucess = isValidAadharFrontExecuteReponse(result);
                                boolean isAadharBackExecutionSucess = isValidAadharBackExecuteReponse(result);

                                if (isAadharFrontExecutionSucess && isAadharBackExecutionSucess) {
                                    // Each field is filled only when recognition produced a value,
                                    // so blank results leave the field empty for the user and for
                                    // isValidForm to flag.
                                    if (!TextUtils.isEmpty(result.getName())) {
                                        inputName.getEditText().setText(result.getName());
                                    }

                                    if (!TextUtils.isEmpty(result.getUid())) {
                                        // Only a 12-character UID is used, and its characters at
                                        // indexes 8 to 11 go into the four boxes. Example:
                                        // "123456789012" gives 9, 0, 1, 2. Setting each box fires
                                        // its watcher and moves focus along.
                                        if (result.getUid().length() == 12) {
                                            etAadhaarList.get(0).setText(result.getUid().charAt(8) + "");
                                            etAadhaarList.get(1).setText(result.getUid().charAt(9) + "");
                                            etAadhaarList.get(2).setText(result.getUid().charAt(10) + "");
                                            etAadhaarList.get(3).setText(result.getUid().charAt(11) + "");
                                        }
                                    }

                                    if (result.getSplitAddress() != null) {
                                        // The second test rejects a PIN code made only of
                                        // whitespace.
                                        if (!TextUtils.isEmpty(result.getSplitAddress().getPincode()) && !TextUtils.isEmpty(result.getSplitAddress().getPincode().trim())) {
                                            inputPinCode.getEditText().setText(result.getSplitAddress().getPincode());
                                        }
                                    }

                                    if (!TextUtils.isEmpty(result.getDob())) {
                                        // The DOB is copied only if it parses with the shared
                                        // format; otherwise the field stays empty and the picker
                                        // must be used.
                                        if (DateUtils.isValidDate(result.getDob(), VideoKYCActivity.dateFormat)) {
                                            inputDOB.getEditText().setText(result.getDob());
                                        }
                                    }

                                    // City and district take the first entry of their lists. State
                                    // is a list of lists, so its first entry's first item is used,
                                    // and each level is checked for null or empty first.
                                    if (result.getSplitAddress() != null) {
                                        if (result.getSplitAddress().getCity() != null) {
                                            if (result.getSplitAddress().getCity().size() > 0) {
                                                if (!TextUtils.isEmpty(result.getSplitAddress().getCity().get(0))) {
                                                    inputCity.getEditText().setText(result.getSplitAddress().getCity().get(0));
                                                }
                                            }
                                        }

                                        if (result.getSplitAddress().getDistrict() != null) {
                                            if (result.getSplitAddress().getDistrict().size() > 0) {
                                                if (!TextUtils.isEmpty(result.getSplitAddress().getDistrict().get(0))) {
                                                    inputDistrict.getEditText().setText(result.getSplitAddress().getDistrict().get(0));
                                                }
                                            }
                                        }

                                        if (result.getSplitAddress().getState() != null) {
                                            if (result.getSplitAddress().getState().size() > 0) {
                                                if (result.getSplitAddress().getState().get(0) != null) {
                                                    if (result.getSplitAddress().getState().get(0).size() > 0) {
                                                        inputState.getEditText().setText(result.getSplitAddress().getState().get(0).get(0));
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (!TextUtils.isEmpty(result.getAddress())) {
                                        inputAddress.getEditText().setText(result.getAddress());
                                    }

                                    // The picker is attached only now, after the DOB text is set,
                                    // so it opens on the recognised date; setViews then shows the
                                    // form.
                                    documentState = DocumentState.EXECUTED;
                                    setDatePicker(inputDOB);
                                    setViews();
                                } else {
                                    //failure case
                                    if (!isAadharFrontExecutionSucess) {
                                        DialogUtil.showDialog(getActivity(), "Error in processing Aadhar FRONT image",
                                                "We are unable to process your Aadhar FRONT image. Please make sure that the image is not blurred and your Name, Gender and Aadhar Number are clearly visible.");
                                    } else if (!isAadharBackExecutionSucess) {
                                        DialogUtil.showDialog(getActivity(), "Error in processing Aadhar BACK image",
                                                "We are unable to process your Aadhar BACK image. Please make sure that the image is not blurred and your Address is clearly visible.");
                                    }

                                    // Redraws the UPLOADED panels so the user can go back and
                                    // replace an image.
                                    setViews();
                                }
                            } else {
                                //failure case
                                DialogUtil.showDialog(getActivity(), "Error in processing Aadhar",
                                        "We are unable to process your Aadhar. Please make sure that the image is not blurred all information is clearly visible.");
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<AadhaarExecuteResponse> call, Throwable t) {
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
     * First save: posts the edited form as type "addressProof". A body with a non-empty object
     * triggers updateFormCorrespondencePOA. An error body is read for the message at
     * error.details[0].message and shown in a dialog; if parsing fails, the generic error is
     * shown.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest<AadhaarFormData>();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("addressProof");

            AadhaarFormData aadhaarFormData = new AadhaarFormData();
            aadhaarFormData.setName(inputName.getEditText().getText().toString());
            aadhaarFormData.setAddress(inputAddress.getEditText().getText().toString());
            aadhaarFormData.setDob(inputDOB.getEditText().getText().toString());
            aadhaarFormData.setPincode(inputPinCode.getEditText().getText().toString());
            aadhaarFormData.setCity(inputCity.getEditText().getText().toString());
            aadhaarFormData.setDistrict(inputDistrict.getEditText().getText().toString());
            // Utility.capitalizeString reformats the state text before sending; the form itself
            // keeps the typed text.
            aadhaarFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            // Eight zeros plus the four boxes make a 12-character UID. Example: boxes 1, 2, 3, 4
            // send "000000001234".
            aadhaarFormData.setUid("00000000" + getAadhaar());
            aadhaarFormData.setType("aadhaar");

            updateFormRequest.setData(aadhaarFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());

            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();

                    if (getActivity() != null) {
                        if (response.body() != null) {
                            // An empty object in the body is treated like no success, and the
                            // second save is not started.
                            if (!TextUtils.isEmpty(response.body().getObject())) {
                                updateFormCorrespondencePOA();
                            }
                        } else {
                            // A non-2xx response has a null body, so the server's message is read
                            // from errorBody; a missing key makes the chained opt calls end in an
                            // exception, and the generic error is shown instead.
                            if (response.errorBody() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                    String message = jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message");
                                    DialogUtil.showDialog(getActivity(), "", message);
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
     * Second save, the same payload as type "corrAddressProof". When it succeeds the fragment adds
     * KYCDetailsFragment on top and, when the host is VideoKYCActivity, copies the address, city,
     * state, PIN code and last four digits into its kycData.
     */
    private void updateFormCorrespondencePOA() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest<AadhaarFormData>();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("corrAddressProof");

            AadhaarFormData aadhaarFormData = new AadhaarFormData();
            aadhaarFormData.setName(inputName.getEditText().getText().toString());
            aadhaarFormData.setAddress(inputAddress.getEditText().getText().toString());
            aadhaarFormData.setDob(inputDOB.getEditText().getText().toString());
            aadhaarFormData.setPincode(inputPinCode.getEditText().getText().toString());
            aadhaarFormData.setCity(inputCity.getEditText().getText().toString());
            aadhaarFormData.setDistrict(inputDistrict.getEditText().getText().toString());
            aadhaarFormData.setState(Utility.capitalizeString(inputState.getEditText().getText().toString()));
            aadhaarFormData.setUid("00000000" + getAadhaar());
            aadhaarFormData.setType("aadhaar");

            updateFormRequest.setData(aadhaarFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            Utility.showProgressDialog(getActivity());

            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                    Utility.dismissProgressDialog();

                    if (getActivity() != null) {
                        if (response.body() != null) {
                            if (!TextUtils.isEmpty(response.body().getObject())) {
                                KYCDetailsFragment kycDetailsFragment = KYCDetailsFragment.newInstance();
                                // add with addToBackStack keeps this fragment beneath the details
                                // screen, so back returns here with the state still EXECUTED.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .add(R.id.fragment_container, kycDetailsFragment).addToBackStack(KYCDetailsFragment.class.getName())
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .commitAllowingStateLoss();

                                // The copy into kycData runs only for that host type; with any
                                // other host the values are sent to the server but not copied.
                                if (getActivity() instanceof VideoKYCActivity) {
                                    ((VideoKYCActivity)getActivity()).kycData.invAddress=inputAddress.getEditText().getText().toString();
                                    ((VideoKYCActivity)getActivity()).kycData.invCity=inputCity.getEditText().getText().toString();
                                    ((VideoKYCActivity)getActivity()).kycData.invState=inputState.getEditText().getText().toString();
                                    ((VideoKYCActivity)getActivity()).kycData.invPincode=inputPinCode.getEditText().getText().toString();
                                    ((VideoKYCActivity)getActivity()).kycData.invLast4DigitsOfAadhaar=getAadhaar();
                                }
                            }
                        } else {
                            if (response.errorBody() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                    String message = jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message");
                                    DialogUtil.showDialog(getActivity(), "", message);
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
     * The dialog cannot be cancelled by touching outside it and repeats the current address, city,
     * state and PIN code for checking. Confirming starts the two-step save; "Edit Address" just
     * closes it and leaves the form editable.
     */
    private void showVerificationDialog() {
        String description = "Please validate your ADDRESS, CITY, STATE" +
                " and PIN CODE with your AADHAR CARD." +
                " In case of mismatch, your KYC will be REJECTED." +
                " \n\nADDRESS:\n" + inputAddress.getEditText().getText() +
                "\n\nCITY:\n" + inputCity.getEditText().getText() +
                "\n\nSTATE:\n" + inputState.getEditText().getText() +
                "\n\nPIN CODE:\n" + inputPinCode.getEditText().getText();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("Verify Details")
                .setMessage(description)
                .setPositiveButton("Yes, This is correct!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        updateForm();
                    }
                })
                .setNegativeButton("Edit Address", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Moves focus between the four digit boxes. One character in a box that is not the last moves
     * focus to the next box. Emptying a box that is not the first moves focus back one box.
     * Example: typing in box 0 jumps to box 1; deleting in box 2 returns to box 1 with the cursor
     * after its digit.
     */
    private class TextChangeListener implements TextWatcher {
        private EditText editText;
        private int position = 0;

        public TextChangeListener(int position, EditText editText) {
            this.position = position;
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int lengthBefore, int after) {
            // The last box has no next box, so its focus stays put after a digit is entered.
            if (editText.getText().length() == 1 && position < etAadhaarList.size() - 1) {
                etAadhaarList.get(position + 1).requestFocus();
            } else if (editText.getText().length() == 0 && position != 0) {
                etAadhaarList.get(position - 1).requestFocus();
                // setSelection(1) would be out of range on an empty box, so the cursor is placed
                // only when the previous box still holds a digit.
                if (!TextUtils.isEmpty(etAadhaarList.get(position - 1).getText())) {
                    etAadhaarList.get(position - 1).setSelection(1);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Joins the non-empty boxes in order and skips empty ones. Example: boxes "1", "", "3", "4"
     * give "134", and all empty gives "".
     */
    private String getAadhaar() {
        String aadhaar = "";

        for (EditText editText : etAadhaarList) {
            if (!TextUtils.isEmpty(editText.getText())) {
                aadhaar += editText.getText();
            }
        }

        return aadhaar;
    }

    /**
     * The front side passes only when name, gender and UID were all recognised.
     */
    private boolean isValidAadharFrontExecuteReponse(AadhaarExecuteResponse.Result result) {
        if (TextUtils.isEmpty(result.getName()) ||
                TextUtils.isEmpty(result.getGender()) ||
                TextUtils.isEmpty(result.getUid())) {
            return false;
        }

        return true;
    }

    /**
     * The back side passes only when address and the top-level pincode are present; the form
     * itself takes the PIN code from splitAddress.
     */
    private boolean isValidAadharBackExecuteReponse(AadhaarExecuteResponse.Result result) {
        if (TextUtils.isEmpty(result.getAddress()) ||
                TextUtils.isEmpty(result.getPincode())) {
            return false;
        }

        return true;
    }

    /**
     * Checks fields in screen order and shows a dialog for the first empty one, returning false.
     * The digit boxes hold one digit each, so all four must be filled.
     */
    private boolean isValidForm() {
        String name = inputName.getEditText().getText().toString();
        String dob = inputDOB.getEditText().getText().toString();
        String address = inputAddress.getEditText().getText().toString();
        String city = inputCity.getEditText().getText().toString();
        String district = inputDistrict.getEditText().getText().toString();
        String state = inputState.getEditText().getText().toString();
        String pincode = inputPinCode.getEditText().getText().toString();
        String aadhaar = getAadhaar();

        if (TextUtils.isEmpty(name)) {
            DialogUtil.showDialog(getActivity(), "Error", "Name is required.");
            return false;
        }

        if (TextUtils.isEmpty(dob)) {
            DialogUtil.showDialog(getActivity(), "Error", "Date of Birth is required.");
            return false;
        }

        if (TextUtils.isEmpty(address)) {
            DialogUtil.showDialog(getActivity(), "Error", "Address is required.");
            return false;
        }

        if (TextUtils.isEmpty(city)) {
            DialogUtil.showDialog(getActivity(), "Error", "City is required.");
            return false;
        }

        if (TextUtils.isEmpty(district)) {
            DialogUtil.showDialog(getActivity(), "Error", "District is required.");
            return false;
        }

        if (TextUtils.isEmpty(state)) {
            DialogUtil.showDialog(getActivity(), "Error", "State is required.");
            return false;
        }

        if (TextUtils.isEmpty(pincode)) {
            DialogUtil.showDialog(getActivity(), "Error", "Pin Code is required.");
            return false;
        }

        if (aadhaar.length() < 4) {
            DialogUtil.showDialog(getActivity(), "Error", "Last four digits of Aadhaar are required.");
            return false;
        }

        return true;
    }

    /**
     * Order of steps: CAPTURE_IMAGE, UPLOADING, back to CAPTURE_IMAGE until both sides are
     * uploaded, UPLOADED, then EXECUTED. backPressed moves EXECUTED to UPLOADED and UPLOADED to
     * CAPTURE_IMAGE.
     */
    public enum DocumentState {
        CAPTURE_IMAGE,
        UPLOADING,
        UPLOADED,
        EXECUTED
    }

    /**
     * Which card side the next picked image belongs to; it decides the URL field and thumbnails
     * that get the result.
     */
    public enum CurrentImageSide {
        FRONT,
        BACK
    }
}
