/*
 * Runs the first screen of a KYC flow. It greets the investor by a stored name and, when Proceed
 * is tapped, chains three network calls before opening the proof-of-identity screen. Each call
 * starts only from the previous call's success callback: an IP location lookup that checks the
 * country, then a channel login built from session values, then an onboarding login keyed by the
 * channel response's id and user id. The onboarding result is written back through SessionUtil for
 * later screens. Every callback checks getActivity() before showing a toast, dialog or fragment,
 * because the fragment may have been detached while a call was in flight.
 */
package com.fenvora.finnsys.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenvora.finnsys.BuildConfig;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.request.ChannelLoginRequest;
import com.fenvora.finnsys.model.request.OnboardingLoginRequest;
import com.fenvora.finnsys.model.response.ChannelLoginResponse;
import com.fenvora.finnsys.model.response.IpApiJsonResponse;
import com.fenvora.finnsys.model.response.OnboardingLoginResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KYCHomeFragment extends Fragment {

    private TextView tvInvestorName;
    private String kycStatus;
    /**
     * Tap target that starts the whole chain through checkLocation().
     */
    private RelativeLayout rlProceed;
    /**
     * Hidden once the channel login succeeds, together with making rlProceed visible.
     */
    private ProgressBar progressBar;

    public static KYCHomeFragment newInstance() {
        return new KYCHomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Either flag being true selects the common layout; only when both are false is the custom
        // layout used. Both layouts must define the ids looked up in init().
        if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
            return inflater.inflate(R.layout.fragment_kyc, container, false);
        } else {
            return inflater.inflate(R.layout.custom_fragment_kyc, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init() uses getView(), which is non-null only from this callback onward, so it cannot
        // move into onCreateView.
        init();
    }

    private void init() {

        rlProceed = getView().findViewById(R.id.rlProceed);
        progressBar = getView().findViewById(R.id.progress_bar);

        tvInvestorName = getView().findViewById(R.id.tvInvestorName);
        // The greeting is "Hi " plus the stored investorName, read once when the view is created.
        tvInvestorName.setText("Hi " + SessionUtil.getValueForKey(getActivity(), "investorName"));
        rlProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocation();
            }
        });
    }

    private void checkLocation() {

        // The progress dialog is shown before the connectivity check, so the offline branch below
        // must dismiss it itself.
        Utility.showProgressDialog(getActivity());

        if (NetworkUtil.isConnectedToInternet(getActivity())) {

            // The country check happens on the IP lookup's response; a failed or empty lookup
            // stops the chain and no login call is made.
            RestClient.ipApiJson(new Callback<IpApiJsonResponse>() {
                @Override
                public void onResponse(Call<IpApiJsonResponse> call, Response<IpApiJsonResponse> response) {
                    Utility.dismissProgressDialog();

                    IpApiJsonResponse ipApiResponse = response.body();

                    // A null body covers non-2xx responses as well as empty ones, since Retrofit
                    // leaves body() null for unsuccessful responses.
                    if (ipApiResponse == null) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // The dialog is already dismissed above, so returning here leaves no spinner
                    // behind after detachment.
                    if (getActivity() == null) {
                        return;
                    }

                    // KYC may only proceed when the user's IP location is in India
                    if ("IN".equalsIgnoreCase(ipApiResponse.getCountry())) {
                        // The comparison ignores case, so a country code of "in" or "IN" both
                        // continue to the channel login.
                        channelLogin();
                    } else {
                        // The message uses the lookup's country name rather than its code; a null
                        // name is concatenated as the text "null".
                        String msg = "You are executing KYC from " + ipApiResponse.getCountryName() + " however, as per KYC norms, KYC can only be executed when the user is physically present in India.";
                        DialogUtil.showDialog(getActivity(), "Invalid Country", msg);
                    }
                }

                @Override
                public void onFailure(Call<IpApiJsonResponse> call, Throwable t) {
                    // The dismissal sits inside the attachment check here, unlike in onResponse
                    // where it runs first.
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached only after the country check passes. It opens a second progress dialog, and its
     * success hands the channel ids straight to onboardingLogin.
     */
    private void channelLogin() {

        Utility.showProgressDialog(getActivity());

        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            ChannelLoginRequest channelLoginRequest = new ChannelLoginRequest();
            // Credentials and investorId come from session storage, so they must have been saved
            // by an earlier screen for this request to be meaningful.
            channelLoginRequest.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            channelLoginRequest.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            channelLoginRequest.setArn(Config.getArn(getActivity()));
            channelLoginRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));
            // The platform, app name and version identify the client build to the channel login
            // endpoint.
            channelLoginRequest.setPlatform("ANDROID");
            channelLoginRequest.setAppName(getString(R.string.app_name));
            channelLoginRequest.setAppVersion(BuildConfig.VERSION_NAME);

            RestClient.channelLogin(channelLoginRequest, new Callback<ChannelLoginResponse>() {
                @Override
                public void onResponse(Call<ChannelLoginResponse> call, Response<ChannelLoginResponse> response) {

                    Utility.dismissProgressDialog();

                    if (getActivity() != null) {
                        if (response.body() != null) {
                            // The Proceed button and the progress bar are toggled only on success;
                            // on a null body or a failure they stay as they were.
                            rlProceed.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            ChannelLoginResponse channelLoginResponse = response.body();
                            // The response's id is passed to onboardingLogin as the first argument
                            // to the onboarding endpoint, and its userId becomes the request's
                            // channelId.
                            onboardingLogin(channelLoginResponse.getId(), channelLoginResponse.getUserId());
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ChannelLoginResponse> call, Throwable t) {
                    if (getActivity() != null) {
                        Utility.dismissProgressDialog();
                        Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Utility.dismissProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the two methods above, this one shows the progress dialog only inside the connected
     * branch, so the offline branch has nothing to dismiss.
     */
    private void onboardingLogin(String id, String userId) {

        if (NetworkUtil.isConnectedToInternet(getActivity())) {
            Utility.showProgressDialog(getActivity());
            OnboardingLoginRequest onboardingLoginRequest = new OnboardingLoginRequest();
            onboardingLoginRequest.setEmail(SessionUtil.getValueForKey(getActivity(), "investorEmail"));
            onboardingLoginRequest.setUserName(SessionUtil.getValueForKey(getActivity(), "username"));
            onboardingLoginRequest.setPassword(SessionUtil.getValueForKey(getActivity(), "password"));
            onboardingLoginRequest.setName(SessionUtil.getValueForKey(getActivity(), "investorName"));
            onboardingLoginRequest.setChannelId(userId);
            onboardingLoginRequest.setPhone(SessionUtil.getValueForKey(getActivity(), "mobile"));
            onboardingLoginRequest.setArn(Config.getArn(getActivity()));
            onboardingLoginRequest.setInvestorId(SessionUtil.getValueForKey(getActivity(), "investorId"));

            RestClient.onboardingLogin(id, onboardingLoginRequest, new Callback<OnboardingLoginResponse>() {
                @Override
                public void onResponse(Call<OnboardingLoginResponse> call, Response<OnboardingLoginResponse> response) {

                    Utility.dismissProgressDialog();

                    if (getActivity() != null) {
                        if (response.body() != null) {

                            OnboardingLoginResponse onboardingLoginResponse = response.body();

                            // Only both fields being empty counts as an error. For example, id ""
                            // with userId "u1" takes the else branch and saves "" as the token and
                            // "u1" as the merchant id.
                            if (TextUtils.isEmpty(onboardingLoginResponse.getId()) && TextUtils.isEmpty(onboardingLoginResponse.getUserId())) {
                                Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                            } else {
                                // Later screens read authorization_token and merchantId from the
                                // session, so both values must be saved before the POI screen
                                // opens.
                                SessionUtil.saveValueForKey(getActivity(), "authorization_token", onboardingLoginResponse.getId());
                                SessionUtil.saveValueForKey(getActivity(), "merchantId", onboardingLoginResponse.getUserId());

                                POIFragment poiFragment = POIFragment.newInstance();
                                // The POI fragment is added on top of this one and pushed to the
                                // back stack under its class name, so Back returns here.
                                // commitAllowingStateLoss keeps the commit from throwing if the
                                // activity has already saved its state.
                                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, poiFragment).addToBackStack(POIFragment.class.getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commitAllowingStateLoss();
                            }

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<OnboardingLoginResponse> call, Throwable t) {
                    // The dialog is dismissed before the attachment check, so it closes even when
                    // the fragment has been detached.
                    Utility.dismissProgressDialog();
                    if (getActivity() != null) {
                        // A failure whose message is "502", in any case, gets a profile-details
                        // message; any other message, or an empty one, gets the generic error.
                        if(!TextUtils.isEmpty(t.getMessage()) && t.getMessage().equalsIgnoreCase("502")) {
                            Toast.makeText(getActivity(), "Your profile details are not correct. Please be accurate and try again.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.generic_error), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        } else {
            // Only a toast is needed here, because the progress dialog was never shown on this
            // path.
            Toast.makeText(getActivity(), getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }
}
