package com.solnonia.naviBOAT.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.TestBoat;
import com.solnonia.naviBOAT.TestServer;
import com.solnonia.naviBOAT.bluetooth.SerialService;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.interfaces.Api;
import com.solnonia.naviBOAT.ui.activity.BluetoothActivity;
import com.solnonia.naviBOAT.ui.activity.LoginActivity;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.activity.QrScannerActivity;
import com.solnonia.naviBOAT.ui.activity.RegisterActivity;
import com.solnonia.naviBOAT.ui.activity.SplashActivity;
import com.solnonia.naviBOAT.ui.activity.TutorialActivity;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.RetrofitClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Jobs 1–11 (start and account), run as a user runs them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The LOGIN preferences are where the app keeps the session; tests seed them and assert on
     * them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences login = app.getSharedPreferences("LOGIN", 0);

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Gives every media source a 300 ms duration and no preparation delay, so the app's media
        // players can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    // ---- 1. start ----

    @Test
    public void splashShowsDemoLogoOpensPrivacyAndLoginAfterTwoSecondsUnlessBack() throws Exception {
        // demo_mode makes the splash show the demo logo, which is checked below.
        app.getSharedPreferences("BaseSettings", 0).edit().putBoolean("demo_mode", true).commit();
        SplashActivity left = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This splash is backed out of before its delayed launch of login can fire.
        left.onBackPressed();
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(R.drawable.ic_logo_demo, shadowOf(((android.widget.ImageView) splash.findViewById(R.id.image_logo)).getDrawable()).getCreatedFromResId());

        // The privacy link starts an implicit ACTION_VIEW intent; it is read here before started,
        // which skips intents without a component.
        splash.findViewById(R.id.txt_privacy_policy).performClick();
        Intent privacy = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().endsWith("privacy_policy.html"));

        // started pumps the looper in 20 ms steps, so the splash's delayed start fires in real
        // time.
        Intent next = started(splash);
        // Roughly two seconds must have passed since the second splash was built; the 1990 ms
        // bound leaves room for timer slack.
        assertTrue(System.currentTimeMillis() - start >= 1990);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // An extra half second with the looper idled; the null that follows is what shows that
        // back cancelled the first splash's pending launch.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("back cancelled the first splash", shadowOf(splash).getNextStartedActivity());
        assertTrue(left.isFinishing() && splash.isFinishing());
    }

    // ---- 2. auto-login, token validation, expired session ----

    @Test
    public void storedTokenOpensMainWhichValidatesItAndSyncs() throws Exception {
        Api api = new RetrofitClient(Global.apiUrl).getService();
        String token = api.getToken("demo@navi.local", "android_phone", "demo@navi.local", "demo1234").execute().body().getToken();
        api.createNavipoints("Bearer " + token, "Lake 61010", "{\"type\":\"FeatureCollection\",\"features\":[]}", "0", "61010", "publish").execute();
        login.edit().putString("token_login", token).putString("email_login", "demo@navi.local").commit();

        // With a stored token the login screen goes straight to MainActivity, passing the token
        // under TOKEN_LOGIN.
        Intent main = started(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(token, main.getStringExtra("TOKEN_LOGIN"));
        main(main);
        // Waits until MainActivity has validated the token and synced; the token in preferences
        // stays unchanged.
        idleUntil(() -> AppDatabase.getInstance(app).groupDao().isGroupExists(61010));
        assertTrue("validated (200) and synced", AppDatabase.getInstance(app).groupDao().isGroupExists(61010));
        assertEquals(token, login.getString("token_login", ""));
    }

    @Test
    public void rejectedTokenClearsSessionAndOffersRestart() throws Exception {
        login.edit().putString("token_login", "expired.token.x").putString("email_login", "gone@navi.local").commit();
        MainActivity activity = main(started(Robolectric.buildActivity(LoginActivity.class).setup().get()));
        idleUntil(() -> !login.contains("token_login"));
        assertFalse(login.contains("token_login"));
        assertFalse(login.contains("email_login"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.general_login_session_expired), text(alert, R.id.ion_alert_content));
        // Confirming the alert starts ProcessPhoenix, which reborn runs with the exit blocked,
        // returning the new process's first screen.
        alert.findViewById(R.id.ion_alert_confirm).performClick();
        Intent restart = started(activity);
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", restart.getComponent().getClassName());
        Activity fresh = TestBoat.reborn(app, restart); // the new start: splash, then login with no session
        assertTrue(fresh instanceof SplashActivity);
        // The new start has no session, so the splash leads to the login screen.
        assertEquals(LoginActivity.class.getName(), started(fresh).getComponent().getClassName());
    }

    // ---- 3. e-mail login ----

    @Test
    public void emailLoginChecksFieldsAndPasswordThenStoresSession() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty password fails local validation and shows a toast at once, without a server
        // call.
        enter(activity, "demo@navi.local", "");
        assertEquals("Wypełnij poprawnie pola !", ShadowToast.getTextOfLatestToast().toString());
        enter(activity, "demo@navi.local", "wrong");
        // A wrong password is refused by the server; the toast comes later, so the wait keys on
        // its prefix.
        idleUntil(() -> ShadowToast.getTextOfLatestToast().toString().startsWith("Nieprawid"));
        assertEquals("Nieprawidłowy login lub hasło !", ShadowToast.getTextOfLatestToast().toString());
        assertFalse(login.contains("token_login"));

        enter(activity, "demo@navi.local", "demo1234");
        Intent main = started(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A successful e-mail login passes login_success and the token under the lower-case key
        // token_login.
        assertTrue(main.getBooleanExtra("login_success", false));
        assertEquals(login.getString("token_login", "-"), main.getStringExtra("token_login"));
        // Only checks that a token of some length was stored.
        assertTrue(login.getString("token_login", "").length() > 20);
        assertEquals("demo@navi.local", login.getString("email_login", ""));
    }

    // ---- 4. arena login ----

    @Test
    public void arenaLoginStoresPegsAndLinesBeforeMain() throws Exception {
        LoginActivity wrong = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Refused arena credentials are reported in an alert dialog rather than a toast; text
        // returns null until a dialog with that view exists.
        enter(wrong, "pfwk-peg8", "peg7pass");
        idleUntil(() -> text(ShadowDialog.getLatestDialog(), R.id.ion_alert_content) != null);
        assertEquals("Sprawdź poporawność danych logowania !", text(ShadowDialog.getLatestDialog(), R.id.ion_alert_content));
        assertFalse(login.getBoolean("arena_mode", false));

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Accepted arena credentials store peg name, event id, general coordinates, the pegs and
        // polylines JSON, and the login itself as token_login, and then open MainActivity.
        enter(activity, "arena-peg7", "peg7pass");
        Intent main = started(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.getBoolean("arena_mode", false));
        assertEquals("7", login.getString("arena_peg_name", ""));
        assertEquals("17", login.getString("arena_id_event", ""));
        assertEquals("52.40215,16.95112", login.getString("arena_general_coordinates", ""));
        assertTrue(login.getString("arena_pegs", "").contains("\"name\":\"8\""));
        assertTrue(login.getString("arena_polylines", "").contains("LineString"));
        assertEquals("arena-peg7", login.getString("token_login", ""));
    }

    // ---- 5. Facebook, 6. Google ----

    @Test
    public void facebookRegistersNewUserThenLogsInKnownOne() throws Exception {
        // The shadow AccountManager holds one account of this type, and its address is what the
        // flow ends up storing.
        shadowOf(AccountManager.get(app)).addAccount(new Account("fb.new@navi.local", "com.facebook.auth.login"));
        // Round 0 registers the new user and round 1 logs the now known one in; clearing LOGIN
        // each round keeps the second round from becoming an auto-login.
        for (int round = 0; round < 2; round++) {
            login.edit().clear().commit();
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            activity.findViewById(R.id.login_button_fb_image_btn).performClick();
            Intent main = started(activity);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals("fb.new@navi.local", login.getString("email_login", ""));
            assertEquals(login.getString("token_login", "-"), main.getStringExtra("token_login"));
        }
    }

    @Test
    public void googleRegistersNewUserLogsInKnownOneAndReportsCancel() throws Exception {
        LoginActivity cancelled = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With no account of the expected type present, the sign-in screen reports a cancel, which
        // shows a toast starting with "Problem:" and stores no session.
        googleSignIn(cancelled);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Problem:"));
        assertFalse(login.contains("token_login"));

        shadowOf(AccountManager.get(app)).addAccount(new Account("g.new@navi.local", "com.google"));
        for (int round = 0; round < 2; round++) {
            login.edit().clear().commit();
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            googleSignIn(activity);
            Intent main = started(activity);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals("g.new@navi.local", login.getString("email_login", ""));
        }
    }

    @Test
    public void socialLoginReportsAnErrorStatusOfTheUserCheckAndOfTheTokenCheck() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("demo@navi.local", "com.google"));
        Api noRoutes = new RetrofitClient(Global.serverBase + "/none/").getService(); // the stand-in answers 404 there
        LoginActivity userCheck = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Swapped in before sign-in, so the first request, the user check, fails.
        ReflectionHelpers.setField(userCheck, "apiService", noRoutes);
        googleSignIn(userCheck);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Problem: 404 Not Found", ShadowToast.getTextOfLatestToast().toString());

        ShadowToast.reset();
        LoginActivity tokenCheck = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The swap comes after sign-in has started: the user check already went out on the working
        // client, and the token check meets the 404 client; swapping earlier would only test the
        // user check again.
        googleSignIn(tokenCheck); // the user check is under way; the token check meets the error
        ReflectionHelpers.setField(tokenCheck, "apiService", noRoutes);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Problem: 404 Not Found", ShadowToast.getTextOfLatestToast().toString());
        assertFalse(login.contains("token_login"));
    }

    // ---- 7. QR login ----

    @Test
    public void qrCodeLogsIn() throws Exception {
        // The scanner opens the camera only with CAMERA granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.login_qr_btn).performClick();
        Intent scan = started(activity);
        assertEquals("login", scan.getStringExtra("typeScan"));
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan).setup().get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A blank NV21 frame (width × height × 3/2 bytes) has no code in it, so the scanner keeps
        // running.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // no code in view
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(qrFrame("demo@navi.local;demo1234", size.width, size.height));
        assertTrue(scanner.isFinishing());
        // A decoded login code ends the scanner with result code 10010 and the two parts of the
        // scanned text.
        assertEquals(10010, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(2, result.getStringArrayExtra("QR_LOGIN_PARAMS").length);

        // Hands the scanner's result back to the login screen as if the scanner had returned it.
        shadowOf(activity).receiveResult(scan, 10010, result);
        Intent main = started(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("demo@navi.local", login.getString("email_login", ""));
    }

    // ---- 8. register ----

    @Test
    public void registerCreatesAccountThatLogsIn() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.login_register).performClick();
        Intent reg = started(activity);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, reg).setup().get();
        // An empty last name fails the local check with a toast and no request.
        fill(register, "new.sailor@navi.local", "s3cret", "New", "");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(register.getString(R.string.act_fill_all_fields), ShadowToast.getTextOfLatestToast());
        // An address already on the server gets the server's refusal toast, and the register
        // screen stays open.
        fill(register, "demo@navi.local", "s3cret", "New", "Sailor");
        register.findViewById(R.id.btn_register).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast().contains("already"));
        assertEquals("Sorry, that email address is already used!", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());

        // New details are accepted: the screen finishes, and the same credentials then log in from
        // the login screen.
        fill(register, "new.sailor@navi.local", "s3cret", "New", "Sailor");
        register.findViewById(R.id.btn_register).performClick();
        idleUntil(register::isFinishing);
        assertTrue(register.isFinishing());
        assertEquals("the server's own message", "User created.", ShadowToast.getTextOfLatestToast());

        enter(activity, "new.sailor@navi.local", "s3cret");
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("new.sailor@navi.local", login.getString("email_login", ""));
    }

    // ---- 9. skip, add device, forgot password ----

    @Test
    public void skipWithStoredDeviceAddDeviceWithoutAndForgotPassword() throws Exception {
        // Without a stored device in BLEPreferences, skip is hidden and add device opens
        // BluetoothActivity.
        LoginActivity noDevice = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, noDevice.findViewById(R.id.skipLabel).getVisibility());
        noDevice.findViewById(R.id.add_device_label).performClick();
        assertEquals(BluetoothActivity.class.getName(), started(noDevice).getComponent().getClassName());
        // Forgot password asks first; confirming opens the password-reset page through an implicit
        // ACTION_VIEW.
        noDevice.findViewById(R.id.text_forgott_password).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ion_alert_confirm).performClick();
        Intent browser = shadowOf(noDevice).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("password-reset"));

        // A stored device address shows skip, hides add device, and skipping opens MainActivity
        // without any session.
        app.getSharedPreferences("BLEPreferences", 0).edit().putString("device", "AA:BB:CC:DD:EE:01").commit();
        LoginActivity withDevice = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, withDevice.findViewById(R.id.skipLabel).getVisibility());
        assertEquals(View.GONE, withDevice.findViewById(R.id.add_device_label).getVisibility());
        withDevice.findViewById(R.id.skipLabel).performClick();
        assertEquals(MainActivity.class.getName(), started(withDevice).getComponent().getClassName());
        assertTrue(withDevice.isFinishing());
        assertFalse(login.contains("token_login"));
    }

    // ---- 10. tutorial, 11. logout (Settings) ----

    @Test
    public void settingsTutorialOpensPhoneVideoAndLogoutReturnsToLogin() throws Exception {
        // A stored session, so the settings screen shows the e-mail, with arena mode off.
        login.edit().putString("token_login", "t").putString("email_login", "demo@navi.local").putBoolean("arena_mode", false).commit();
        // Index 4 is the settings tab's position under the default qualifiers; the tablet test
        // uses index 3.
        MainActivity main = settingsTab(4);
        main.findViewById(R.id.tutorial_start).performClick();
        Intent tutorial = started(main);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity video = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        // The tutorial screen immediately opens the phone video.
        assertTrue(shadowOf(video).getNextStartedActivity().getDataString().endsWith("demo_phone.mp4"));

        assertEquals("demo@navi.local", text(main, R.id.txt_email_login));
        // Logout ends the process; blockingExit turns the exit into a SecurityException and
        // reports it, and by then the session keys are cleared and the login screen is queued.
        assertTrue("the process ends", TestBoat.blockingExit(() -> main.findViewById(R.id.btn_login_logout).performClick()));
        assertFalse(login.contains("token_login"));
        assertFalse(login.contains("email_login"));
        Intent back = started(main);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // With no session left, the login screen does not forward and stays open.
        assertFalse("no session: the login screen stays", again.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw720dp-land")
    public void tutorialOnTabletOpensTabletVideo() throws Exception {
        MainActivity main = settingsTab(3);
        main.findViewById(R.id.tutorial_start).performClick();
        TutorialActivity video = Robolectric.buildActivity(TutorialActivity.class, started(main)).setup().get();
        assertTrue(shadowOf(video).getNextStartedActivity().getDataString().endsWith("demo_tablet.mp4"));
    }

    // ---- helpers ----

    private MainActivity settingsTab(int index) throws InterruptedException {
        // A plain intent without token extras, then the tab is clicked and the wait lasts until
        // the settings view with tutorial_start is inflated.
        MainActivity main = main(new Intent(app, MainActivity.class));
        ((ViewGroup) main.findViewById(R.id.tabbar)).getChildAt(index).performClick();
        idleUntil(() -> main.findViewById(R.id.tutorial_start) != null);
        return main;
    }

    private void googleSignIn(LoginActivity activity) throws Exception {
        activity.findViewById(R.id.login_button_google_image_btn).performClick();
        Intent signIn = started(activity);
        // The sign-in intent's target class is built by name, and whatever result it sets is
        // passed back to the login screen.
        Activity chooser = Robolectric.buildActivity(Class.forName(signIn.getComponent().getClassName()).asSubclass(Activity.class), signIn).setup().get();
        shadowOf(activity).receiveResult(signIn, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    private static void enter(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.editTextEmailLogin)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPasswordLogin)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
    }

    private static void fill(Activity activity, String email, String password, String first, String last) {
        ((EditText) activity.findViewById(R.id.edt_register_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edt_register_password)).setText(password);
        ((EditText) activity.findViewById(R.id.edt_register_first_name)).setText(first);
        ((EditText) activity.findViewById(R.id.edt_register_last_name)).setText(last);
    }

    private static String text(Object window, int id) {
        // Accepts a Dialog, an Activity or null; null comes from getLatestDialog before any dialog
        // is shown, and gives null.
        View view = window instanceof Dialog ? ((Dialog) window).findViewById(id) : window == null ? null : ((Activity) window).findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The next activity the app starts by class (the login screen's permission request is passed over). */
    private static Intent started(Activity activity) throws InterruptedException {
        // One-slot holder, because the lambda cannot assign a local variable.
        Intent[] next = {null};
        idleUntil(() -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, such as permission requests or ACTION_VIEW, are taken
            // off the queue and dropped, so implicit intents must be read before calling this.
            if (intent != null && intent.getComponent() != null) next[0] = intent;
            return next[0] != null;
        });
        // Null if no such intent appeared within the wait limit.
        return next[0];
    }

    /** Android binds the app's own SerialService for MainActivity; Robolectric needs to be told its binder. */
    private MainActivity main(Intent intent) {
        // The binder from a set-up SerialService is registered for that component, so
        // MainActivity's bindService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialService.class),
                Robolectric.setupService(SerialService.class).onBind(new Intent(app, SerialService.class)));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of idle and a 20 ms sleep, about 8 seconds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle, so that tasks posted by the last round still run, both after success and
        // after a timeout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An NV21 preview frame (luminance plane first) showing the QR code of text in its middle. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code takes three quarters of the shorter side and is centred; a 640×480 preview, for
        // example, gives side 360 with offsets 140 and 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // Only the luminance plane is written; the chroma half stays zero.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - (width - side) / 2, cy = y - (height - side) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
                // Dark modules are 0 and light ones 255, stored as byte −1.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
