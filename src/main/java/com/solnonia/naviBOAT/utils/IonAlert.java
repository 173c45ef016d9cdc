/*
 * A custom Dialog whose look depends on the alert type given at construction. Text and button
 * settings are kept in fields. Views exist only after onCreate, and updateViews copies the fields
 * into them whenever both are present. Click handlers read the listener fields at click time, so
 * listeners set after show() still take effect.
 */
package com.solnonia.naviBOAT.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solnonia.naviBOAT.R;

/**
 * The app's alert dialog: a type icon (1 error, 2 success, 3 warning), a title, HTML content and
 * a confirm button, plus a cancel button once a cancel text is set. The setters chain and may be
 * called before or after show(). A button without a listener just dismisses the dialog; a
 * listener must dismiss it itself.
 */
public class IonAlert extends Dialog {

    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;

    public interface ClickListener {
        void onClick(IonAlert ionAlert);
    }

    /**
     * Any value other than 1 or SUCCESS_TYPE gets the warning colour and symbol.
     */
    private final int alertType;
    private String titleText;
    private String contentText;
    private String confirmText = "OK";
    private String cancelText;
    private ClickListener confirmClickListener;
    private ClickListener cancelClickListener;

    /**
     * Null until onCreate runs, which happens on the first show().
     */
    private TextView titleView;
    private TextView contentView;
    private Button confirmButton;
    private Button cancelButton;

    public IonAlert(Context context, int alertType) {
        super(context);
        this.alertType = alertType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ion_alert);

        int color;
        String symbol;
        if (alertType == 1) {
            color = Color.rgb(0xF2, 0x74, 0x74);
            symbol = "\u2715";
        } else if (alertType == SUCCESS_TYPE) {
            color = Color.rgb(0xA5, 0xDC, 0x86);
            symbol = "\u2713";
        } else {
            color = Color.rgb(0xF8, 0xBB, 0x86);
            symbol = "!";
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        TextView iconView = findViewById(R.id.ion_alert_icon);
        iconView.setBackground(circle);
        iconView.setText(symbol);

        titleView = findViewById(R.id.ion_alert_title);
        contentView = findViewById(R.id.ion_alert_content);
        confirmButton = findViewById(R.id.ion_alert_confirm);
        cancelButton = findViewById(R.id.ion_alert_cancel);
        // The confirm button takes the same colour as the icon circle.
        confirmButton.setBackgroundTintList(ColorStateList.valueOf(color));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmClickListener != null) {
                    confirmClickListener.onClick(IonAlert.this);
                } else {
                    dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(IonAlert.this);
                } else {
                    dismiss();
                }
            }
        });
        // Applies any text set before show().
        updateViews();
    }

    /**
     * Before onCreate this does nothing, and the setters only store their values. A null title,
     * content or cancel text hides that view. A null confirm text leaves the button visible with
     * empty text.
     */
    private void updateViews() {
        if (titleView == null) {
            return;
        }
        titleView.setText(titleText);
        titleView.setVisibility(titleText == null ? View.GONE : View.VISIBLE);
        // The content is parsed as HTML, so plain text containing markup characters is interpreted
        // too.
        contentView.setText(contentText == null ? null : Html.fromHtml(contentText));
        contentView.setVisibility(contentText == null ? View.GONE : View.VISIBLE);
        confirmButton.setText(confirmText);
        cancelButton.setText(cancelText);
        // Setting the cancel text back to null hides the button again.
        cancelButton.setVisibility(cancelText == null ? View.GONE : View.VISIBLE);
    }

    public IonAlert setTitleText(String text) {
        titleText = text;
        updateViews();
        return this;
    }

    /**
     * The text is HTML, e.g. "<b>Uwaga</b><br />...".
     */
    public IonAlert setContentText(String text) {
        contentText = text;
        updateViews();
        return this;
    }

    /**
     * Returns the HTML as it was set, so callers can append to it.
     */
    public String getContentText() {
        return contentText;
    }

    public IonAlert setConfirmText(String text) {
        confirmText = text;
        updateViews();
        return this;
    }

    public IonAlert setCancelText(String text) {
        cancelText = text;
        updateViews();
        return this;
    }

    /**
     * No updateViews call is needed, because the click handler reads this field when pressed.
     */
    public IonAlert setConfirmClickListener(ClickListener listener) {
        confirmClickListener = listener;
        return this;
    }

    public IonAlert setCancelClickListener(ClickListener listener) {
        cancelClickListener = listener;
        return this;
    }
}
