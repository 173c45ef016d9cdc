/*
 * Signs the user in by one of four routes: email and password against the main API, logins
 * containing "arena-" or "pfwk-" against a separate arena API, Facebook or Google sign-in
 * reconciled with the backend, or a QR scan that supplies a login and password. Each successful
 * route stores a token_login entry in the "LOGIN" preferences and starts MainActivity with
 * clear-top and single-top flags before finishing. onCreate skips straight to MainActivity when
 * such a token is already stored. Social sign-in chains asynchronous calls: userExists chooses
 * between registerUserFromSocial and socialValidateToken, and socialValidateToken feeds
 * loginWithSocial. The shared hud field holds the progress dialog these callbacks dismiss.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.model.PegsVal;
import com.solnonia.naviBOAT.model.RegisterResponse;
import com.solnonia.naviBOAT.model.UserLogin;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.utils.RetrofitClient;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    private Global global;
    private EditText emailLogin;
    private EditText passwordLogin;
    private Button loginButton;
    private TextView skipLabel;
    private Button addDeviceLabel;
    /**
     * The "LOGIN" preferences, which hold token_login, email_login and, after an arena login, the
     * arena_* entries that describe the event.
     */
    private SharedPreferences pref;
    /**
     * The "BLEPreferences" store, read here only for its "device" key. An empty value means no
     * device has been chosen yet.
     */
    private SharedPreferences Prefs;
    /**
     * Token loaded from the "LOGIN" preferences in onCreate. A non-empty value sends the user past
     * this screen.
     */
    private String tokenLogin;
    /**
     * Retrofit service for the main API, built in onCreate. The arena branch of login swaps it out
     * briefly and then restores it.
     */
    private Api apiService;
    private TextView textForgottPassword;
    private Button loginRegister;
    private LoginButton loginButtonFB;
    /**
     * Receives the Facebook login result. It must exist before registerCallback, which runs later
     * in onCreate.
     */
    private CallbackManager callbackManager;
    /**
     * The progress dialog of the most recent login attempt. Each attempt replaces it, so a later
     * dismiss affects only the newest dialog.
     */
    private KProgressHUD hud;
    private ImageButton loginButtonImageFB;
    private ImageButton loginButtonImageGoogle;
    private GoogleSignInClient mGoogleSignInClient;
    private ImageButton loginButtonQr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Opened first because the token check near the end of onCreate and every login route read
        // or write it.
        pref = getApplicationContext().getSharedPreferences("LOGIN", MODE_PRIVATE);
        // Clears any Facebook session left from earlier use. A social login therefore always goes
        // through the SDK again, and this screen never silently reuses old credentials.
        LoginManager.getInstance().logOut();

        // Google Init -----------------------------------------------
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        AccessTokenTracker accessToken = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {

            }
        };
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso); // Build a GoogleSignInClient with the options specified by gso.
        // Signing the Google client out means the next signInGoogle call shows the account chooser
        // instead of returning the last account.
        mGoogleSignInClient.signOut();
        // ------------------------------------------
        loginButtonFB = findViewById(R.id.login_button_fb);
        // Email access is requested because the Graph callback below rejects any account whose
        // email comes back empty.
        loginButtonFB.setPermissions(Arrays.asList("email"));

        loginButtonImageGoogle = findViewById(R.id.login_button_google_image_btn);
        loginButtonImageGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the Google flow through the launcher field. The result arrives in
                // handleGoogleSignInResult.
                signInGoogle();
            }
        });

        loginButtonImageFB = findViewById(R.id.login_button_fb_image_btn);
        loginButtonImageFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the click to the Facebook LoginButton. That runs its click listener
                // below, which shows the progress dialog, and also starts the SDK login.
                loginButtonFB.performClick();
            }
        });

        loginButtonQr = findViewById(R.id.login_qr_btn);
        loginButtonQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent qRactivity = new Intent(getApplicationContext(),QrScannerActivity.class);
                // The "login" scan type marks this scan as a credential scan. The scanner's answer
                // is handled in onActivityResult, which checks the result code.
                qRactivity.putExtra("typeScan","login");
                startActivityForResult(qRactivity,Constants.QR_REQUEST_CODE);
            }
        });

        callbackManager = CallbackManager.Factory.create();

        loginButtonFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created on click so it already covers the Graph request and
                // backend calls that follow a successful Facebook login.
                hud = KProgressHUD.create(LoginActivity.this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.login_in_progress))
                        .setCancellable(true)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            }
        });
        loginButtonFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                System.out.println(loginResult);
                // A successful SDK login only gives an access token. This "me" request fetches the
                // id, name and email needed for the backend lookup.
                GraphRequest _request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        String id = object.optString("id");
                        String name = object.optString("name");
                        String email = object.optString("email");
                        System.out.println("FB: response email login: " + object.optString("email"));
                        System.out.println("ID: " + id);
                        // optString returns an empty string for a missing field, so an account
                        // that withheld its email is stopped here with an alert.
                        if(email.equals("")){
                            problemInLoginSocialAlert("Dostęp do email jest wymagany!");
                        }else{
                            // The Facebook access token goes to the backend, which validates it in
                            // socialValidateToken. The Graph id is kept as the generated device id
                            // if registration is needed.
                            String fbToken = loginResult.getAccessToken().getToken();
                            socialCheckRegisterAndLogin(fbToken,id, email,name,SocialLoginType.FACEBOOK);

                        }

                    }
                });
                Bundle parameters = new Bundle();
                // Only the fields read in the callback are requested. Without this parameter the
                // email field would be absent and every login would fail the empty check.
                parameters.putString("fields", "id,name,email");
                _request.setParameters(parameters);
                _request.executeAsync();

            }

            @Override
            public void onCancel() {
                // A null check is needed because onCancel may run without the click listener
                // having created a dialog.
                if(hud!=null) {
                    hud.dismiss();
                }
            }

            @Override
            public void onError(FacebookException exception) {
                System.out.println(exception);
                // problemInLoginSocialAlert also dismisses the dialog and logs out, so the next
                // Facebook attempt starts fresh.
                problemInLoginSocialAlert(exception.toString());
            }
        });
        global = new Global(context.getApplicationContext());
        skipLabel = findViewById(R.id.skipLabel);
        loginButton = findViewById(R.id.login_btn);
        loginRegister = findViewById(R.id.login_register);
        textForgottPassword = findViewById(R.id.text_forgott_password);
        emailLogin = findViewById(R.id.editTextEmailLogin);
        passwordLogin = findViewById(R.id.editTextPasswordLogin);
        addDeviceLabel = findViewById(R.id.add_device_label);
        Prefs = getApplicationContext().getSharedPreferences("BLEPreferences", MODE_PRIVATE);
        // An empty device entry shows the add-device button and hides skip. With a device saved,
        // the user may skip login and go straight to MainActivity.
        String selDevice = Prefs.getString("device", "");
        if(selDevice.equals("")){
            skipLabel.setVisibility(View.GONE);
            addDeviceLabel.setVisibility(View.VISIBLE);
        }else{
            skipLabel.setVisibility(View.VISIBLE);
            addDeviceLabel.setVisibility(View.GONE);
        }
        addDeviceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent bleActivity = new Intent(getApplicationContext(), BluetoothActivity.class);
                // The clear-top and single-top flags reuse an existing BluetoothActivity from the
                // back stack instead of stacking a second copy.
                bleActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(bleActivity);
            }
        });
        skipLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // send back
                Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainActivity);
                // Finishing here removes the login screen, so Back from MainActivity does not
                // return to it.
                finish();
            }
        });

        loginButton.setOnClickListener(view -> {
            // The raw field texts go to login, which rejects empty strings before any network
            // call.
            login(emailLogin.getText().toString(),passwordLogin.getText().toString());
        });

        textForgottPassword.setOnClickListener(view -> {
            new IonAlert(context, IonAlert.WARNING_TYPE)
                    .setTitleText("Logowanie.")
                    .setContentText("Jeżeli zapomniałeś hasła, możesz je każdej chwili zresetować.")
                    .setConfirmText("Resetuj teraz")
                    .setCancelText("Zamknij")
                    .setConfirmClickListener(new IonAlert.ClickListener() {
                        @Override
                        public void onClick(IonAlert sDialog) {
                            // The confirm button opens the password reset page in a browser. The
                            // dialog stays open underneath.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/password-reset/"));
                            startActivity(browserIntent);
                        }
                    })
                    .setCancelClickListener(new IonAlert.ClickListener() {
                        @Override
                        public void onClick(IonAlert ionAlert) {
                            ionAlert.dismiss();
                        }
                    })
                    .show();
        });

        loginRegister.setOnClickListener(view -> {
            Intent registerActivity = new Intent(getApplicationContext(), RegisterActivity.class);
            registerActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(registerActivity);
        });

        // Built only when the field is still empty. The arena branch of login later rebuilds it
        // the same way after swapping it out.
        if(apiService==null){
            apiService = new RetrofitClient(Global.apiUrl).getService();
        }

        tokenLogin =pref.getString("token_login","");
        // A stored token means a previous login succeeded. The user is sent on with DEVICE_EXIST
        // reflecting the saved device and TOKEN_LOGIN carrying the token, and this screen finishes
        // before showing anything.
        if(!tokenLogin.equals("")){
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Pass deviceExistStatus to MainActiviy
            String selDevice1 = Prefs.getString("device", "");
            if(selDevice1.equals("")){
                intent.putExtra("DEVICE_EXIST", false);
            }else{
                intent.putExtra("DEVICE_EXIST", true);
            }
            // End pass deviceExistStatus to MainActiviy
            intent.putExtra("TOKEN_LOGIN",tokenLogin);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }


        // An intent carrying EXIT set to true closes this screen right after creation. Other
        // screens can use this to unwind the stack through it.
        boolean isExit = getIntent().getBooleanExtra("EXIT", false);
        if(isExit) finish();

        // Requests both location permissions together when either one is missing, using request
        // code 0.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    /**
     * Selects the token-validation endpoint in socialValidateToken and the device-id scheme in
     * registerUserFromSocial.
     */
    private enum SocialLoginType {
        FACEBOOK,
        GOOGLE
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. Registering later, for example in a click handler, would throw.
     */
    ActivityResultLauncher<Intent> getResultLaunchGoogleSign = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // There are no request codes
                    Intent data =result.getData();
                    // When the user cancels or sign-in fails, the task holds an ApiException,
                    // which handleGoogleSignInResult catches when it reads the result.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleGoogleSignInResult(task);
                }
            });

    private void signInGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        getResultLaunchGoogleSign.launch(signInIntent);
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // The dialog is shown before the result is read so it also covers the userExists and
            // validation calls. The catch below dismisses it through problemInLoginSocialAlert.
            hud = KProgressHUD.create(LoginActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.login_in_progress))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            // Throws ApiException for a failed or cancelled sign-in. That skips the backend
            // entirely.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // The ID token is available because the options in onCreate requested it for the
            // server client id. It is what the backend's Google endpoint validates.
            String googleToken = account.getIdToken();
            String googleId = account.getId();
            String googleEmail = account.getEmail();
            String googleGivenName = account.getGivenName();
            String googleFamilyName = account.getFamilyName();
            System.out.println("GOOGLE_SIGN_IN ID: " + googleId);
            System.out.println("GOOGLE_SIGN_IN Email: " + googleEmail);
            System.out.println("GOOGLE_SIGN_IN GivenName: " + googleGivenName);
            System.out.println("GOOGLE_SIGN_IN GivenName: " + googleFamilyName);
            // The display name is built as given name, a space, then family name. getFirstName and
            // getLastName later split it at the last space, so given name "A B" and family name
            // "C" become first name "A B" and last name "C".
            if(account.getEmail().equals("")){
                problemInLoginSocialAlert("Dostęp do email jest wymagany!");
            }else{
                socialCheckRegisterAndLogin(googleToken,googleId,googleEmail,googleGivenName + " " + googleFamilyName,SocialLoginType.GOOGLE);
            }

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("ContentValues", "googleSignInResult:failed code=" + e.getStatusCode());
            problemInLoginSocialAlert(e.toString());
        }
    }

    /**
     * Asks the backend whether the email already has an account. The body must parse as an
     * integer: 1 means it exists and the token is validated directly, any other integer registers
     * the user first, and a non-numeric body ends in an alert.
     */
    private void socialCheckRegisterAndLogin(String token,String id, String email, String name, SocialLoginType socialType){

            apiService.userExists(email).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (!response.isSuccessful()) {
                        problemInLoginSocialAlert(response.code() + " " + response.message());
                        return;
                    }
                    // The body is read through toString, so the parse below depends on the
                    // converter handing back the plain number text.
                    System.out.println("User exists: " + response.body().toString());
                    try {
                        Integer intResponse = Integer.parseInt(response.body().toString());
                        if(intResponse==1){
                            socialValidateToken(token,email,socialType);
                        }else{
                            registerUserFromSocial(token,id, email,name,socialType);
                        }
                    } catch (NumberFormatException e) {
                        problemInLoginSocialAlert(e.toString());
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    problemInLoginSocialAlert(t.toString());
                }
            });

    }

    /**
     * Scales Math.random, which lies in [0,1), over max minus min and adds min, and the cast
     * truncates. For (10000000, 99999999) the result lies between 10000000 and 99999998, so it is
     * always eight digits.
     */
    private int getRandomNumber(int min,int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    /**
     * Appends radix independent decimal digits, so radix is the length of the result. For 16 it
     * gives a 16-character numeric string that may start with zero.
     */
    private String generateIntStr(int radix){
        StringBuilder result = new StringBuilder();
        Random rand = new Random();
        for(int i=0; i<radix; i++){
            result.append(rand.nextInt(10));
        }
        return result.toString();

    }

    /**
     * Creates a backend account for a social user who does not exist yet. On success it continues
     * to socialValidateToken with the same token, so one button press ends in a full login.
     */
    private void registerUserFromSocial(String token, String id, String email,String name, SocialLoginType socialType){
        if(hud!=null) hud.setLabel(getString(R.string.register_new_user));
        System.out.println("Registering user from facebook....");
        String firstName = getFirstName(name);
        String lastName = getLastName(name);
        // Here min is larger than max, so the span is negative. The value is 1000000000 minus up
        // to 100000000, which lands between 900000001 and 1000000000 and still fits in an int.
        Integer deviceId = getRandomNumber(1000000000,900000000);
        String generatedDeviceId = "";
        // Facebook reuses the Graph user id as the generated device id. Google gets 16 random
        // digits from generateIntStr.
        if(socialType==SocialLoginType.FACEBOOK){
            generatedDeviceId = id;
        }else if(socialType==SocialLoginType.GOOGLE){
            generatedDeviceId = generateIntStr(16);
        }

        apiService.registerUser(email,deviceId.toString(),generatedDeviceId,firstName,lastName,name).enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                if(response.isSuccessful()) {
                    RegisterResponse resp = response.body();
                    // A 2xx response can still report failure in its body. That message is shown
                    // instead of continuing.
                    if (resp.isSuccess()){
                        socialValidateToken(token,email,socialType);
                    }else{
                        problemInLoginSocialAlert(resp.getMessage().toString());
                    }
                }else{
                    problemInLoginSocialAlert(response.code() + " " + response.message());
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                problemInLoginSocialAlert(t.toString());
            }
        });
    }

    /**
     * Common failure exit for every social step. It dismisses the dialog, shows the message in red
     * bold at the top of the screen, and logs out of Facebook so a retry starts a new SDK login.
     */
    private void problemInLoginSocialAlert(String message){
        if(hud!=null) hud.dismiss();
        System.out.println("Problem in social sign: " + message);
        // Html.fromHtml turns the font tag into styled text. The message is placed inside the
        // markup as it is.
        Toast toast = Toast.makeText(context, Html.fromHtml("<font color='#ff6b68' ><b>Problem: " + message + "</b></font>"), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP,0,0);
        toast.show();
        LoginManager.getInstance().logOut();
    }

    /**
     * Sends the social token and email to the provider-specific backend endpoint. The backend
     * returns JSON carrying the account email and the backend's own login token.
     */
    private void socialValidateToken(String token, String email, SocialLoginType socialType){

        Call call = null;
        if(socialType==SocialLoginType.FACEBOOK){
            call = apiService.checkValidateTokenFB(token,email);
        }else if(socialType==SocialLoginType.GOOGLE){
            call = apiService.checkValidateTokenGoogle(token,email);
        }
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    problemInLoginSocialAlert(response.code() + " " + response.message());
                    return;
                }
                JSONObject respObject = null;
                try {
                    // JSONObject.get throws JSONException when "email" or "token" is missing, and
                    // that case reaches the alert in the catch.
                    respObject = new JSONObject(response.body().toString());
                    String email = respObject.get("email").toString();
                    String token = respObject.get("token").toString();
                    // Receives the backend token, not the social provider's token. Only the
                    // backend token is saved as token_login.
                    loginWithSocial(email,token);
                    System.out.println("Login with social email: " + email);
                } catch (JSONException e) {
                    e.printStackTrace();
                    problemInLoginSocialAlert(e.toString());
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                problemInLoginSocialAlert(t.toString());
            }
        });
    }


    /**
     * Saves the backend token and email so the next start of this activity skips login. It then
     * opens MainActivity with login_success set and finishes.
     */
    private void loginWithSocial(String email, String token){
        // Update Shared Preferences
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token_login", token);
        editor.putString("email_login", email);
        // apply writes to disk in the background. The in-memory preferences already hold the
        // values when MainActivity starts.
        editor.apply();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("login_success", true);
        intent.putExtra("token_login",token);
        if(hud!=null) hud.dismiss();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        if(hud!=null) hud.dismiss();

    }

    private void showAlert(String message){
        new IonAlert(context, IonAlert.WARNING_TYPE)
                .setTitleText("Logowanie.")
                .setContentText(message)
                .setConfirmText("Zamknij")
                .setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        sDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Email and password login, also reached from the QR result. Empty fields only show a toast.
     * Otherwise the login text chooses between the arena API and the main API's getToken call.
     */
    private void login(String login, String password){
        if (login.equals("") || password.equals("")) {
            Toast toast = Toast.makeText(context, Html.fromHtml("<font color='#ff6b68' ><b>Wypełnij poprawnie pola !</b></font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP,0,0);
            toast.show();
        }else {
            hud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Trwa logowanie...")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
            String typeDevice = "android_phone";
            // The device type sent to getToken depends on whether Global reports a tablet.
            if(global.isTablet()) typeDevice = "android_tablet";
            // Matching is case-insensitive and anywhere in the string, so "Team-ARENA-7" takes the
            // arena branch just like "arena-7".
            if(login.toLowerCase().contains("arena-") || login.toLowerCase().contains("pfwk-")){
                System.out.println("=== ARENA LOGIN ===");
                String selectedApiUrl = Global.apiArenaUrl;
                apiService = new RetrofitClient(selectedApiUrl).getService();
                // The Call stays bound to the arena service it was created from. Restoring
                // apiService after enqueue therefore does not redirect this request.
                Call<PegsVal> callArena = apiService.getPegsData(login,login,password,"user");
                callArena.enqueue(new Callback<PegsVal>() {
                    @Override
                    public void onResponse(Call<PegsVal> call, Response<PegsVal> response) {
                        if(response.isSuccessful()) {
                            try {
                                PegsVal arenaUserVal = response.body();
                                // A successful HTTP response can still carry a false status, which
                                // is treated as bad credentials. The try also turns any missing
                                // nested object in the body into the "login unavailable" dialog.
                                if(arenaUserVal.getStatus()){
                                    System.out.println("ARENA AUTH OK!");
                                    String id_event = arenaUserVal.getMessage().getPegOwnerInfo().id_event;
                                    String name = arenaUserVal.getMessage().getPegOwnerInfo().name;
                                    String general_coordinates = arenaUserVal.getMessage().getPegOwnerInfo().general_coordinates;

                                    String polylines_geojson = arenaUserVal.getMessage().polylines_geojson;
                                    String pegs_geojson = arenaUserVal.getMessage().pegs_geojson;
                                    // Update Shared Preferences
                                    SharedPreferences.Editor editor = pref.edit();
                                    // arena_mode together with the event, peg and geojson entries
                                    // gives later screens the arena data without another request.
                                    editor.putBoolean("arena_mode", true);
                                    editor.putString("arena_login", login);
                                    editor.putString("arena_password", password);
                                    editor.putString("arena_id_event", id_event);
                                    editor.putString("arena_peg_name", name);
                                    editor.putString("arena_general_coordinates", general_coordinates);
                                    editor.putString("arena_polylines", polylines_geojson);
                                    editor.putString("arena_pegs",pegs_geojson);

                                    // Generate Random id for Mobile device and Navi device
                                    Integer mobileDeviceId = getRandomNumber(10000000,99999999);
                                    Integer naviDeviceId = getRandomNumber(10000000,99999999);
                                    // End Generate Random id for Mobile device and Navi device
                                    editor.putInt("arena_pegs_mobile_device_id",mobileDeviceId);
                                    editor.putInt("arena_pegs_navi_device_id",naviDeviceId);

                                    editor.apply();
                                    // The arena login text itself is saved as token_login. That
                                    // makes the stored-token check in onCreate skip this screen on
                                    // the next start, just as a normal login does.
                                    SharedPreferences.Editor editorToken = pref.edit();
                                    editorToken.putString("token_login", login);
                                    editorToken.putString("email_login", login);
                                    editorToken.apply();
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.putExtra("login_success", true);
                                    intent.putExtra("token_login",login);
                                    hud.dismiss();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                    finish();
                                }else{
                                    hud.dismiss();
                                    new IonAlert(context, IonAlert.WARNING_TYPE)
                                            .setTitleText("Logowanie.")
                                            .setContentText("Sprawdź poporawność danych logowania !")
                                            .setConfirmText("Zamknij")
                                            .setConfirmClickListener(new IonAlert.ClickListener() {
                                                @Override
                                                public void onClick(IonAlert sDialog) {
                                                    sDialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            }catch (Exception e){
                                System.out.println("Problem: " + e);
                                new IonAlert(context, IonAlert.WARNING_TYPE)
                                        .setTitleText("Logowanie.")
                                        .setContentText("Logowanie chwilowo nie jest możliwe.")
                                        .setConfirmText("Zamknij")
                                        .setConfirmClickListener(new IonAlert.ClickListener() {
                                            @Override
                                            public void onClick(IonAlert sDialog) {
                                                // Confirming this dialog runs onBackPressed, which
                                                // leaves the login screen rather than just closing
                                                // the dialog.
                                                onBackPressed();
                                            }
                                        })
                                        .show();
                                hud.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        System.out.println("Problem: " + t);
                        hud.dismiss();
                        new IonAlert(context, IonAlert.WARNING_TYPE)
                                .setTitleText("Logowanie.")
                                .setContentText("Sprwadz poporawność danych logowania !")
                                .setConfirmText("Zamknij")
                                .setConfirmClickListener(new IonAlert.ClickListener() {
                                    @Override
                                    public void onClick(IonAlert sDialog) {
                                        sDialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });
                // Restore the default API service for later logins
                apiService = new RetrofitClient(Global.apiUrl).getService();
            }else{
                // The login text is sent in two parameter positions along with the device type and
                // password. A 2xx response gives a UserLogin holding the token and email.
                apiService.getToken(login, typeDevice, login, password).enqueue(new Callback<UserLogin>() {
                    @Override
                    public void onResponse(Call<UserLogin> call, Response<UserLogin> response) {
                        if (response.isSuccessful()) {
                            UserLogin responseLogin = response.body();
                            // Update Shared Preferences
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("token_login", responseLogin.getToken());
                            editor.putString("email_login", responseLogin.getEmail());
                            // commit writes synchronously, so the token is on disk before
                            // MainActivity starts and before this activity finishes.
                            editor.commit();
                            // Pass deviceExistStatus to MainActiviy
                            String selDevice = Prefs.getString("device", "");
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // DEVICE_EXIST tells MainActivity whether a device was saved, in the
                            // same way as the stored-token path in onCreate.
                            if (selDevice.equals("")) {
                                intent.putExtra("DEVICE_EXIST", false);
                            } else {
                                intent.putExtra("DEVICE_EXIST", true);
                            }
                            intent.putExtra("login_success", true);
                            intent.putExtra("token_login", responseLogin.getToken());
                            hud.dismiss();
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            String message = "Wystąpił problem podczas próby zalogowania !";
                            // 403 is the only status treated as wrong credentials. Any other
                            // non-2xx code shows the generic failure text.
                            if (response.code() == 403) {
                                message = "Nieprawidłowy login lub hasło !";
                            }
                            hud.dismiss();
                            Toast toast = Toast.makeText(context, Html.fromHtml("<font color='#ff6b68' ><b>" + message + "</b></font>"), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 0);
                            toast.show();
                        }
                        hud.dismiss();
                    }

                    @Override
                    public void onFailure(Call<UserLogin> call, Throwable t) {
                        // onFailure covers network and conversion errors, not HTTP error codes. As
                        // in the arena branch, confirming the dialog calls onBackPressed.
                        System.out.println("Error: " + t);
                        new IonAlert(context, IonAlert.WARNING_TYPE)
                                .setTitleText("Logowanie.")
                                .setContentText("Logowanie chwilowo nie jest możliwe.")
                                .setConfirmText("Zamknij")
                                .setConfirmClickListener(new IonAlert.ClickListener() {
                                    @Override
                                    public void onClick(IonAlert sDialog) {
                                        onBackPressed();
                                    }
                                })
                                .show();
                        hud.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Returns everything before the last space, so "A B C" gives "A B". A name with no space is
     * returned whole, and its last name becomes empty.
     */
    private static String getFirstName(String fullName) {
        int lastIndex = fullName.lastIndexOf(" ");
        if (lastIndex > -1) {
            return fullName.substring( 0, lastIndex );
        }
        return fullName;
    }

    /**
     * Returns the text after the last space, so "A B C" gives "C". It is empty when there is no
     * space or when the name ends with a space.
     */
    private static String getLastName(String fullName) {
        int lastIndex = fullName.lastIndexOf(" ");
        if (lastIndex > -1) {
            return fullName.substring( lastIndex + 1, fullName.length() );
        }
        return "";
    }


    /**
     * The QR scanner reports a login scan through the result code, not the request code. Its extra
     * must be an array of exactly two strings, login then password. Any other length is ignored
     * without a message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code set by the QR scanner for a login scan
        if (resultCode == Constants.QR_LOGIN_REQUEST_CODE) {
            String[] qrLoginSplited = data.getStringArrayExtra("QR_LOGIN_PARAMS");
            if(qrLoginSplited.length==2){
                // Reuses the manual login route, so a QR scan gets the same empty-field check,
                // arena detection and token storage as typed input.
                login(qrLoginSplited[0],qrLoginSplited[1]);
            }
        }
    }

}
