/*
 * Lets the user photograph or pick a signature image, uploads it, and then submits a form that
 * points at the uploaded file before moving on to the next step. The documentState field decides
 * which views setViews shows, and the upload callbacks and backPressed are what change it. A tap
 * on the upload area opens the take-photo dialog, which leads to dialogResponse, any needed
 * permission requests, onActivityResult, setImage and finally uploadDocument. Proceed calls
 * updateForm, which reads the uploadDocumentResponse stored by a successful upload and then stacks
 * UserPhotoKYCFragment on top. The host activity must be VideoKYCActivity, because onResume and
 * onFragmentVisible cast to it.
 */
package com.fenvora.finnsys.fragment;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IDialogCallback;
import com.fenvora.finnsys.common.IFragmentBackPressedListener;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.SignatureFormData;
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment passes itself to DialogUtil.dialogTakePhoto as the IDialogCallback, so the user's
 * choice of image source comes back through dialogResponse.
 */
public class SignatureFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback,
        IFragmentVisibleListener {


    /**
     * Starts in CAPTURE_IMAGE, so the first setViews shows the upload card and its prompt. Only
     * mImageUri goes into the saved state, so a recreated fragment starts at CAPTURE_IMAGE again.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    private ImageView imgUploadCompleted;
    private ProgressBar progressBar;
    private CardView cvUpload;
    private LinearLayout llUpload;
    private RelativeLayout rlUploadComplete;
    private RelativeLayout rlUploading;
    private TextView tvChangeDocument;
    private TextView tvProceed;
    private RelativeLayout rlProceed;
    /**
     * Assigned only when an upload response has a body, which is also the only path into UPLOADED,
     * the one state in which Proceed is visible. updateForm reads the file's direct URL from it.
     */
    private UploadDocumentResponse uploadDocumentResponse;
    private LinearLayout llConsent;

    public static SignatureFragment newInstance() {
        SignatureFragment fragment = new SignatureFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Either layout can be inflated. init looks up ids in it and sets listeners on several of
        // those views, so both layouts need those ids.
        if(Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_signature, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_signature, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the camera output URI, so that case 100 in onActivityResult can still read the
        // photo if the fragment was recreated while the camera app was open.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }
        // init reaches its views through getView(), which only returns the view once onCreateView
        // has returned, so it has to run here.
        init();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageUri", mImageUri);
    }

    private void init() {

        cvUpload = getView().findViewById(R.id.cvUpload);
        llUpload = getView().findViewById(R.id.llUpload);
        rlUploadComplete = getView().findViewById(R.id.rlUploadComplete);
        imgUploadCompleted = getView().findViewById(R.id.imgUploadCompleted);
        tvChangeDocument = getView().findViewById(R.id.tvChangeDocument);
        rlUploading = getView().findViewById(R.id.rlUploading);
        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);
        tvProceed = getView().findViewById(R.id.tvProceed);
        llConsent = getView().findViewById(R.id.llConsent);

        // The change-document link and the upload area both open the same dialog, and either one
        // restarts the flow from image capture.
        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", SignatureFragment.this);
            }
        });

        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", SignatureFragment.this);
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateForm();
            }
        });

        // setViews reads the views that were just looked up, so it has to come after the
        // findViewById calls.
        setViews();

        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Added just to consume touch event.
            }
        });
    }

    public void setViews() {

        // setViews is public and can be called before init has run. The null check on cvUpload
        // makes that call do nothing instead of failing.
        if (cvUpload != null) {
            setViewsToDefaultState();
            // Every view starts out hidden, and each state then shows only its own set. For
            // example, UPLOADING shows rlUploading alone, while UPLOADED shows the card, the
            // completed preview and Proceed.
            switch (documentState) {
                case CAPTURE_IMAGE: {
                    cvUpload.setVisibility(View.VISIBLE);
                    llUpload.setVisibility(View.VISIBLE);
                    break;
                }
                case UPLOADING: {
                    rlUploading.setVisibility(View.VISIBLE);
                    break;
                }
                case UPLOADED: {
                    cvUpload.setVisibility(View.VISIBLE);
                    rlUploadComplete.setVisibility(View.VISIBLE);
                    rlProceed.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    /**
     * Hides every view that depends on the state and resets the Proceed label. setViews and
     * backPressed both call it before showing anything.
     */
    private void setViewsToDefaultState() {
        cvUpload.setVisibility(View.GONE);
        llUpload.setVisibility(View.GONE);
        rlUploadComplete.setVisibility(View.GONE);
        rlUploading.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rlProceed.setVisibility(View.GONE);
        tvProceed.setText("PROCEED");
    }

    @Override
    public boolean backPressed() {
        setViewsToDefaultState();
        switch (documentState) {

            case UPLOADED: {
                // Shows what setViews would show for CAPTURE_IMAGE. uploadDocumentResponse keeps
                // the earlier upload until a new upload succeeds.
                cvUpload.setVisibility(View.VISIBLE);
                llUpload.setVisibility(View.VISIBLE);
                documentState = DocumentState.CAPTURE_IMAGE;
                return true;
            }

            default: {
                return false;
            }
        }
    }

    @Override
    public void dialogResponse(String selectionType, String value) {
        // The selection is matched case-insensitively against "Camera" and "Gallery". Any other
        // value does nothing.
        if (selectionType.equalsIgnoreCase("Camera")) {
            // If the camera permission is already granted, the camera starts now. Otherwise it
            // asks with code 15, and case 15 of onRequestPermissionsResult starts the camera once
            // the permission is granted.
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA))
                startCameraActivity();
            else
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 15);
        } else if (selectionType.equalsIgnoreCase("Gallery")) {
            // The && stops at the first false. If read access is missing, only read is requested
            // (code 13). When that is granted, case 13 checks write access, which may in turn
            // request code 14. The gallery opens only once both are held.
            if (getReadPermission() && getWritePermission())
                openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Codes 13, 14 and 15 match the requests for read, write and camera permission. Only the
        // first result is checked, because each request asks for a single permission.
        switch (requestCode) {
            case 13:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getWritePermission())
                        openGallery();
                }
                break;
            case 14:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getReadPermission())
                        openGallery();
                }
                break;
            case 15:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
            default:
                break;
        }
    }

    private Uri mImageUri;

    /**
     * The camera writes the full-size image to app_image.jpg through the FileProvider URI. It
     * overwrites the same file every time. mImageUri is kept in a field, and in the saved state,
     * because onActivityResult has to read the image back from it.
     */
    public void startCameraActivity() {
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "app_image.jpg");
        mImageUri = FileProvider.getUriForFile(
                getActivity(), "com.mhcgroup", file);

        // With EXTRA_OUTPUT set, the camera writes to mImageUri instead of returning the image in
        // the result intent, so case 100 reads the file and ignores data.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        startActivityForResult(cameraIntent, 100);
    }

    public void openGallery() {
        // The picked image's content URI comes back through data.getData() under request code 101.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), 101);
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts an asynchronous
     * request and returns false, so the caller stops here and carries on in
     * onRequestPermissionsResult.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
            return true;
        else
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
        return false;
    }

    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return true;
        else
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored, and documentState and the views stay as they
        // were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // If the file can't be decoded into a bitmap, nothing happens and the screen
                    // stays in capture mode.
                    Bitmap bitmap = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (bitmap != null) {
                        setImage(bitmap);
                    }
                    break;
                case 101:
                    if (data != null) {
                        Uri imageUri = data.getData();
                        // The bitmap is passed on without a null check. Any exception this causes
                        // in setImage is caught there and shown as the generic error.
                        Bitmap galleryBitmap = Utility.getBitmapFromUri(getContext(), imageUri);
                        setImage(galleryBitmap);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Resizes the image with a limit of 900, encodes it as a JPEG at full quality, and stores it
     * as Base64 in the session under "signature_image". It then writes the same bytes to a cache
     * file and uploads that file as the "file" part. If an exception is thrown before
     * documentState is set, the state stays unchanged and only the generic error toast appears.
     */
    private void setImage(Bitmap scaledBitmap) {
        try {
            // The parameter is reassigned, so the preview set at the end shows the resized bitmap
            // whenever resizing succeeded.
            scaledBitmap = Utility.getResizedBitmap(scaledBitmap, 900);
            File file = new File(getActivity().getCacheDir(), "pan_image" + ".jpg");
            // The cache file keeps the same name every time, and FileOutputStream truncates it, so
            // each upload replaces the previous file.
            file.createNewFile();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            String encodedPhoto = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
            SessionUtil.saveValueForKey(getActivity(), "signature_image", encodedPhoto);

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();

            RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpg"), file);
            MultipartBody.Part picture = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
            // The state switches to UPLOADING before the request is made, so the uploading view is
            // already showing whichever callback comes back.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(picture);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
        // This runs whether or not the try block succeeded, as long as scaledBitmap is non-null.
        if (scaledBitmap != null) {
            imgUploadCompleted.setImageBitmap(scaledBitmap);
        }
    }

    /**
     * Sends the file with the session's authorization token and a plain "ttl" field. Both
     * callbacks check getActivity() first, because the fragment may already be detached when the
     * response arrives. Success moves the state to UPLOADED. A missing body, a failure or no
     * network moves it back to CAPTURE_IMAGE, so the user can try again.
     */
    private void uploadDocument(MultipartBody.Part file) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(),
                    "authorization_token"), file,
                    MultipartBody.Part.createFormData("ttl", null, RequestBody.create(
                            MediaType.parse("text/plain"), "3 years")),
                    new Callback<UploadDocumentResponse>() {
                        @Override
                        public void onResponse(Call<UploadDocumentResponse> call,
                                               Response<UploadDocumentResponse> response) {
                            if (getActivity() != null) {
                                // A response without a body, such as an HTTP error, is handled
                                // as a network failure is. uploadDocumentResponse is not touched.
                                if (response.body() != null) {
                                    uploadDocumentResponse = response.body();
                                    documentState = DocumentState.UPLOADED;
                                    setViews();
                                } else {
                                    Toast.makeText(getActivity(),
                                            getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    documentState = DocumentState.CAPTURE_IMAGE;
                                    setViews();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<UploadDocumentResponse> call, Throwable t) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                documentState = DocumentState.CAPTURE_IMAGE;
                                setViews();
                            }
                        }
                    });
        } else {
            // No request is made while offline, and the screen goes straight back to capture.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error),
                    Toast.LENGTH_LONG).show();
            documentState = DocumentState.CAPTURE_IMAGE;
            setViews();
        }
    }

    /**
     * Builds the signature form from session values (merchant, investor, token), the ARN from
     * Config, consent fixed at "true", and the uploaded file's direct URL. The progress dialog is
     * dismissed first in both callbacks, before the activity check, so it never outlives the call.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("signature");
            SignatureFormData formData = new SignatureFormData();
            formData.setConsent("true");
            // This depends on uploadDocumentResponse having been set. It always has been by now,
            // because Proceed is only shown in UPLOADED.
            formData.setSignatureImageUrl(uploadDocumentResponse.getFile().getDirectURL());
            formData.setType("signature");

            updateFormRequest.setData(formData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"),
                    updateFormRequest, new Callback<UpdateFormResponse>() {
                        @Override
                        public void onResponse(Call<UpdateFormResponse> call, Response<UpdateFormResponse> response) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                if (response.body() != null) {
                                    // The step only advances when the body has a non-empty object.
                                    // A body whose object is empty leaves the screen as it is,
                                    // with no message.
                                    if (!TextUtils.isEmpty(response.body().getObject())) {
                                        UserPhotoKYCFragment userPhotoKYCFragment = UserPhotoKYCFragment.newInstance();
                                        // add, not replace, keeps this fragment in the container
                                        // underneath. Popping the named back stack entry brings it
                                        // back still in UPLOADED.
                                        getActivity().getSupportFragmentManager().beginTransaction().
                                                add(R.id.fragment_container, userPhotoKYCFragment).
                                                addToBackStack(UserPhotoKYCFragment.class.getName()).
                                                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).
                                                commit();
                                    }
                                } else if (response.errorBody() != null) {
                                    try {
                                        // The error body is expected to look like
                                        // error.details[0].message. Any other shape throws inside
                                        // this try block, and the generic error is shown instead.
                                        JSONObject errorJSON = new JSONObject(response.errorBody().string());
                                        DialogUtil.showDialog(getActivity(), "",
                                                errorJSON.getJSONObject("error").optJSONArray("details").
                                                        optJSONObject(0).optString("message"));
                                    } catch (Exception ex) {
                                        Toast.makeText(getActivity(),
                                                getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<UpdateFormResponse> call, Throwable t) {
                            Utility.dismissProgressDialog();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks step three on the host's step progress bar. onResume does the same, so the bar is
     * right both when this fragment is made visible and when it resumes.
     */
    @Override
    public void onFragmentVisible() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);
    }

    @Override
    public void onResume() {
        ((VideoKYCActivity) getActivity()).setStateProgressBar(StateProgressBar.StateNumber.THREE);

        super.onResume();
    }

    /**
     * setImage moves the state from CAPTURE_IMAGE to UPLOADING. A successful upload then moves it
     * to UPLOADED, and a failed one back to CAPTURE_IMAGE. From UPLOADED, backPressed returns it
     * to CAPTURE_IMAGE.
     */
    public enum DocumentState {
        CAPTURE_IMAGE, UPLOADING, UPLOADED
    }
}
