/*
 * Tracks whether the pontoon-mode subscription of one email account is active, using a cached
 * SUB_ACTIVE flag in the PONTOON_SUBSCRIPTION preferences, a Retrofit subscription API and Google
 * Play Billing. checkSubscriptionPontonMode is the entry point: it sets the account email that
 * later server calls reuse, then either revalidates a cached active state in the background or
 * looks the account up and registers, activates or expires it. Every outcome is reported
 * asynchronously through the SubscriptionListener as an integer status code, and most outcomes are
 * also shown in IonAlert dialogs. When a paid plan is needed, the billing client is connected, the
 * subscription price is appended to the open dialog, and an acknowledged purchase triggers a
 * server-side activation. A known BLE device address switches many branches to server activation,
 * sending a serial number derived from that address.
 */
package com.solnonia.naviBOAT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.model.SubscriptionUsers;
import com.solnonia.naviBOAT.ui.fragment.MapsFragment;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.utils.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionManager extends MapsFragment {
    /**
     * Used for resources and dialogs, and cast to Activity when the purchase flow is launched, so
     * it must be an Activity for purchases to work.
     */
    private Context context = null;
    /**
     * pontoonSubPref holds the SUB_ACTIVE flag that lets checkSubscriptionPontonMode skip the full
     * account lookup.
     */
    private SharedPreferences baseSettings, bleSettings, pontoonSubPref;

    private Api apiService;
    private Global global;

    /**
     * Set only by checkSubscriptionPontonMode; activateSubscription and the PFWK/ARENA checks read
     * it, so it stays empty until that method has run.
     */
    private String emailAccount = "", androidIdDevice;
    /**
     * Read once in the constructor from the "device" key; an empty string means no BLE device is
     * known, and later changes to the stored value are not seen by this instance.
     */
    private String bleDevice = "";

    private KProgressHUD hudProgress;
    private BillingClient billingClient;

    /**
     * Kept as fields so the asynchronous product-details callback can append the price to
     * whichever dialog is open.
     */
    private IonAlert alertSoonExpired, alertExpired;

    /**
     * Null until setSubscriptionListener is called; every status change made before then is
     * dropped.
     */
    private SubscriptionListener subscriptionListener = null;

    /**
     * Builds all collaborators up front; the billing client is only built here and is not
     * connected until connectToBillingClient runs.
     */
    public SubscriptionManager(Context context) {
        baseSettings = context.getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);
        bleSettings = context.getSharedPreferences("BLEPreferences", Context.MODE_PRIVATE);

        androidIdDevice = android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID
        );
        global = new Global(context.getApplicationContext());

        if (apiService == null) {
            apiService = new RetrofitClient(Global.apiSubscriptionsUrl).getService();
        }

        hudProgress = new KProgressHUD(context);
        pontoonSubPref = context.getSharedPreferences("PONTOON_SUBSCRIPTION", Context.MODE_PRIVATE);
        apiService = new RetrofitClient(Global.apiSubscriptionsUrl).getService();
        // Captured once, so each branch below that tests bleDevice uses the value present when
        // this object was created.
        bleDevice = bleSettings.getString("device", "");

        this.context = context;
        // The purchases-updated listener registered here is where results of launchBillingFlow
        // arrive, not in LaunchPurchaseFlow itself.
        billingClient = BillingClient.newBuilder(context.getApplicationContext())
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> {
                    // Only successful updates with a non-null list reach handlePurchase; canceled
                    // or failed updates are ignored at this point.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases) {
                            purchase.getOrderId();
                            handlePurchase(purchase);
                        }
                    }
                })
                .build();
    }

    /**
     * Returns 1 when the cached flag already says active and 0 otherwise; a 0 does not mean
     * inactive, because the real result of the lookup arrives later through the listener.
     */
    public int checkSubscriptionPontonMode(String email) {
        this.emailAccount = email;

        // The cached flag short-circuits the lookup, but checkValidateSubscription still runs in
        // the background and can expire, deactivate or reactivate the account.
        if (pontoonSubPref.getBoolean("SUB_ACTIVE", false)) {
            checkValidateSubscription(email);
            return 1;
        }

        startProgressBar(context.getResources().getString(R.string.sub_manager_checking_account));
        // The "user_info" action asks the server for the account; the reply's status and code
        // select among registering, activating or expiring.
        Call<SubscriptionUsers> callUserInfo = apiService.getUserInfoPonton("user_info", email, "Bearer " + global.apiSubsUsersToken);
        callUserInfo.enqueue(new Callback<SubscriptionUsers>() {
            @Override
            public void onResponse(Call<SubscriptionUsers> call, Response<SubscriptionUsers> response) {
                if (response.isSuccessful()) {
                    try {
                        SubscriptionUsers userList;
                        SharedPreferences.Editor editor = pontoonSubPref.edit();
                        userList = response.body();
                        // A false status with code 0 leads to registration; a false status with
                        // any other code changes nothing beyond closing the progress bar.
                        if (!userList.getStatus()) {
                            if (userList.getCode() == 0) { // user not exist
                                // Without a known BLE device the user is asked before an account
                                // is created; with one, registration starts without asking.
                                if (bleDevice.equals("")) {
                                    new IonAlert(context, 3)
                                            .setTitleText(context.getResources().getString(R.string.pontoon_mode_title))
                                            .setContentText(context.getResources().getString(R.string.sub_manager_no_account_exists))
                                            .setConfirmText(context.getResources().getString(R.string.general_yes_run))
                                            .setCancelText(context.getResources().getString(R.string.general_no))
                                            .setConfirmClickListener(new IonAlert.ClickListener() {
                                                @Override
                                                public void onClick(IonAlert sDialog) {
                                                    addUserAndStartSubscriptionPonton(email);
                                                    sDialog.dismiss();
                                                }
                                            })
                                            .setCancelClickListener(new IonAlert.ClickListener() {
                                                @Override
                                                public void onClick(IonAlert sDialog) {
                                                    // Declining reports status 0 so the caller can leave
                                                    // pontoon mode off.
                                                    if (subscriptionListener != null) {
                                                        subscriptionListener.changeSubsStatus(0);
                                                    }
                                                    sDialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    addUserAndStartSubscriptionPonton(email);
                                }
                            }
                        } else {
                            if (userList.getCode() == 1) {
                                // A body missing the nested subscription or user info throws here
                                // and is handled by the catch below as a query problem.
                                Integer isDaysActive = userList.getMessage().getSubscriptionInfo().days_left;
                                String isTrial = userList.getMessage().getSubscriptionInfo().is_trial;
                                String expDate = userList.getMessage().getUserInfo().expired_date;

                                // Example: days_left 12 stores SUB_ACTIVE true and reports 1
                                // without any server write; days_left 0 falls through to the
                                // expiry-date test.
                                if (isDaysActive > 0) {
                                    SharedPreferences.Editor edit = pontoonSubPref.edit();
                                    edit.putBoolean("SUB_ACTIVE", true);
                                    edit.apply();
                                    if (subscriptionListener != null) {
                                        subscriptionListener.changeSubsStatus(1);
                                    }
                                } else {
                                    // With no days left, an expiry date other than the literal
                                    // 0000-00-00 goes to the expired path, and that literal
                                    // instead asks the server to activate with days "-1", which
                                    // suppresses the success dialog.
                                    if (!expDate.equals("0000-00-00")) {
                                        subscriptionExpired(isTrial);
                                    } else {
                                        activateSubscription("-1", 0);
                                    }
                                }
                            }
                            stopProgressBar();
                        }

                        editor.apply();
                        stopProgressBar();

                    } catch (Exception e) {
                        System.out.println("Problem in subscription manager userinfo: " + e);
                        showAlertWarn("Error", context.getResources().getString(R.string.sub_manager_problem_with_query));
                        stopProgressBar();
                    }
                } else {
                    stopProgressBar();
                    showAlertWarn("Error", context.getResources().getString(R.string.sub_manager_problem_with_server));
                }
            }

            @Override
            public void onFailure(Call<SubscriptionUsers> call, Throwable t) {
                System.out.println("Problem in subscription manager onFailure in userinfo: " + t);
                stopProgressBar();
            }
        });

        // Reached before the asynchronous lookup finishes, so 0 is always returned on this path.
        return 0;
    }

    /**
     * Registers the email with the server, sending the device's ANDROID_ID and, when a BLE device
     * is known, the serial number derived from its address.
     */
    public void addUserAndStartSubscriptionPonton(String email) {
        startProgressBar(context.getResources().getString(R.string.sub_manager_register_account));
        String androidId = androidIdDevice;
        String serialNumber = "";
        Integer isBleDevice = 0;

        if (!bleDevice.equals("")) { // a pontoon BLE device is known, send its serial number
            serialNumber = generateSerialNumberDevice(bleDevice);
        } else {
            // The flag sent is 1 only when no BLE device is known; it is later reused as the
            // isTrial argument of activateSubscription.
            isBleDevice = 1;
        }

        // The same email is passed twice, and the action name "user_add" twice, as the API
        // signature takes them.
        Call<SubscriptionUsers> addNewUser = apiService.addUserPonton("user_add", email, "user_add", "android", androidId, serialNumber, email, isBleDevice, "Bearer " + global.apiSubsUsersToken);
        // Copied into a separate variable so the anonymous callback can capture it.
        Integer finalIsTrial = isBleDevice;
        addNewUser.enqueue(new Callback<SubscriptionUsers>() {
                               @Override
                               public void onResponse(Call<SubscriptionUsers> call, Response<SubscriptionUsers> response) {
                                   if (response.isSuccessful()) {
                                       SubscriptionUsers userList;
                                       try {
                                           userList = response.body();
                                           if (userList.getStatus()) {
                                               if (userList.getCode() == 1) { // signup success
                                                   String signupDays = userList.getMessage().getSubscriptionDays();
                                                   // Without a BLE device the account is activated
                                                   // locally as a trial with the server's signup day
                                                   // count; with one, activation goes through the
                                                   // server update call with days "-1".
                                                   if (bleDevice.equals("")) {
                                                       activateSubscription(signupDays, finalIsTrial);
                                                   } else {
                                                       activateSubscription("-1", 0);
                                                   }
                                               }
                                           } else {
                                               // Code 101 on a failed registration is treated like
                                               // an expired trial and also reports status 2; other
                                               // failure codes are silent.
                                               if (userList.getCode() == 101) {
                                                   subscriptionExpired("1");
                                                   if (subscriptionListener != null) {
                                                       subscriptionListener.changeSubsStatus(2);
                                                   }
                                               }
                                           }
                                       } catch (Exception e) {
                                       }
                                   }
                                   // Runs for every response, including HTTP errors and swallowed
                                   // exceptions, so the progress bar opened above is always
                                   // closed.
                                   stopProgressBar();
                               }

                               @Override
                               public void onFailure(Call<SubscriptionUsers> call, Throwable t) {
                                   stopProgressBar();
                               }
                           }
        );
    }

    /**
     * isTrial 1 activates only locally and shows the trial day count; isTrial 0 asks the server to
     * update the subscription; any other value does nothing.
     */
    public void activateSubscription(String days, Integer isTrial) { // update subscription days
        if (isTrial == 1) {
            SharedPreferences.Editor edit = pontoonSubPref.edit();
            edit.putBoolean("SUB_ACTIVE", true);
            edit.apply();
            if (subscriptionListener != null) {
                subscriptionListener.changeSubsStatus(1);
            }
            showAlertSuccess(context.getResources().getString(R.string.pontoon_mode_title),
                    context.getResources().getString(R.string.sub_manager_sub_registered_trial_day) + " " + days);
        } else if (isTrial == 0) {
            // days is not sent to the server; the request carries a fixed 0 and the serial number,
            // empty when no BLE device is known, so days only affects the dialog text.
            String serialNumber = "";
            if (!bleDevice.equals("")) {
                serialNumber = generateSerialNumberDevice(bleDevice);
            }
            Call<SubscriptionUsers> activateSubscription = apiService.updateSubscription("subscription_update", emailAccount, "subscription_update", emailAccount, 0, serialNumber, "Bearer " + global.apiSubsUsersToken);
            activateSubscription.enqueue(new Callback<SubscriptionUsers>() {
                @Override
                public void onResponse(Call<SubscriptionUsers> call, Response<SubscriptionUsers> response) {
                    if (response.isSuccessful()) {
                        SubscriptionUsers userList = response.body();
                        // Only status true with code 1 sets SUB_ACTIVE and reports 1; every other
                        // response reports status 2.
                        if (userList.getStatus()) {
                            if (userList.getCode() == 1) {
                                SharedPreferences.Editor edit = pontoonSubPref.edit();
                                edit.putBoolean("SUB_ACTIVE", true);
                                edit.apply();
                                if (subscriptionListener != null) {
                                    subscriptionListener.changeSubsStatus(1);
                                }
                                // "-1" marks a silent activation, used by the BLE and 0000-00-00
                                // paths; a purchase passes "365" and gets the success dialog.
                                if (!days.equals("-1")) {
                                    showAlertSuccess(context.getResources().getString(R.string.pontoon_mode_title),
                                            context.getResources().getString(R.string.sub_manager_sub_registered_success_day) + " " + days);
                                }
                            } else {
                                showAlertWarn("Subscription", context.getResources().getString(R.string.sub_manager_problem_in_purchased));
                                if (subscriptionListener != null) {
                                    subscriptionListener.changeSubsStatus(2); // expired
                                }
                            }
                        } else {
                            if (userList.getCode() == 101) { // duplicate
                                System.out.println("DUPLICATE DETECT");
                                // subscriptionExpired is called with "1", so without a BLE device
                                // the user sees the trial-expired text and a purchase offer.
                                subscriptionExpired("1");
                                if (subscriptionListener != null) {
                                    subscriptionListener.changeSubsStatus(2); // expired
                                }
                            } else {
                                showAlertWarn("Subscription", context.getResources().getString(R.string.sub_manager_problem_in_purchased));
                                if (subscriptionListener != null) {
                                    subscriptionListener.changeSubsStatus(2); // expired
                                }
                            }
                        }
                    } else {
                        showAlertWarn("Subscription", context.getResources().getString(R.string.sub_manager_problem_in_purchased));
                        if (subscriptionListener != null) {
                            subscriptionListener.changeSubsStatus(2); // expired
                        }
                    }
                }

                @Override
                public void onFailure(Call<SubscriptionUsers> call, Throwable t) {
                    showAlertWarn("Subscription", context.getResources().getString(R.string.sub_manager_problem_in_purchased));
                }
            });
        }
    }

    /**
     * Clears the cached flag and reports status 3; used when the server no longer knows the
     * account.
     */
    public void subscriptionDeactivate() {
        SharedPreferences.Editor edit = pontoonSubPref.edit();
        edit.putBoolean("SUB_ACTIVE", false);
        edit.apply();
        if (subscriptionListener != null) {
            subscriptionListener.changeSubsStatus(3);
        }
    }

    /**
     * Runs the "subscription_info" lookup used to revalidate a cached active state; all failures
     * and exceptions are ignored, so the cached flag stays as it was.
     */
    public void checkValidateSubscription(String email) {
        Call<SubscriptionUsers> callUserInfo = apiService.getUserInfoPonton("subscription_info", email, "Bearer " + global.apiSubsUsersToken);
        callUserInfo.enqueue(new Callback<SubscriptionUsers>() {
            @Override
            public void onResponse(Call<SubscriptionUsers> call, Response<SubscriptionUsers> response) {
                if (response.isSuccessful()) {
                    try {
                        SubscriptionUsers userList;
                        userList = response.body();
                        if (userList.getStatus()) {
                            Integer isDaysActive = userList.getMessage().getSubscriptionInfo().days_left;
                            String isTrial = userList.getMessage().getSubscriptionInfo().is_trial;
                            String expDate = userList.getMessage().getUserInfo().expired_date;

                            // With a BLE device, any expiry date other than 0000-00-00 triggers
                            // server activation, whatever days_left says.
                            if (!bleDevice.equals("") && !expDate.equals("0000-00-00")) {
                                activateSubscription("-1", 0);
                            } else {
                                // Example: days_left 0, is_trial "0" and a real date go to the
                                // expired path; days_left 0 with 0000-00-00 falls to the active
                                // branch instead.
                                if (isDaysActive <= 0 && !expDate.equals("0000-00-00")) {
                                    subscriptionExpired(isTrial);
                                } else { // active
                                    // Example: is_trial "1" and days_left 5 shows the reminder
                                    // with 5; days_left 20 shows nothing.
                                    if (isTrial.equals("1") && isDaysActive <= 14) { // show only for trial
                                        subscriptionPontonExpiredSoonNotify(isDaysActive);
                                    }
                                }
                            }
                        } else {
                            // Only code 0 clears the flag; other failure codes leave it set.
                            if (userList.getCode() == 0) {
                                subscriptionDeactivate();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<SubscriptionUsers> call, Throwable t) {
            }
        });
    }

    /**
     * The alert is shown at once, and the price is appended later if the billing connection and
     * product query succeed.
     */
    private void subscriptionPontonExpiredSoonNotify(Integer isDaysActive) { // not shown for PFWK or ARENA accounts
        if (!(emailAccount.toUpperCase().contains("PFWK") || emailAccount.toUpperCase().contains("ARENA"))) {
            // Starts the connection whose setup callback queries product details without
            // purchasing, only to fill in the price text.
            connectToBillingClient();
            alertSoonExpired = new IonAlert(context, 3)
                    .setTitleText(context.getResources().getString(R.string.pontoon_mode_title))
                    .setContentText(context.getResources().getString(R.string.sub_manager_trial_purchasefull_info) + " " + isDaysActive + "<br /><br />" + context.getResources().getString(R.string.sub_cannot_pay_now) + "<br /><br /><br />")
                    .setConfirmText(context.getResources().getString(R.string.sub_manager_buy_now_btn))
                    .setCancelText(context.getResources().getString(R.string.general_no))
                    .setConfirmClickListener(new IonAlert.ClickListener() {
                        @Override
                        public void onClick(IonAlert sDialog) {
                            // Requires the billing connection started above to be ready; this
                            // query starts the purchase flow when details arrive.
                            GetSubInAppDetail(true);
                            sDialog.dismiss();
                        }
                    })
                    .setCancelClickListener(new IonAlert.ClickListener() {
                        @Override
                        public void onClick(IonAlert sDialog) {
                            sDialog.dismiss();
                        }
                    });

            alertSoonExpired.show();
        }
    }

    /**
     * isTrial is the server's is_trial string and only selects the dialog text.
     */
    public void subscriptionExpired(String isTrial) {
        if (!bleDevice.equals("")) { // a pontoon BLE device is known
            activateSubscription("-1", 0);
        } else {
            // Email accounts containing PFWK or ARENA, compared in upper case, get a plain warning
            // and no purchase offer.
            if (emailAccount.toUpperCase().contains("PFWK") || emailAccount.toUpperCase().contains("ARENA")) {
                showAlertWarn("Plan", context.getResources().getString(R.string.sub_manager_sub_inarena_expired));
                SharedPreferences.Editor edit = pontoonSubPref.edit();
                edit.putBoolean("SUB_ACTIVE", false);
                edit.apply();
                if (subscriptionListener != null) {
                    subscriptionListener.changeSubsStatus(3);
                }
            } else {
                SharedPreferences.Editor edit = pontoonSubPref.edit();
                edit.putBoolean("SUB_ACTIVE", false);
                edit.apply();
                if (subscriptionListener != null) {
                    subscriptionListener.changeSubsStatus(3);
                }

                String infoExpText = "";
                // A value other than "0" or "1" leaves the message body empty, so the dialog shows
                // only the price once it is appended.
                if (isTrial.equals("0")) {
                    infoExpText = context.getResources().getString(R.string.sub_manager_sub_expired);
                } else if (isTrial.equals("1")) {
                    infoExpText = context.getResources().getString(R.string.sub_manager_sub_trial_expired);
                }

                // Connected before the dialog is built so the price can be appended while it is
                // open.
                connectToBillingClient();
                alertExpired = new IonAlert(context, 3)
                        .setTitleText(context.getResources().getString(R.string.pontoon_mode_title))
                        .setContentText(infoExpText + "<br /><br />")
                        .setConfirmText(context.getResources().getString(R.string.general_yes))
                        .setCancelText(context.getResources().getString(R.string.general_no))
                        .setConfirmClickListener(new IonAlert.ClickListener() {
                            @Override
                            public void onClick(IonAlert sDialog) {
                                GetSubInAppDetail(true);
                                sDialog.dismiss();
                            }
                        })
                        .setCancelClickListener(new IonAlert.ClickListener() {
                            @Override
                            public void onClick(IonAlert sDialog) {
                                sDialog.dismiss();
                            }
                        });

                alertExpired.show();
            }
        }
    }

    /**
     * Each call starts a new connection attempt; disconnections are not retried.
     */
    private void connectToBillingClient() {
        BillingClientStateListener listener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Setup errors are silent, so the dialog simply keeps its text without a
                    // price.
                    GetSubInAppDetail(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        };
        billingClient.startConnection(listener);
    }

    /**
     * Queries the single subscription product and either only displays its price or also launches
     * the purchase flow.
     */
    private void GetSubInAppDetail(Boolean startPurchaseFlow) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("navipontoon_sub_1")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        ProductDetailsResponseListener listener = (billingResult, productDetailsList) -> {
            // An empty result does nothing, so no price is shown and no purchase starts.
            if (productDetailsList.size() > 0) {
                if (startPurchaseFlow) {
                    LaunchPurchaseFlow(productDetailsList.get(0));
                }
                System.out.println("---product price: " + productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                // The price is taken from the first pricing phase of the first offer; a product
                // without offers would throw here.
                String price = productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                // Both alerts are checked because either dialog may have been built; each call
                // appends the price line again.
                if (alertSoonExpired != null) {
                    alertSoonExpired.setContentText(alertSoonExpired.getContentText() + "<strong>" + context.getResources().getString(R.string.general_price_name) + " " + price + " / " + context.getResources().getString(R.string.general_sub_year) + "</strong><br />");
                }
                if (alertExpired != null) {
                    alertExpired.setContentText(alertExpired.getContentText() + "<strong>" + context.getResources().getString(R.string.general_price_name) + " " + price + " / " + context.getResources().getString(R.string.general_sub_year) + "</strong><br />");
                }
            }
        };
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * Buys the first subscription offer, using its offer token; the outcome arrives in the
     * purchases listener set up in the constructor.
     */
    private void LaunchPurchaseFlow(ProductDetails productDetails) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                .setProductDetails(productDetails)
                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Throws ClassCastException if this object was built with a non-Activity context.
        Activity act = (Activity) context;
        BillingResult billingResult = billingClient.launchBillingFlow(act, billingFlowParams);
        System.out.println("RES: " + billingResult);
    }

    /**
     * Already-acknowledged purchases are skipped entirely, so repeated purchase updates do not
     * trigger another server activation.
     */
    public void handlePurchase(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // activateSubscription runs once per product id in the purchase; for a
                    // single-product purchase that is one server update.
                    for (String productId : purchase.getProducts()) {
                        Log.d("TAG", "Purchase is successful");
                        activateSubscription("365", 0); // activate for 365 days
                    }
                } else {
                    // A failed acknowledgement does not activate anything and shows the mapped
                    // error message instead.
                    handleBillingError(billingResult.getResponseCode());
                }
            });
        }
    }

    /**
     * Maps a billing response code to an English message, logs it and shows it as a warning;
     * unlisted codes get the generic unknown-error text.
     */
    private void handleBillingError(int responseCode) {
        String errorMessage;

        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                errorMessage = "Billing service is currently unavailable. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                errorMessage = "The purchase has been canceled.";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                errorMessage = "You already own this item.";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                errorMessage = "Billing service is currently unavailable. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                errorMessage = "This item is not available for purchase.";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                errorMessage = "An error occurred while processing the request. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                errorMessage = "You do not own this item.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                errorMessage = "Billing service has been disconnected. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                errorMessage = "Billing service timed out. Please try again later.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                errorMessage = "This feature is not supported on your device.";
                break;
            default:
                errorMessage = "An unknown error occurred.";
                break;
        }
        Log.e("BillingError", errorMessage);
        showAlertWarn("Google Play", errorMessage);
    }

    // generates serialnumber from mac address
    public String generateSerialNumberDevice(String MACAddress) {
        // Returns an empty string on any failure, such as fewer than six colon-separated parts or
        // a part that is not hex; parts after the sixth are ignored.
        String resultSerialNumber = "";
        long numericMacAddress = 0;

        try {
            String[] macAddressParts = MACAddress.split(":");

            // Each part is treated as one byte: the value is shifted left by 8 bits and the part
            // added, giving the 48-bit address as a number.
            for (int i = 0; i < 6; i++) { // convert hex string to long
                Integer digit = Integer.parseInt(macAddressParts[i], 16);
                numericMacAddress = numericMacAddress * 256 + digit;
            }
            // Example: "00:00:00:00:01:02" gives 1 * 256 + 2 = 258, so str is "258".
            String str = Long.toString(numericMacAddress);

            // add leading 0s, otherwise keep the last 12 digits
            StringBuilder sb = new StringBuilder();
            int resultSize = 12;
            int paddedLen = 12 - str.length();

            // Example: "258" has 3 digits, so 9 zeros are added and the result is "000000000258".
            if (str.length() < 12) {
                resultSize = str.length();
                for (int i = 0; i < paddedLen; i++) {
                    sb.append("0");
                }
            }
            // When str has 12 or more digits, only its last 12 are kept; "FF:FF:FF:FF:FF:FF" gives
            // 281474976710655, which becomes "474976710655".
            sb.append(str.substring(str.length() - resultSize));
            resultSerialNumber = sb.toString();
        } catch (Exception e) {
        }

        return resultSerialNumber;
    }

    /**
     * Builds a new warning dialog on each call whose only button closes it.
     */
    public void showAlertWarn(String title, String text) {
        new IonAlert(context, IonAlert.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(text)
                .setConfirmText(context.getResources().getString(R.string.general_close))
                .setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        sDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same one-button dialog as showAlertWarn, but in the success style.
     */
    public void showAlertSuccess(String title, String text) {
        new IonAlert(context, IonAlert.SUCCESS_TYPE)
                .setTitleText(title)
                .setContentText(text)
                .setConfirmText(context.getResources().getString(R.string.general_close))
                .setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        sDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Re-applies style, size and label on each call, so one HUD instance is reused with new text;
     * the user can cancel it.
     */
    public void startProgressBar(String text) {
        if (hudProgress != null) {
            hudProgress.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setSize(300, 200)
                    .setCancellable(true)
                    .setLabel(text);
            hudProgress.show();
        }
    }

    /**
     * Safe to call when the HUD is not showing, and several callbacks above call it twice in a
     * row.
     */
    public void stopProgressBar() {
        hudProgress.dismiss();
    }

    // listener for subscription
    public void setSubscriptionListener(SubscriptionListener sListener) {
        // Replaces any previous listener; only the last one set receives status codes.
        subscriptionListener = sListener;
    }
}
