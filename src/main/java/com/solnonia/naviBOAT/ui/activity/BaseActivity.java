/*
 * Replaces the base context with one carrying the saved locale before the activity uses it, and
 * keeps the activity itself in context from onCreate on.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the app's screens: gives them their context and applies the interface language chosen in Settings
 * (BaseSettings "user_locale").
 */
public class BaseActivity extends AppCompatActivity {

    protected Context context;

    @Override
    protected void attachBaseContext(Context base) {
        // Read straight from SharedPreferences, because attachBaseContext runs before onCreate.
        String userLocale = base.getSharedPreferences("BaseSettings", MODE_PRIVATE).getString("user_locale", "");
        // An empty value, which is also the default, keeps the system language.
        if (!userLocale.equals("")) {
            // Copying the configuration leaves the original resources' configuration unchanged.
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.setLocale(new Locale(userLocale));
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }
}
