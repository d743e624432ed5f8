/*
 * Builds the home dashboard: it inflates one of two layouts, wires the tile clicks, and fills the
 * portfolio value, XIRR, article card, goal and cart counts and account status from values kept
 * through SessionUtil and from several RestClient service calls. SessionUtil is the shared state
 * between the steps: network callbacks save current_value, xirr, GWNAME, goalCount, cartCount,
 * kyc_stat and similar keys, and refreshPage, checkGoalCount, checkCartCount and setAccountStatus
 * read them back to decide what is shown. init needs the view to exist, because every lookup goes
 * through getView(), and refreshPage then fetches only the values that are missing from the
 * session. Picking a group member rewrites the selected investor in the session, blanks the cached
 * values and refetches them. fetchPlatformInvestorInfo stores the gateway name first and then
 * chains into callHomeService, which reads that name to decide whether an account has been added.
 */
package com.fenvora.finnsys.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvora.finnsys.BuildConfig;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ArticleDetailsActivity;
import com.fenvora.finnsys.activity.AssetAllocationActivity;
import com.fenvora.finnsys.activity.CalculatorActivity;
import com.fenvora.finnsys.activity.CartActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.MyPurseActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.SearchResultsActivity;
import com.fenvora.finnsys.activity.SelectInvestorActivity;
import com.fenvora.finnsys.api.GenericCallBackWrapper;
import com.fenvora.finnsys.api.GenericResponseInterface;
import com.fenvora.finnsys.api.RestClient;
import com.fenvora.finnsys.common.Config;
import com.fenvora.finnsys.common.DialogUtil;
import com.fenvora.finnsys.common.IFragmentVisibleListener;
import com.fenvora.finnsys.common.NetworkUtil;
import com.fenvora.finnsys.common.SessionUtil;
import com.fenvora.finnsys.common.Utility;
import com.fenvora.finnsys.model.KycStatusEnum;
import com.fenvora.finnsys.model.response.CheckKycResponse;
import com.github.mikephil.charting.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the single click listener for every dashboard tile, and as an IFragmentVisibleListener
 * so the host can ask it to redraw when it is shown again. It extends the platform
 * android.app.Fragment, so getActivity, getView and getFragmentManager come from that class and
 * may return null once the fragment is detached.
 */
public class DashboardFragment extends Fragment implements View.OnClickListener, IFragmentVisibleListener {

  private ImageView imgNews;
  private CardView cvArticle, cvAccountStatus;
  private TextView tvPostType, tvTitle, tvDescription, tvDescription2;
  private TextView tvAdvisorName, tvRecommendedFunds, tvGoalCount, tvCartCount;
  private TextView tvGoalsToTrack, tvCartPendingItems, tvGoodInvesting, tvXIRR, tvCartDetails;
  private TextView tvAccountStatus, tvStatusDetails, tvAccountAction, tvAccountStatusLabel;
  private TextView tvCurrentValue;
  private LinearLayout llCartCount;
  private RelativeLayout rlGoalPresent, rlNoGoalPresent;
  private ImageView imgAccountStatus;
  /**
   * Spinners for the two header figures. A request shows its spinner, and a successful response
   * hides it. The failure paths of fetchXIRR also hide it, as does the onFailure path of
   * getCurrentValue when the fragment is still attached.
   */
  private ProgressBar progressCurrentValue, progressXIRR;
  /**
   * Display names for the member picker, in the order built by createUserList. onClick maps a
   * picked position back to the investor by this same order, so the two methods must change
   * together.
   */
  private ArrayList<String> userList;
  /**
   * Pull-to-refresh container; its listener reissues every dashboard request without checking the
   * cache.
   */
  private SwipeRefreshLayout swipeToRefresh;
  /**
   * Container for the recommended funds row; getRecommendedFunds only makes it visible and does
   * not fill it.
   */
  private HorizontalScrollView scrollRecommendedFunds;

  /**
   * Takes no arguments, because everything the fragment needs is read from the session once the
   * view exists.
   */
  public static DashboardFragment newInstance() {
    DashboardFragment fragment = new DashboardFragment();
    return fragment;
  }

  /**
   * The layout depends on build flags: fragment_dashboard when Config.IS_COMMON or
   * Config.IS_CUSTOM_WITH_COMMON_UI is set, otherwise custom_fragment_dashboard. Both layouts must
   * define every id that init and refreshPage look up, because a missing id gives a null view and
   * fails as soon as a listener or text is set on it.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    if (Config.IS_COMMON || Config.IS_CUSTOM_WITH_COMMON_UI) {
      return inflater.inflate(R.layout.fragment_dashboard, container, false);
    } else {
      return inflater.inflate(R.layout.custom_fragment_dashboard, container, false);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // init runs here and not in onCreateView, because it reaches every view through getView(),
    // which stays null until onCreateView has returned.
    init();
  }

  /**
   * Binds the views, normalises the investor keys in the session, draws the page from cache, and
   * starts the gateway, article and recommendation requests. The binding must come first, because
   * refreshPage and the network callbacks write into these fields.
   */
  private void init() {
    swipeToRefresh = getView().findViewById(R.id.dashboard_fragment);
    getView().findViewById(R.id.cvMyPurse).setOnClickListener(this);
    getView().findViewById(R.id.cvStressBusters).setOnClickListener(this);
    getView().findViewById(R.id.cvBetterThanSavings).setOnClickListener(this);
    getView().findViewById(R.id.cvInvestFD).setOnClickListener(this);
    getView().findViewById(R.id.cvInvestTaxSavings).setOnClickListener(this);
    getView().findViewById(R.id.cvLongTermWealth).setOnClickListener(this);
    getView().findViewById(R.id.cvForMonthlyIncome).setOnClickListener(this);
    getView().findViewById(R.id.cvGoals).setOnClickListener(this);
    getView().findViewById(R.id.cvCart).setOnClickListener(this);
    getView().findViewById(R.id.cvSIPCalculator).setOnClickListener(this);
    getView().findViewById(R.id.cvLumpsumCalculator).setOnClickListener(this);
    getView().findViewById(R.id.cvEmiCalculator).setOnClickListener(this);
    cvAccountStatus = getView().findViewById(R.id.cvAccountStatus);
    imgAccountStatus = getView().findViewById(R.id.imgAccountStatus);
    tvAccountStatus = getView().findViewById(R.id.tvAccountStatus);
    tvStatusDetails = getView().findViewById(R.id.tvStatusDetails);
    tvAccountAction = getView().findViewById(R.id.tvAccountAction);
    cvArticle = getView().findViewById(R.id.cvArticle);
    tvGoodInvesting = getView().findViewById(R.id.tvGoodInvesting);
    tvPostType = cvArticle.findViewById(R.id.tvPostType);
    tvTitle = cvArticle.findViewById(R.id.tvTitle);
    tvDescription = cvArticle.findViewById(R.id.tvDescription);
    tvDescription2 = cvArticle.findViewById(R.id.tvDescription2);
    imgNews = cvArticle.findViewById(R.id.imgNews);
    tvAdvisorName = getView().findViewById(R.id.tvAdvisorName);
    tvRecommendedFunds = getView().findViewById(R.id.tvRecommendedFunds);
    scrollRecommendedFunds = getView().findViewById(R.id.scrollRecommendedFunds);
    rlGoalPresent = getView().findViewById(R.id.rlGoalPresent);
    rlNoGoalPresent = getView().findViewById(R.id.rlNoGoalPresent);
    tvGoalCount = getView().findViewById(R.id.tvGoalCount);
    llCartCount = getView().findViewById(R.id.llCartCount);
    tvCartCount = getView().findViewById(R.id.tvCartCount);
    tvCartDetails = getView().findViewById(R.id.tvCartDetails);
    tvCartPendingItems = getView().findViewById(R.id.tvCartPendingItems);
    tvGoalsToTrack = getView().findViewById(R.id.tvGoalsToTrack);
    progressCurrentValue = getView().findViewById(R.id.progressCurrentValue);
    progressXIRR = getView().findViewById(R.id.progressXIRR);
    tvAccountStatusLabel = getView().findViewById(R.id.tvAccountStatusLabel);

    // When no investor has been picked yet, the signed-in investorId is copied into
    // currentInvestorId. The comparison that follows and every request scoped by invid then have a
    // value to work with.
    if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "currentInvestorId"))) {
      SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));
    }
    // A signed-in investor viewing their own portfolio who has no groupId gets the head suffix
    // removed from the stored display name. For example, "X (Group Head)" becomes "X " with the
    // trailing space kept, because only the bracketed text is replaced.
    if (Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(Utility.getInvestorId(getActivity()))) {
      if (!SessionUtil.hasKey(getActivity(), "groupId") ||
            TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "groupId"))) {
        // Non-group user
        SessionUtil.saveValueForKey(getActivity(), "current_selected_user",
              SessionUtil.getValueForKey(getActivity(), "current_selected_user")
                    .replace("(Group Head)", ""));
      }
    }

    // The groupId key only has to exist for the member switcher to appear. The tagline is hidden,
    // the change-user row is shown, and rlTop is routed to onClick, which opens the member list.
    if (SessionUtil.hasKey(getActivity(), "groupId")) {
      getView().findViewById(R.id.tvOneStopSolution).setVisibility(View.GONE);
      getView().findViewById(R.id.llChangeUser).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.rlTop).setOnClickListener(this);
    }
    tvCurrentValue = getView().findViewById(R.id.tvCurrentValue);
    tvXIRR = getView().findViewById(R.id.tvXIRR);
    // refreshPage runs before the checks below and already fetches current_value or xirr when
    // either is empty.
    refreshPage();
    // The flag lives on HomeActivity, so only the first dashboard created for that activity
    // refetches values that are already cached, and later re-creations reuse the cache. The
    // non-empty checks stop a second request, because refreshPage has already fetched any empty
    // value. The cast requires the host to be HomeActivity.
    if (!((HomeActivity) getActivity()).isValueRefreshed()) {
      if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
        getCurrentValue();
      }
      if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "xirr"))) {
        fetchXIRR();
      }
    }
    ((HomeActivity) getActivity()).setValueRefreshed(true);

    // The swipe spinner is cleared at once instead of when the calls finish; the value spinners
    // and progress dialog show request state instead. All five requests are sent again whatever is
    // cached.
    swipeToRefresh.setOnRefreshListener(() -> {
      swipeToRefresh.setRefreshing(false);
      getCurrentValue();
      fetchXIRR();
      fetchPlatformInvestorInfo();
      getArticle();
      getRecommendedFunds();
    });

    // Shows the advisor name stored in the session; the page never fetches it.
    tvAdvisorName.setText(SessionUtil.getValueForKey(getActivity(), "advisor_name"));
    // The member list is built before any click can open the picker, because rlTop reads userList.
    createUserList();
    // Starts the gateway lookup, which on success chains into callHomeService, so goal, cart and
    // account data come back on this path.
    fetchPlatformInvestorInfo();
    getArticle();
    getRecommendedFunds();

    rlGoalPresent.setOnClickListener(this);

    // The individual portfolio view is stored as the string "true" when no value exists yet. The
    // later flag checks compare it as text through Utility.
    if (TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "individualPortfolioView"))) {
      SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
    }

    // The stress-buster tile and its heading appear only when gamezop_enabled is the text "true",
    // ignoring case; otherwise they keep their layout visibility.
    if ("true".equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "gamezop_enabled"))) {
      getView().findViewById(R.id.tvStressBustersHeader).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.cvStressBusters).setVisibility(View.VISIBLE);
    }
    // Draws the counts cached from an earlier home response straight away. callHomeService updates
    // the keys and calls both methods again once fresh data arrives.
    checkGoalCount();
    checkCartCount();
  }

  /**
   * Builds the picker entries from the session: the signed-in investor first, with " (Group Head)"
   * appended when groupId is non-empty, then each secondary investor's invname in array order, and
   * then "All Members" for a group. For example, a head with two secondary investors gives four
   * entries. Position 0 is the head and positions 1 and 2 map to secondaryInvestors indexes 0 and
   * 1.
   */
  private void createUserList() {
    userList = new ArrayList<>();
    String memberName = SessionUtil.getValueForKey(getActivity(), "investorName");
    if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "groupId"))) {
      memberName += " (Group Head)";
    }
    userList.add(memberName);
    if (SessionUtil.hasKey(getActivity(), "secondaryInvestors")) {
      try {
        JSONArray secondaryInvestorsArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
        for (int index = 0; index < secondaryInvestorsArray.length(); index++) {
          JSONObject currentInvestor = secondaryInvestorsArray.getJSONObject(index);
          userList.add(currentInvestor.getString("invname"));
        }
      } catch (JSONException exception) {
        exception.printStackTrace();
      }
    }
    if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "groupId"))) {
      userList.add("All Members");
    }
  }

  /**
   * Asks the pandl service for the portfolio value, scoped to one investor (invid) in individual
   * view or to the whole group (group_id) otherwise. It adds up the currval of every result, shows
   * the total in rupees, and caches the raw number as current_value so refreshPage can show it
   * next time without a request.
   */
  private void getCurrentValue() {
    Map<String, Object> params = new HashMap<>();
    if (SessionUtil.hasKey(getActivity(), "username")) {
      params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
    }
    if (SessionUtil.hasKey(getActivity(), "password")) {
      params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
    }
    params.put("svc", "pandl");
    params.put("tojson", 1);
    params.put("retperc", 0);

    if (Utility.isIndividualPorfolioView(getActivity())) {
      params.put("invid", Utility.getCurrentInvestorId(getActivity()));
    } else {
      params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
    }

    // The spinner is shown before the call. Only the success path below and the attached failure
    // path hide it again.
    progressCurrentValue.setVisibility(View.VISIBLE);

    RestClient.
          callService(getActivity(), params, new GenericCallBackWrapper(getActivity(),
                new GenericResponseInterface<String>() {
                  @Override
                  public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                      try {
                        JSONObject responseObject = new JSONObject(response.body().toString());
                        double total = 0;
                        final int RESPONSE_SUCCESS = 1;
                        // Only code 1 counts as success. Any other code leaves the spinner showing
                        // and the cached value unchanged.
                        if ((responseObject.getInt("code")) == RESPONSE_SUCCESS) {
                          try {
                            JSONArray resultsArray = responseObject.getJSONArray("results");
                            for (int j = 0; j < resultsArray.length(); j++) {
                              // Values arrive with grouping commas, which are stripped before
                              // parsing. For example, currval "1,000" and "2,500.50" become 1000
                              // and 2500.5, and the total is 3500.5.
                              String currentValue = resultsArray.getJSONObject(j).getString("currval").
                                    replaceAll(",", "");
                              total = total + Double.parseDouble(currentValue);
                            }
                            // The value row and the proceed row are revealed, and the header is
                            // made clickable, only once a total exists. That is why this call sits
                            // on the success path and not before the request.
                            setInitialState();
                            tvCurrentValue.setText("₹" + Utility.currencyFormat(total));
                            progressCurrentValue.setVisibility(View.GONE);
                            // The views above are updated through the fields, but the session
                            // write needs an attached activity, so it is skipped if the fragment
                            // was detached while the request was in flight.
                            if (getActivity() != null) {
                              SessionUtil.saveValueForKey(getActivity(), "current_value", "" + total);
                            }
                          } catch (JSONException exception) {
                            exception.printStackTrace();
                          }
                        }
                      } catch (JSONException exception) {
                        exception.printStackTrace();
                      }
                    }
                  }

                  @Override
                  public void onResponseError() {

                  }

                  @Override
                  public void onFailure(Call<String> call, Throwable t) {
                    // getString and the dialog both need an attached activity. The message is the
                    // error-code text with the throwable message appended straight after it.
                    if (getActivity() != null) {
                      String errorMessage = getString(R.string.error_current_value_with_error_code) + t.getMessage();
                      DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_error), errorMessage);
                      progressCurrentValue.setVisibility(View.GONE);
                    }
                  }
                }));
  }

  /**
   * Asks the xirr service with constyp "2", using the same investor-or-group scope as
   * getCurrentValue. It shows the returned text with " P.A." appended, colours it by sign, and
   * caches the raw string as xirr for refreshPage.
   */
  private void fetchXIRR() {
    Map<String, Object> params = new HashMap<>();
    if (SessionUtil.hasKey(getActivity(), "username")) {
      params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
    }
    if (SessionUtil.hasKey(getActivity(), "password")) {
      params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
    }
    params.put("svc", "xirr");
    params.put("constyp", "2");

    if (Utility.isIndividualPorfolioView(getActivity())) {
      params.put("invid", Utility.getCurrentInvestorId(getActivity()));
    } else {
      params.put("group_id", SessionUtil.getValueForKey(getActivity(), "groupId"));
    }
    progressXIRR.setVisibility(View.VISIBLE);
    RestClient.
          callService(getActivity(), params, new GenericCallBackWrapper(getActivity(),
                new GenericResponseInterface<String>() {
                  @Override
                  public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                      try {
                        JSONObject responseObject = new JSONObject(response.body());
                        final int RESPONSE_SUCCESS = 1;
                        if ((responseObject.getInt("code")) == RESPONSE_SUCCESS) {
                          String xirr = responseObject.optString("xirr");
                          // An xirr that is blank after trimming leaves the spinner showing and
                          // nothing cached, so the next refreshPage requests it again.
                          if (!(xirr.trim().equalsIgnoreCase(""))) {
                            tvXIRR.setText(responseObject.optString("xirr") + " P.A.");
                            progressXIRR.setVisibility(View.GONE);
                            if (getActivity() != null) {
                              // The sign is read after stripping "%" and commas. For example,
                              // "-3.25%" parses to -3.25 and turns red, while "0.00%" counts as
                              // non-negative and turns green.
                              double xirrValue = Double.parseDouble(xirr.replace("%", "").replace(",", ""));
                              if (xirrValue >= 0) {
                                tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
                              } else {
                                tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
                              }
                              // The unparsed text is cached, percent sign included, so refreshPage
                              // can strip and colour it the same way.
                              SessionUtil.saveValueForKey(getActivity(), "xirr", responseObject.optString("xirr"));
                            }
                          }
                        }
                      } catch (JSONException exception) {
                        exception.printStackTrace();
                      }
                    }
                  }

                  @Override
                  public void onResponseError() {
                    progressXIRR.setVisibility(View.GONE);
                  }

                  @Override
                  public void onFailure(Call<String> call, Throwable t) {
                    progressXIRR.setVisibility(View.GONE);
                  }
                }));
  }

  /**
   * Fetches the dashboard news and articles and renders only the first post. An empty list, a
   * non-success code or a failed call leaves the article card and its heading as they were.
   */
  private void getArticle() {
    Map<String, Object> params = new HashMap<>();
    if (SessionUtil.hasKey(getActivity(), "username")) {
      params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
    }
    if (SessionUtil.hasKey(getActivity(), "password")) {
      params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
    }
    params.put("svc", "newsandarticles");
    params.put("for_dashboard", 1);

    RestClient.
          callService(getActivity(), params, new GenericCallBackWrapper(getActivity(),
                new GenericResponseInterface<String>() {
                  @Override
                  public void onResponse(Call<String> call, Response<String> response) {
                    JSONArray articleArray = new JSONArray();
                    if (response.body() != null) {
                      try {
                        JSONObject responseObject = new JSONObject(response.body().toString());
                        final int RESPONSE_SUCCESS = 1;
                        if ((responseObject.getInt("code")) == RESPONSE_SUCCESS) {
                          articleArray = responseObject.getJSONArray("posts");
                          // A missing posts key throws in getJSONArray before this check and ends
                          // up in the catch, so only a present, non-empty array reaches
                          // setArticle.
                          if (articleArray != null && articleArray.length() > 0) {
                            JSONObject jsonObject = articleArray.getJSONObject(0);
                            setArticle(jsonObject);
                          }
                        }
                      } catch (JSONException exception) {
                        exception.printStackTrace();
                      }
                    }
                  }

                  @Override
                  public void onResponseError() {

                  }

                  @Override
                  public void onFailure(Call<String> call, Throwable t) {

                  }
                }));
  }

  /**
   * Fills the article card from one post: the title, the description split across two text views,
   * a coloured type label and an optional thumbnail. It then shows the card and makes a tap open
   * the full article.
   */
  private void setArticle(JSONObject articleObject) {
    try {
      tvTitle.setText(articleObject.optString("title"));
      // Character budget for the first description view: the integer part of dp2px(180) divided by
      // convertDpToPixel(12), multiplied by 5 and capped at the description length. For example,
      // if that ratio truncates to 15 the budget is 75, while a 50-character description keeps
      // charAllow at 50.
      int charAllow = Math.min((int) (Utility.dp2px(getActivity(), 180) / Utils.convertDpToPixel(12)) * 5, articleObject.optString("desc").length());
      // optString returns an empty string, not null, for a missing key, so this branch always
      // runs. An empty description gives charAllow 0 and two empty views.
      if (articleObject.optString("desc") != null) {
        String subString = articleObject.optString("desc").substring(0, charAllow);
        // The loop runs only when the text was actually cut. It walks back to the last space in
        // the cut part and moves charAllow to just after it, so no word is split. For example, a
        // budget of 12 on "save more every month" cuts "save more ev", finds the space at index 9,
        // and splits into "save more " and "every month". With no space at all, the cut stays
        // mid-word at the budget.
        for (int charIndex = subString.length() - 1; charIndex >= 0 && charAllow < articleObject.optString("desc").length(); charIndex--) {
          if (subString.charAt(charIndex) == ' ') {
            charAllow = charIndex + 1;
            break;
          }
        }
        tvDescription.setText(articleObject.optString("desc").substring(0, charAllow));
        // The rest of the description, starting exactly where the first view stopped, goes to the
        // second view; an uncut text clears it so an earlier article's tail does not remain.
        if (articleObject.optString("desc").length() > charAllow) {
          tvDescription2.setText(articleObject.optString("desc").
                substring(charAllow));
        } else {
          tvDescription2.setText("");
        }

      }
      // post_type_id decides the label text and colour. A missing id reads as 0, and any id
      // outside 1 to 4 leaves the label as it was.
      switch (articleObject.optInt("post_type_id", 0)) {
        case 1:
          tvPostType.setText("Article");
          setBackGroundColor(tvPostType, "#6895F7");
          break;
        case 2:
          tvPostType.setText("News");
          setBackGroundColor(tvPostType, "#E16E38");
          break;
        case 3:
          tvPostType.setText("Tips");
          setBackGroundColor(tvPostType, "#9E7E59");
          break;
        case 4:
          tvPostType.setText("Announcement");
          setBackGroundColor(tvPostType, "#9859A2");
          break;
      }
      // The thumbnail loads only when a URL is present. Otherwise imgNews keeps whatever image it
      // already had.
      if (!TextUtils.isEmpty(articleObject.optString("thumbnail"))) {
        Picasso.with(getActivity()).load(articleObject.optString("thumbnail")).
              into(imgNews);
      }
      // The listener captures this post and passes it to ArticleDetailsActivity as JSON text under
      // current_article. Each later setArticle call replaces the listener with one for the new
      // post.
      cvArticle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent articleIntent = new Intent(getActivity(), ArticleDetailsActivity.class);
          articleIntent.putExtra("current_article", articleObject.toString());
          startActivity(articleIntent);
        }
      });
      // The heading and card become visible only after everything above succeeds. An exception
      // earlier skips these two lines.
      tvGoodInvesting.setVisibility(View.VISIBLE);
      cvArticle.setVisibility(View.VISIBLE);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * Fetches fund recommendations and caches the recom array as recommended_funds, which
   * showAvailableSchemes reads when a category tile is tapped. Here it only makes the heading and
   * scroll container visible.
   */
  private void getRecommendedFunds() {
    Map<String, Object> params = new HashMap<>();
    if (SessionUtil.hasKey(getActivity(), "username")) {
      params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
    }
    if (SessionUtil.hasKey(getActivity(), "password")) {
      params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
    }
    params.put("svc", "fundrecom");
    params.put("risk_id", "fundrecom");

    RestClient.
          callService(getActivity(), params, new GenericCallBackWrapper(getActivity(),
                new GenericResponseInterface<String>() {
                  @Override
                  public void onResponse(Call<String> call, Response<String> response) {
                    if (response.body() != null) {
                      // The session write needs an attached activity, so a response that arrives
                      // after detaching is ignored completely.
                      if (getActivity() != null) {
                        try {
                          JSONObject responseObject = new JSONObject(response.body().toString());
                          final int RESPONSE_SUCCESS = 1;
                          if ((responseObject.getInt("code")) == RESPONSE_SUCCESS) {
                            JSONArray recommendedArray = responseObject.getJSONArray("recom");
                            // getJSONArray throws rather than returning null when recom is
                            // missing, so that case goes to the catch and the cache keeps its
                            // earlier value.
                            if (recommendedArray != null) {
                              SessionUtil.saveValueForKey(getActivity(), "recommended_funds", recommendedArray.toString());
                              tvRecommendedFunds.setVisibility(View.VISIBLE);
                              scrollRecommendedFunds.setVisibility(View.VISIBLE);
                            }
                          }
                        } catch (JSONException exception) {
                          exception.printStackTrace();
                        }
                      }
                    }
                  }

                  @Override
                  public void onResponseError() {

                  }

                  @Override
                  public void onFailure(Call<String> call, Throwable t) {

                  }
                }));
  }

  /**
   * Dispatches every tile tap by view id. Category tiles may first ask the user to confirm against
   * the stored risk profile, and rlTop opens the group member picker.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.cvMyPurse:
      case R.id.cvBetterThanSavings:
        // Both purse tiles open PanDetailsActivity when Utility gives no gateway name, and
        // MyPurseActivity otherwise.
        if (TextUtils.isEmpty(Utility.getGwName(getActivity()))) {
          startActivity(new Intent(getActivity(), PanDetailsActivity.class));
        } else {
          startActivity(new Intent(getActivity(), MyPurseActivity.class));
        }
        break;
      case R.id.cvStressBusters:
        // Opens the stored game URL in a Custom Tab with the app's primary colour on the toolbar.
        // An empty URL makes the tap do nothing.
        String gamezopUrl = SessionUtil.getValueForKey(getActivity(), "gamezop_url");
        if (!TextUtils.isEmpty(gamezopUrl)) {
          CustomTabColorSchemeParams defaultColors = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(getResources().getColor(R.color.colorPrimary)).
                      build();
          CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
          builder.setDefaultColorSchemeParams(defaultColors);
          CustomTabsIntent customTabsIntent = builder.build();
          customTabsIntent.launchUrl(getActivity(), Uri.parse(gamezopUrl));
        }
        break;
      case R.id.cvInvestFD:
        // A conservative risk_name, ignoring case, gets a Yes/No prompt before category "2"
        // schemes are shown; any other profile goes straight through. The same pattern repeats for
        // the other guarded tiles.
        if (SessionUtil.getValueForKey(getActivity(), "risk_name").
              toLowerCase().equalsIgnoreCase("conservative")) {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
          // The dialog cannot be cancelled, so back and outside taps do nothing and the user must
          // choose Yes or No.
          alertDialog.setCancelable(false);
          alertDialog.setMessage("The category is not suitable for conservative Risk Profile. Do you still want to continue?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showAvailableSchemes("2");
                  }
                }).
                setNegativeButton("No", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }).show();
        } else {
          showAvailableSchemes("2");
        }
        break;
      // Category "4" warns both moderate and conservative profiles. The two branches differ only
      // in the profile named in the message, and both open the same schemes on Yes.
      case R.id.cvLongTermWealth:
        if (SessionUtil.getValueForKey(getActivity(), "risk_name").toLowerCase().equalsIgnoreCase("moderate")) {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
          alertDialog.setCancelable(false);
          alertDialog.setMessage("The category is not suitable for moderate Risk Profile. Do you still want to continue?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showAvailableSchemes("4");
            }
          }).
                setNegativeButton("No", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }).show();
        } else if (SessionUtil.getValueForKey(getActivity(), "risk_name").toLowerCase().equalsIgnoreCase("conservative")) {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
          alertDialog.setCancelable(false);
          alertDialog.setMessage("The category is not suitable for conservative Risk Profile. Do you still want to continue?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showAvailableSchemes("4");
            }
          }).
                setNegativeButton("No", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }).show();
        } else {
          showAvailableSchemes("4");
        }
        break;
      // Category "3" opens with no risk check.
      case R.id.cvInvestTaxSavings:
        showAvailableSchemes("3");
        break;
      // Category "5" warns only conservative profiles, like the "2" tile.
      case R.id.cvForMonthlyIncome:
        if (SessionUtil.getValueForKey(getActivity(), "risk_name").toLowerCase().
              equalsIgnoreCase("conservative")) {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
          alertDialog.setCancelable(false);
          alertDialog.setMessage("The category is not suitable for conservative Risk Profile. Do you still want to continue?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showAvailableSchemes("5");
            }
          }).
                setNegativeButton("No", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                }).show();
        } else {
          showAvailableSchemes("5");
        }
        break;
      // The goals tile and the goal-present row both open GoalsActivity.
      case R.id.cvGoals:
      case R.id.rlGoalPresent:
        startActivity(new Intent(getActivity(), GoalsActivity.class));
        break;
      case R.id.cvCart:
        startActivity(new Intent(getActivity(), CartActivity.class));
        break;
      // All three calculator tiles open the same CalculatorActivity and differ only in
      // calculator_type: 3 for EMI, 2 for lumpsum, 1 for SIP.
      case R.id.cvEmiCalculator:
        Intent emiIntent = new Intent(getActivity(), CalculatorActivity.class);
        emiIntent.putExtra("calculator_type", 3);
        startActivity(emiIntent);
        break;
      case R.id.cvLumpsumCalculator:
        Intent lumpsumIntent = new Intent(getActivity(), CalculatorActivity.class);
        lumpsumIntent.putExtra("calculator_type", 2);
        startActivity(lumpsumIntent);
        break;
      case R.id.cvSIPCalculator:
        Intent sipIntent = new Intent(getActivity(), CalculatorActivity.class);
        sipIntent.putExtra("calculator_type", 1);
        startActivity(sipIntent);
        break;
      case R.id.rlTop:
        // For a group, userList always holds the head and "All Members", so a size of two or less
        // means no secondary investors. For example, a head with an empty secondaryInvestors array
        // has size 2 and gets this message.
        if (userList.size() <= 2) {
          new android.app.AlertDialog.Builder(getActivity())
                .setMessage("Oops - you have no members added in your group. Ask your distributor to add members in your Group, if you need.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
                .show();
        } else {
          ListDialogFragment listDialog = ListDialogFragment.newInstance("Group Members", "Please select group member to proceed", userList);
          listDialog.setListDialogListener(new ListDialogFragment.ListDialogListener() {
            @Override
            public void onItemSelected(int position) {
              String selectedColor = null;
              boolean isNewUserSelected = false;
              boolean isSingleInvestorView = Utility.isIndividualPorfolioView(getActivity());
              // "All Members" is matched by its text and changes anything only when switching from
              // individual to group view. Picking it while already in group view does nothing.
              if (userList.get(position).equals("All Members")) {
                if (isSingleInvestorView) {
                  isNewUserSelected = true;
                  SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(false));
                }
              } else if (position == 0) {
                if (!isSingleInvestorView || !Utility.getCurrentInvestorId(getActivity()).
                      equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                  isNewUserSelected = true;
                  SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
                  SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", SessionUtil.getValueForKey(getActivity(), "investorId"));
                }
              } else {
                // Other positions are read back from secondaryInvestors at index position - 1,
                // which matches the order createUserList used. Picking the investor who is already
                // shown in individual view changes nothing.
                try {
                  JSONArray secondaryInvestorsArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "secondaryInvestors"));
                  JSONObject currentInvestor = secondaryInvestorsArray.getJSONObject(position - 1);
                  if (!isSingleInvestorView ||
                        !Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(currentInvestor.getString("invid"))) {
                    isNewUserSelected = true;
                    SessionUtil.saveValueForKey(getActivity(), "individualPortfolioView", Boolean.toString(true));
                    SessionUtil.saveValueForKey(getActivity(), "currentInvestorId", currentInvestor.getString("invid"));
                  }
                } catch (JSONException exception) {
                  exception.printStackTrace();
                }
              }
              // On a real change, the choice is stored, the figures are blanked on screen and in
              // the session, and the page is rebuilt. Blanking current_value and xirr is what
              // makes refreshPage take its fetch branches instead of showing the old investor's
              // numbers.
              if (isNewUserSelected) {

                SessionUtil.saveValueForKey(getActivity(), "current_selected_user", userList.get(position));
                // The colour lookup gets position - 1, so the head passes -1 and the first
                // secondary investor passes 0. The signed-in investor's own individual view then
                // overrides that with a fixed colour.
                selectedColor = Utility.getSelectedColor(getActivity(), position - 1);
                if (Utility.isIndividualPorfolioView(getActivity()) && Utility.getCurrentInvestorId(getActivity()).
                      equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "investorId"))) {
                  selectedColor = "#0C4FDC";
                }
                SessionUtil.saveValueForKey(getActivity(), "selected_investor_color", selectedColor);
                tvCurrentValue.setText("");
                tvXIRR.setText("");
                progressCurrentValue.setVisibility(View.VISIBLE);
                progressXIRR.setVisibility(View.VISIBLE);
                SessionUtil.saveValueForKey(getActivity(), "current_value", "");
                SessionUtil.saveValueForKey(getActivity(), "xirr", "");
                // Only the individual view reloads home data, behind a progress dialog that
                // callHomeService dismisses. In group view, refreshPage hides the goal, cart and
                // account cards instead.
                if (Utility.isIndividualPorfolioView(getActivity())) {
                  Utility.showProgressDialog(getActivity());
                  callHomeService();
                }
                refreshPage();
              }
            }
          });
          // The dialog is shown through the platform fragment manager, which fits the
          // android.app.Fragment base class.
          listDialog.show(getFragmentManager(), "ListDialog");
        }
        break;
    }
  }

  /**
   * Chooses among three states of the account card from the session. When is_account_added is
   * "true" the card is hidden. When KYC has passed, the user is prompted to create a transaction
   * account. In every other case the card prompts for KYC.
   */
  private void setAccountStatus() {
    String kycStatus = SessionUtil.getValueForKey(getActivity(), "kyc_stat");
    // is_account_added is set by callHomeService once the gateway's account list is non-empty.
    // From then on the card stays hidden whatever the KYC status is.
    if (SessionUtil.getValueForKey(getActivity(), "is_account_added").equalsIgnoreCase("true")) {
      cvAccountStatus.setVisibility(View.GONE);
      tvAccountStatusLabel.setVisibility(View.GONE);
    } else if (kycStatus.equalsIgnoreCase(KycStatusEnum.SUBMITTED.name()) ||
          kycStatus.equalsIgnoreCase(KycStatusEnum.OK.name()) ||
          kycStatus.equalsIgnoreCase(KycStatusEnum.ACCEPTED.name())) {
      cvAccountStatus.setVisibility(View.VISIBLE);
      tvAccountStatusLabel.setVisibility(View.VISIBLE);
      imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_account));
      tvAccountStatus.setText("Transaction A/C Pending");
      tvStatusDetails.setText("Your Transaction A/C is not created yet");
      tvAccountAction.setText("Create Transaction A/C");
      cvAccountStatus.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getActivity(), SelectInvestorActivity.class);
          intent.putExtra("viewOnly", true);
          startActivity(intent);
        }
      });
      // Only SUBMITTED triggers a server check. checkKYCStatus calls this method again only when
      // the status has changed.
      if (kycStatus.equalsIgnoreCase(KycStatusEnum.SUBMITTED.name())) {
        checkKYCStatus();
      }
    } else {
      // Any other status, including an empty one, shows the KYC prompt, which leads to
      // PanDetailsActivity.
      cvAccountStatus.setVisibility(View.VISIBLE);
      tvAccountStatusLabel.setVisibility(View.VISIBLE);
      imgAccountStatus.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_finger));
      tvAccountStatus.setText("KYC Pending");
      tvStatusDetails.setText("Your KYC is not completed yet");
      tvAccountAction.setText("GET KYC DONE");
      cvAccountStatus.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(getActivity(), PanDetailsActivity.class));
        }
      });
    }
  }

  /**
   * Asks the KYC service for the investor's current status, and saves and redraws only when it
   * differs from the stored kyc_stat. Nothing happens offline, and a missing ARN or PAN logs the
   * user out before any request is made.
   */
  private void checkKYCStatus() {
    if (NetworkUtil.isConnectedToInternet(getActivity())) {
      String arnCode = Config.getArn(getActivity());
      String panNumber = SessionUtil.getValueForKey(getActivity(), "pan");
      if (TextUtils.isEmpty(arnCode) || TextUtils.isEmpty(panNumber)) {
        Utility.logout(getActivity());
        return;
      }
      RestClient.checkKYCStatus(arnCode, SessionUtil.getValueForKey(getActivity(), "investorId"),
            panNumber, new Callback<CheckKycResponse>() {
              @Override
              public void onResponse(Call<CheckKycResponse> call, Response<CheckKycResponse> response) {
                CheckKycResponse kycResponse = response.body();
                if (getActivity() != null && kycResponse != null && kycResponse.isSuccess()) {
                  String kycStatus = kycResponse.getData().getKycStatus();
                  // The new status is saved before setAccountStatus runs, because that method
                  // reads kyc_stat from the session. Since the old value was SUBMITTED and the new
                  // one differs, the redraw cannot trigger another check.
                  if (!kycStatus.equalsIgnoreCase(SessionUtil.getValueForKey(getActivity(), "kyc_stat"))) {
                    SessionUtil.saveValueForKey(getActivity(), "kyc_stat", kycStatus);
                    setAccountStatus();
                  }
                }
              }

              @Override
              public void onFailure(Call<CheckKycResponse> call, Throwable exception) {

              }
            });
    }
  }

  /**
   * Looks up the cached recommendations for the entry whose catg_id equals categoryId, ignoring
   * case, and opens SearchResultsActivity with its schemelist as JSON text. Nothing opens when
   * nothing is cached, no entry matches or the entry has no scheme list. If several entries match,
   * one activity is started for each.
   */
  private void showAvailableSchemes(String categoryId) {
    if (SessionUtil.hasKey(getActivity(), "recommended_funds")) {
      try {
        JSONArray fundArray = new JSONArray(SessionUtil.getValueForKey(getActivity(), "recommended_funds"));
        for (int index = 0; index < fundArray.length(); index++) {
          JSONObject fundObject = fundArray.getJSONObject(index);
          if (fundObject.optString("catg_id").equalsIgnoreCase(categoryId)) {
            JSONArray schemeArray = fundObject.optJSONArray("schemelist");
            if (schemeArray != null) {
              Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
              intent.putExtra("scheme_ids", schemeArray.toString());
              intent.putExtra("recommendation_type", categoryId);
              startActivity(intent);
            }
          }
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Loads home data for the current investor. It then stores the switch and sell permissions,
   * whether a transaction account exists, the goal and cart counts and the risk profile, and
   * redraws the goal, cart and account cards. When an activity is attached at entry, every outcome
   * dismisses the progress dialog opened by the caller.
   */
  private void callHomeService() {
    if (getActivity() != null) {
      if (NetworkUtil.isConnectedToInternet(getActivity())) {
        Map<String, Object> params = new HashMap<>();
        if (SessionUtil.hasKey(getActivity(), "username")) {
          params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
        }
        if (SessionUtil.hasKey(getActivity(), "password")) {
          params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
        }
        // Besides the service name, the request carries the device type "A", the app version name
        // and code, and the Firebase token as did, all scoped to the current investor.
        params.put("svc", "home");
        params.put("dtyp", "A");
        params.put("dver", BuildConfig.VERSION_NAME);
        params.put("dbn", BuildConfig.VERSION_CODE);
        params.put("did", Utility.getFirebaseToken(getActivity()));
        params.put("invid", Utility.getCurrentInvestorId(getActivity()));
        RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(),
              new GenericResponseInterface<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                  Utility.dismissProgressDialog();
                  if (getActivity() != null) {
                    if (response.body() != null) {
                      try {
                        JSONObject responseObject = new JSONObject(response.body().toString());
                        final int RESPONSE_SUCCESS = 1;
                        if ((responseObject.getInt("code")) == RESPONSE_SUCCESS) {
                          if (getActivity() != null) {
                            // allowswitch and allowsell default to "true" when absent or empty.
                            // Any other value stores "true" only if it equals "true" ignoring
                            // case, so "False" or "no" both store "false".
                            if (responseObject.has("allowswitch")
                                  && !responseObject.getString("allowswitch").equalsIgnoreCase("")) {
                              if (responseObject.getString("allowswitch").
                                    equalsIgnoreCase("true")) {
                                SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                              } else {
                                SessionUtil.saveValueForKey(getActivity(), "allow_switch", "false");
                              }
                            } else {
                              SessionUtil.saveValueForKey(getActivity(), "allow_switch", "true");
                            }
                            if (responseObject.has("allowsell")
                                  && !responseObject.getString("allowsell").equalsIgnoreCase("")) {
                              if (responseObject.getString("allowsell").
                                    equalsIgnoreCase("true")) {
                                SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");
                              } else {
                                SessionUtil.saveValueForKey(getActivity(), "allow_sell", "false");
                              }
                            } else {
                              SessionUtil.saveValueForKey(getActivity(), "allow_sell", "true");
                            }

                            // Which list proves an account depends on the gateway stored by
                            // fetchPlatformInvestorInfo: inv_iin_list for NSE, inv_code_list for
                            // anything else. A non-empty list sets is_account_added, and an empty
                            // or missing one leaves any earlier value as it was.
                            if ("NSE".equalsIgnoreCase(
                                  SessionUtil.getValueForKey(getActivity(), "GWNAME"))) {
                              if (responseObject.has("inv_iin_list")) {
                                JSONArray iinArray = responseObject.optJSONArray("inv_iin_list");
                                if (iinArray != null && iinArray.length() > 0) {
                                  SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                }
                              }
                            } else {
                              if (responseObject.has("inv_code_list")) {
                                JSONArray investorCodeArray = responseObject.optJSONArray("inv_code_list");
                                if (investorCodeArray != null && investorCodeArray.length() > 0) {
                                  SessionUtil.saveValueForKey(getActivity(), "is_account_added", "true");
                                }
                              }
                            }
                            // getString throws when goal or cart is missing. That jumps to the
                            // catch and skips the risk keys, the count redraws and
                            // setAccountStatus. risk_name and risk_id fall back to empty strings
                            // instead.
                            SessionUtil.saveValueForKey(getActivity(), "goalCount",
                                  responseObject.getString("goal"));
                            SessionUtil.saveValueForKey(getActivity(), "cartCount",
                                  responseObject.getString("cart"));
                            SessionUtil.saveValueForKey(getActivity(), "risk_name",
                                  responseObject.optString("risk_name", ""));
                            SessionUtil.saveValueForKey(getActivity(), "risk_id",
                                  responseObject.optString("risk_id", ""));
                          }
                          // The counts are redrawn only on success, after the keys above have been
                          // updated.
                          checkGoalCount();
                          checkCartCount();
                        }
                        // Runs on any parsed response, even a non-success code, using whatever is
                        // already in the session.
                        setAccountStatus();
                      } catch (JSONException exception) {
                        exception.printStackTrace();
                      }
                    }
                  }
                }

                @Override
                public void onResponseError() {
                  Utility.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<String> call, Throwable exception) {
                  Utility.dismissProgressDialog();
                }
              }));
      } else {
        Utility.dismissProgressDialog();
      }
    }
  }

  /**
   * Looks up the transaction gateway, stores the first result's GWNAME, and on success hands over
   * to callHomeService, which needs that name and closes the progress dialog opened here. The
   * non-success, parse-error, error and failure paths close the dialog here instead.
   */
  private void fetchPlatformInvestorInfo() {
    if (NetworkUtil.isConnectedToInternet(getActivity())) {

      Map<String, Object> params = new HashMap<>();
      if (SessionUtil.hasKey(getActivity(), "username")) {
        params.put("log", SessionUtil.getValueForKey(getActivity(), "username"));
      }
      if (SessionUtil.hasKey(getActivity(), "password")) {
        params.put("pwd", SessionUtil.getValueForKey(getActivity(), "password"));
      }

      params.put("svc", "gettxngw");
      Utility.showProgressDialog(getActivity());

      RestClient.callService(getActivity(), params, new GenericCallBackWrapper(getActivity(),
            new GenericResponseInterface<String>() {
              @Override
              public void onResponse(Call<String> call, Response<String> response) {
                if (response.body() != null) {
                  try {
                    JSONObject responseObject = new JSONObject(response.body().toString());
                    final int RESPONSE_SUCCESS = 1;
                    if ((responseObject.getInt("code")) == RESPONSE_SUCCESS) {
                      JSONArray gatewayArray = responseObject.getJSONArray("results");
                      // Only the first result is used. An empty results array throws and goes to
                      // the catch, which closes the dialog, so callHomeService is not reached.
                      String gatewayName = gatewayArray.getJSONObject(0).getString("GWNAME");
                      if (getActivity() != null) {
                        SessionUtil.saveValueForKey(getActivity(), "GWNAME", gatewayName);
                      }
                      callHomeService();
                    } else {
                      Utility.dismissProgressDialog();
                    }
                  } catch (JSONException exception) {
                    Utility.dismissProgressDialog();
                    exception.printStackTrace();
                  }
                }
              }

              @Override
              public void onResponseError() {
                Utility.dismissProgressDialog();
              }

              @Override
              public void onFailure(Call<String> call, Throwable exception) {
                Utility.dismissProgressDialog();
              }
            }));

    }
  }

  /**
   * Reveals the value row and proceed row, and makes the header open AssetAllocationActivity. It
   * is null-checked because it runs from network callbacks that can arrive after the view is
   * destroyed.
   */
  private void setInitialState() {
    if (getView() != null) {
      getView().findViewById(R.id.llCurrentValue).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.rlProceed).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.cvHeader).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent intent = new Intent(getActivity(), AssetAllocationActivity.class);
          // The investor name is read from the session when the header is tapped, so it follows
          // any member switch made after this listener was set.
          intent.putExtra("investorName", SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
          startActivity(intent);
        }
      });
    }
  }

  /**
   * goalCount is stored as text from the home response. When it is empty or "0", the goals tile
   * and its heading are hidden. Otherwise the count is shown with singular wording only for
   * exactly "1". The positive branch does not make cvGoals visible; refreshPage does that in
   * individual view.
   */
  private void checkGoalCount() {

    if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "goalCount")) &&
          !SessionUtil.getValueForKey(getActivity(), "goalCount").equalsIgnoreCase("0")) {
      rlGoalPresent.setVisibility(View.VISIBLE);
      rlNoGoalPresent.setVisibility(View.GONE);
      tvGoalCount.setText(SessionUtil.getValueForKey(getActivity(), "goalCount"));
      if (SessionUtil.getValueForKey(getActivity(), "goalCount").equalsIgnoreCase("1")) {
        tvGoalsToTrack.setText(" target to track");
      } else {
        tvGoalsToTrack.setText(" targets to track");
      }
    } else {
      getView().findViewById(R.id.cvGoals).setVisibility(View.GONE);
      getView().findViewById(R.id.tvSetTargets).setVisibility(View.GONE);
    }
  }

  /**
   * The same rules apply to cartCount: when it is empty or "0", the cart tile and heading are
   * hidden; otherwise the count is shown with singular wording for "1". Again, only refreshPage
   * makes cvCart visible.
   */
  private void checkCartCount() {

    if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "cartCount")) &&
          !SessionUtil.getValueForKey(getActivity(), "cartCount").equalsIgnoreCase("0")) {
      llCartCount.setVisibility(View.VISIBLE);
      tvCartDetails.setVisibility(View.GONE);
      tvCartCount.setText(SessionUtil.getValueForKey(getActivity(), "cartCount"));
      if (SessionUtil.getValueForKey(getActivity(), "cartCount").equalsIgnoreCase("1")) {
        tvCartPendingItems.setText(" pending item in your cart");
      } else {
        tvCartPendingItems.setText(" pending items in your cart");
      }
    } else {
      getView().findViewById(R.id.cvCart).setVisibility(View.GONE);
      getView().findViewById(R.id.tvMyCart).setVisibility(View.GONE);
    }
  }

  /**
   * Recolours the label's existing background in place, keeping its shape, for shape, gradient or
   * plain colour drawables; other drawable types are left as they are. Color.parseColor throws on
   * a bad string, and setArticle's catch absorbs that.
   */
  private void setBackGroundColor(TextView textView, String color) {
    Drawable background = textView.getBackground();
    if (background instanceof ShapeDrawable) {
      ((ShapeDrawable) background).getPaint().setColor(Color.parseColor(color));
    } else if (background instanceof GradientDrawable) {
      ((GradientDrawable) background).setColor(Color.parseColor(color));
    } else if (background instanceof ColorDrawable) {
      ((ColorDrawable) background).setColor(Color.parseColor(color));
    }
  }

  /**
   * Called when the host reports the fragment visible again. In individual view it reloads home
   * data so the counts and account card are current, then redraws from the session.
   */
  @Override
  public void onFragmentVisible() {

    if (Utility.isIndividualPorfolioView(getActivity())) {
      callHomeService();
    }
    refreshPage();
  }

  /**
   * Redraws from cached session values, fetches whatever is missing, and then sets which cards
   * appear. Individual view shows the cart and goal cards, plus the account card only when viewing
   * the signed-in investor's own portfolio. Group view hides all of them.
   */
  private void refreshPage() {
    ((TextView) getView().findViewById(R.id.tvInvestorName)).
          setText("Hi " + SessionUtil.getValueForKey(getActivity(), "current_selected_user"));
    if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "current_value"))) {
      // current_value holds the raw total saved by getCurrentValue, such as "3500.5", so it parses
      // directly and is only formatted for display.
      tvCurrentValue.setText("₹" + Utility.currencyFormat(Double.parseDouble(SessionUtil.getValueForKey(getActivity(), "current_value"))));
      setInitialState();
    } else {
      getCurrentValue();
    }
    if (!TextUtils.isEmpty(SessionUtil.getValueForKey(getActivity(), "xirr"))) {
      String xirr = SessionUtil.getValueForKey(getActivity(), "xirr");
      // This repeats fetchXIRR's sign handling on the cached text, so a restored value has the
      // same colour and suffix as a freshly fetched one.
      if (!(xirr.trim().equalsIgnoreCase(""))) {
        double xirrValue = Double.parseDouble(xirr.replace("%", "").replace(",", ""));
        if (xirrValue >= 0) {
          tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_23BC26));
        } else {
          tvXIRR.setTextColor(ContextCompat.getColor(getActivity(), R.color.app_red));
        }
        tvXIRR.setText(xirr + " P.A.");
      }
    } else {
      fetchXIRR();
    }
    if (Utility.isIndividualPorfolioView(getActivity())) {
      // These cards are shown unconditionally here, while checkGoalCount and checkCartCount hide
      // them when a count is empty or zero, so whichever runs last decides what is visible. On the
      // member-switch and visible paths, the home response usually arrives after this method.
      getView().findViewById(R.id.cvCart).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.cvGoals).setVisibility(View.VISIBLE);

      getView().findViewById(R.id.tvSetTargets).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.tvMyCart).setVisibility(View.VISIBLE);
      // The account card applies only to the signed-in investor. A secondary investor viewed
      // individually has it hidden.
      if (Utility.getCurrentInvestorId(getActivity()).equalsIgnoreCase(Utility.getInvestorId(getActivity()))) {
        setAccountStatus();
      } else {
        getView().findViewById(R.id.cvAccountStatus).setVisibility(View.GONE);
        tvAccountStatusLabel.setVisibility(View.GONE);
      }
    } else {
      getView().findViewById(R.id.cvCart).setVisibility(View.GONE);
      getView().findViewById(R.id.cvGoals).setVisibility(View.GONE);
      getView().findViewById(R.id.cvAccountStatus).setVisibility(View.GONE);
      tvAccountStatusLabel.setVisibility(View.GONE);

      getView().findViewById(R.id.tvSetTargets).setVisibility(View.GONE);
      getView().findViewById(R.id.tvMyCart).setVisibility(View.GONE);
    }
  }
}
