/*
 * Lets the user supply a photo of themselves, either from the camera or the gallery, uploads it,
 * and then records the uploaded photo's URL in the KYC form before moving on to the video step. A
 * chosen image goes through onActivityResult and setImage, which re-encode it as a JPEG in the
 * cache directory and pass it to uploadDocument as a multipart part. The documentState field
 * drives which panel setViews shows: CAPTURE_IMAGE, then UPLOADING, then UPLOADED, falling back to
 * CAPTURE_IMAGE on any upload failure. Proceed is only visible in UPLOADED, so updateForm can rely
 * on uploadDocumentResponse having been set by a successful upload.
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

import androidx.annotation.NonNull;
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
import com.fenvora.finnsys.model.request.UpdateFormRequest;
import com.fenvora.finnsys.model.request.UpdatePhotoFormData;
import com.fenvora.finnsys.model.response.UpdateFormResponse;
import com.fenvora.finnsys.model.response.UploadDocumentResponse;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own photo-source dialog callback, back-press handler and visibility listener, so the
 * host activity and DialogUtil call straight back into this fragment.
 */
public class UserPhotoKYCFragment extends Fragment implements IFragmentBackPressedListener, IDialogCallback, IFragmentVisibleListener {

    private CardView cvUpload;
    private LinearLayout llUpload;
    private ImageView imgUploadCompleted;
    private RelativeLayout rlUploadComplete, rlUploading, rlProceed;
    private TextView tvChangeDocument, tvProceed;
    /**
     * Content URI the camera app writes the full-size capture into; it is saved in the instance
     * state because the fragment may be recreated while the camera app is in the foreground.
     */
    private Uri mImageUri;
    private ProgressBar progressBar;

    /**
     * Changing this alone has no visible effect; setViews must be called after each assignment to
     * refresh the panels.
     */
    private DocumentState documentState = DocumentState.CAPTURE_IMAGE;
    /**
     * Assigned only when an upload returns a non-null body; updateForm dereferences it without a
     * null check.
     */
    private UploadDocumentResponse uploadDocumentResponse;

    public static UserPhotoKYCFragment newInstance() {
        return new UserPhotoKYCFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both layouts must declare every view id looked up in init, or findViewById returns null
        // and init fails.
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_user_photo_kyc, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_user_photo_kyc, container, false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the capture URI so request code 100 in onActivityResult can still read the
        // photo after recreation.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }
        // init relies on getView(), so it can only run once onCreateView has returned the layout.
        init();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageUri", mImageUri);
    }

    //Initialize fields here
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
        // Both the change link and the upload area open the same camera/gallery chooser; the
        // user's choice comes back through dialogResponse.
        tvChangeDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", UserPhotoKYCFragment.this);
            }
        });
        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.dialogTakePhoto(getActivity(), "Image", UserPhotoKYCFragment.this);
            }
        });

        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateForm();
            }
        });

        // Applies the current documentState, which starts as CAPTURE_IMAGE, to the freshly bound
        // views.
        setViews();

        // The empty listener makes the root view clickable, so taps on blank areas are consumed
        // here and do not reach views underneath in the same container.
        getView().findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ;
            }
        });

    }

    /**
     * The cvUpload null check skips the update when the views have not been bound yet, since this
     * method is public and may be called before init.
     */
    public void setViews() {
        if (cvUpload != null) {
            // Every panel is hidden first, so each case only turns on its own views; for UPLOADED
            // that is the card, the completed preview and Proceed, while llUpload stays hidden.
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
                default:
                    break;
            }
        }
    }

    /**
     * Also hides the progress bar and resets the proceed label, so a state switch never leaves
     * either of them from an earlier state.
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
        // All panels are hidden before the check, even when false is returned and the host handles
        // the back press itself.
        setViewsToDefaultState();
        // From UPLOADED, back returns to the capture screen and consumes the event;
        // uploadDocumentResponse is left as it was.
        if (documentState == DocumentState.UPLOADED) {
            cvUpload.setVisibility(View.VISIBLE);
            llUpload.setVisibility(View.VISIBLE);
            documentState = DocumentState.CAPTURE_IMAGE;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void dialogResponse(String option, String msg) {
        // The option string is compared case-insensitively; any value other than Camera or Gallery
        // is ignored.
        if (option.equalsIgnoreCase("Camera")) {
            if (Utility.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                startCameraActivity();
            } else {
                // Request code 15 is matched in onRequestPermissionsResult, which starts the
                // camera once the permission is granted.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 15);
            }
        } else if (option.equalsIgnoreCase("Gallery")) {
            // The && short-circuits, so the write permission is only checked or requested once
            // read is already held. When neither is held, the read request (13) is answered, then
            // case 13 asks for write (14), and case 14 finally opens the gallery.
            if (getReadPermission() && getWritePermission()) {
                openGallery();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Denied or empty results fall through silently, leaving the user on the current screen.
        switch (requestCode) {
            case 15:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraActivity();
                }
                break;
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
        }
    }

    public void startCameraActivity() {
        // The fixed file name means each capture overwrites the previous one in the app's external
        // pictures directory.
        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "app_image.jpg");
        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws.
        mImageUri = FileProvider.getUriForFile(getActivity(), "com.mhcgroup", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // These front-camera extras are not part of the public capture API; camera apps may honour
        // or ignore them.
        intent.putExtra("android.intent.extras.CAMERA_FACING", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        // With EXTRA_OUTPUT set, onActivityResult reads the photo back from mImageUri, not from
        // the returned intent.
        startActivityForResult(intent, 100);
    }

    public void openGallery() {
        // Result code 101 brings back the picked image's URI in the result intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select File"), 101);
    }

    /**
     * Returns true only if the permission is already held; otherwise it fires the request (code
     * 13) and returns false, so the caller must wait for onRequestPermissionsResult.
     */
    public Boolean getReadPermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
            return false;
        }
    }

    /**
     * Same pattern as getReadPermission, with request code 14.
     */
    public Boolean getWritePermission() {
        if (Utility.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so documentState and the screen stay unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        Bitmap takenImage = Utility.getBitmapFromUri(getContext(), selectedImage);
                        setImage(takenImage);
                    }
                    break;
                case 100:
                    // The capture case checks for a null bitmap before setImage, for example when
                    // the camera app wrote nothing to the URI.
                    Bitmap takenImage = Utility.getBitmapFromUri(getContext(), mImageUri);
                    if (takenImage != null) {
                        setImage(takenImage);
                    }
                    break;
            }
        }
    }

    /**
     * Resizes, re-encodes and writes the image, switches to UPLOADING and starts the upload. Any
     * exception before uploadDocument shows the generic error and leaves documentState as it was.
     */
    private void setImage(Bitmap takenImage) {
        Bitmap bitmap = null;
        try {
            bitmap = takenImage;
            // Passes 900 to Utility.getResizedBitmap; the result replaces the original for both
            // the upload and the preview.
            bitmap = Utility.getResizedBitmap(bitmap, 900);
            File file = new File(getActivity().getCacheDir(), "pan_image.jpg");
            // createNewFile returns false if the file already exists; the FileOutputStream below
            // truncates it either way.
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 100 keeps recompression loss to a minimum after the resize.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
            RequestBody reqBody = RequestBody.create(MediaType.parse("image/jpg"), file);
            // The server receives the image under the form field name "file", with the cache
            // file's name as the filename.
            MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), reqBody);
            // The state is set before the upload starts so the uploading panel shows at once;
            // uploadDocument resets it if anything fails.
            documentState = DocumentState.UPLOADING;
            setViews();
            uploadDocument(body);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
        }
        // The preview is set outside the try, so it gets the bitmap whenever one was assigned,
        // even if writing or uploading threw afterwards.
        if (bitmap != null) {
            imgUploadCompleted.setImageBitmap(bitmap);
        }
    }

    private void uploadDocument(MultipartBody.Part filePart) {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            // A second multipart field "ttl" carries the text "3 years"; the null filename makes
            // it a plain form field, not a file part.
            MultipartBody.Part requestBodyTTL = MultipartBody.Part.createFormData("ttl", null, RequestBody.create(okhttp3.MediaType.parse("text/plain"), "3 years"));
            RestClient.uploadDocument(SessionUtil.getValueForKey(getActivity(), "authorization_token"), filePart, requestBodyTTL, new Callback<UploadDocumentResponse>() {
                @Override
                public void onResponse(@NotNull Call<UploadDocumentResponse> call, @NotNull Response<UploadDocumentResponse> response) {
                    // The callback may arrive after the fragment has detached; the getActivity
                    // check skips UI work in that case.
                    if (getActivity() != null) {
                        // Retrofit leaves body() null for non-2xx responses, so any server error
                        // lands in the else branch and the user returns to capture.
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
                public void onFailure(@NotNull Call<UploadDocumentResponse> call, @NotNull Throwable t) {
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
     * Builds the userPhoto form update from session values and the uploaded file's direct URL,
     * then posts it with a blocking progress dialog.
     */
    private void updateForm() {
        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            UpdateFormRequest updateFormRequest = new UpdateFormRequest();
            updateFormRequest.setMerchantId(SessionUtil.getValueForKey(getActivity(), "merchantId"));
            updateFormRequest.setSave("formData");
            updateFormRequest.setType("userPhoto");
            UpdatePhotoFormData updatePhotoFormData = new UpdatePhotoFormData();
            // Throws if no successful upload happened; this is only reached from Proceed, which is
            // shown only in UPLOADED.
            updatePhotoFormData.setPhotoUrl(uploadDocumentResponse.getFile().getDirectURL());
            updateFormRequest.setData(updatePhotoFormData);
            updateFormRequest.setArn(Config.getArn(getActivity()));
            updateFormRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            Utility.showProgressDialog(getActivity());
            RestClient.updateForm(SessionUtil.getValueForKey(getActivity(), "authorization_token"), updateFormRequest, new Callback<UpdateFormResponse>() {
                @Override
                public void onResponse(@NotNull Call<UpdateFormResponse> call, @NotNull Response<UpdateFormResponse> response) {
                    // The dialog is dismissed before the activity check, so it is closed even if
                    // the fragment detached meanwhile.
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        if (response.body() != null) {
                            UpdateFormResponse updateFormResponse = response.body();
                            // The URL is kept in a static field on VideoKYCActivity, where later
                            // steps can read it without any argument passing.
                            VideoKYCActivity.userPhotoImageURL = uploadDocumentResponse.getFile().getDirectURL();
                            // The video step opens only when the response object is non-empty;
                            // otherwise the user stays here with no message.
                            if (!TextUtils.isEmpty(updateFormResponse.getObject())) {
                                VideoKycFragment videoKycFragment =
                                        VideoKycFragment.newInstance(VideoKycFragment.DocumentState.CAPTURE_VIDEO);
                                // add, not replace, keeps this fragment underneath, and the
                                // back-stack entry returns to it when back is pressed.
                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                                        videoKycFragment)
                                        .addToBackStack(VideoKycFragment.class.getName())
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                        .commit();
                            }
                        } else if (response.errorBody() != null) {
                            try {
                                // Expects error.details[0].message. Any parse failure shows the
                                // generic error instead.
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                DialogUtil.showDialog(getActivity(),
                                        "", jsonObject.getJSONObject("error").optJSONArray("details").optJSONObject(0).optString("message"));
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NotNull Call<UpdateFormResponse> call, @NotNull Throwable t) {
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
     * The three values match the switch cases in setViews; a new value would fall to its default
     * and show nothing.
     */
    public enum DocumentState {
        CAPTURE_IMAGE, UPLOADING, UPLOADED
    }
}
