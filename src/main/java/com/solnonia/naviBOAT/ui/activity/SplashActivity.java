/*
 * Splash screen that animates the logo and, after at least DELAY_TIME, opens LoginActivity unless
 * back was pressed first. onCreate may end the process or close a duplicate launcher instance. It
 * then sets up the layout, the privacy-policy link and the demo-mode logo, queues the logo
 * animation for after layout, and starts a timer thread. That thread returns to the UI thread to
 * call doFinish, which checks the isRunning flag that onBackPressed clears.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;

import com.solnonia.naviBOAT.R;

public class SplashActivity extends BaseActivity implements LifecycleObserver {
    private TextView privacyPolictTxt;
    private SharedPreferences baseSettings;
    private ImageView logoImageView;

    /**
     * Set true when the timer starts and false on back; doFinish navigates only while it is true.
     */
    private boolean isRunning;
    private long showStartTime;

    /**
     * Minimum time in milliseconds the splash stays visible, measured from showStartTime.
     */
    private static final long DELAY_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An EXIT extra ends the whole process instead of showing the splash.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            System.exit(0);
        }

        // A launcher start that is not the task root means the app's task already exists, so this
        // extra copy closes at once.
        if (!isTaskRoot()) {
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_splash);

        baseSettings = getApplicationContext().getSharedPreferences("BaseSettings", MODE_PRIVATE);

        logoImageView = findViewById(R.id.image_logo);

        privacyPolictTxt = findViewById(R.id.txt_privacy_policy);

        privacyPolictTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://marine-app.example/privacy_policy.html"));
                startActivity(intent);
            }
        });

        // The demo_mode flag in the BaseSettings preferences swaps in the demo logo.
        boolean isDemoMode = baseSettings.getBoolean("demo_mode", false);
        if (isDemoMode) {
            logoImageView.setImageResource(R.drawable.ic_logo_demo);
        }

        startAnimation();

        startSplash();

        // Tablets, as flagged by the isTablet resource, are locked to landscape.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void startSplash() {
        showStartTime = System.currentTimeMillis();
        isRunning = true;

        new Thread() {
            @Override
            public void run() {
                // The thread sleeps only for what remains of DELAY_TIME; a 30 ms start-up lag
                // leaves 1970 ms. The finally block schedules doFinish on the UI thread even if
                // the sleep fails.
                try {
                    long endTime = System.currentTimeMillis();

                    if ((endTime - showStartTime) < DELAY_TIME) {
                        try {
                            Thread.sleep((showStartTime + DELAY_TIME) - endTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    // Continue to the login screen
                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doFinish();
                        }
                    });
                }

            }
        }.start();

    }

    private void doFinish() {
        if (isRunning) {
            Intent newintent = new Intent(SplashActivity.this, LoginActivity.class);
            startActivity(newintent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (isRunning) {
            isRunning = false;
        }
        finish();
    }

    private void startAnimation(){
        logoImageView.getViewTreeObserver().addOnGlobalLayoutListener(new LogoLayoutListener());
    }

    private class LogoLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            // The listener removes itself first, so the animation starts once, on the first layout
            // pass when the logo is measured.
            logoImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The keyframes spread evenly over 2500 ms. Alpha fades in during the first third and
            // then holds. Scale grows from 0.3 past 1.05, dips to 0.9 and settles at 1.0, which
            // gives a small bounce.
            final ObjectAnimator alphaA = ObjectAnimator.ofFloat(logoImageView, "alpha",
                    0.0f, 1.0f, 1.0f, 1.0f);

            final ObjectAnimator scaleX = ObjectAnimator.ofFloat(logoImageView, "scaleX",
                    0.3f, 1.05f, 0.9f, 1.0f);

            final ObjectAnimator scaleY = ObjectAnimator.ofFloat(logoImageView, "scaleY",
                    0.3f, 1.05f, 0.9f, 1.0f);

            AnimatorSet set = new AnimatorSet();

            set.playTogether(alphaA, scaleX, scaleY);

            set.setDuration(2500);
            set.start();

        }
    }
}
