/*
 * Shows two spinners filled from the caller's width and type labels. The result goes back only
 * through the listener: create sends both selected positions, cancel calls cancelled, and both
 * buttons then dismiss the dialog.
 */
package com.solnonia.naviBOAT.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.solnonia.naviBOAT.R;

import java.util.List;

/**
 * Dialog that asks for a raster's line spacing and type from the two given label lists. ready
 * gets the chosen index in each list; cancelled is called on the cancel button.
 */
public class RasterDialog extends Dialog {

    public interface DialogListener {
        void ready(int widthIndex, int typeIndex);
        void cancelled();
    }

    /**
     * Read only in onCreate, so changes made to these lists after the first show() do not reach
     * the spinners.
     */
    private final List<String> widthLabels;
    private final List<String> typeLabels;
    /**
     * Must not be null, because both buttons call it without a check.
     */
    private final DialogListener listener;

    public RasterDialog(Context context, List<String> widthLabels, List<String> typeLabels, DialogListener listener) {
        super(context);
        this.widthLabels = widthLabels;
        this.typeLabels = typeLabels;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_raster);

        final Spinner widthSpinner = findViewById(R.id.dialog_raster_width);
        final Spinner typeSpinner = findViewById(R.id.dialog_raster_type);
        // Items keep their list order, so a spinner position is the index into the list passed in.
        widthSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, widthLabels));
        typeSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, typeLabels));

        findViewById(R.id.dialog_raster_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss. An empty list has no selection and yields
                // AdapterView.INVALID_POSITION (-1).
                listener.ready(widthSpinner.getSelectedItemPosition(), typeSpinner.getSelectedItemPosition());
                dismiss();
            }
        });

        findViewById(R.id.dialog_raster_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No other path in this class calls cancelled.
                listener.cancelled();
                dismiss();
            }
        });
    }
}
