/*
 * Opens a demo video suited to the device in an external viewer through an ACTION_VIEW intent,
 * then closes itself. initView picks the tablet or phone video from Global.isTablet, starts the
 * viewer and calls finish in the same pass.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.utils.Global;

public class TutorialActivity extends BaseActivity {
    private ImageView backBtn;
    private Global global;

    private VideoView tutorialVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        initView();
    }

    private void initView() {
        global = new Global(context.getApplicationContext());
        backBtn = findViewById(R.id.backBtn);
        tutorialVideo = findViewById(R.id.tutorial_video_view);

        // The media controller is attached to the layout's video view.
        MediaController mediaController=new MediaController(context);
        mediaController.setVisibility(View.VISIBLE);
        tutorialVideo.setMediaController(mediaController);

        // Global.isTablet decides whether the tablet or the phone video is requested.
        if (global.isTablet()) {
            Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://marine-app.example/download/movies/demo_tablet.mp4"));
            startActivity(intent);
        }
        else {
            Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("https://marine-app.example/download/movies/demo_phone.mp4"));
            startActivity(intent);
        }

        // Finishes right after handing the video to the viewer.
        finish();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
