/*
 * Shows one row per ScalesVal, each with its name and a NumberPicker, and sends every picker
 * change to the device as a configuration command. Each row's section picks the picker's range
 * when the row is bound. The row's name decides whether the value is scaled before sending. The
 * SerialListener that carries the command is taken from the Context of the parent view in
 * onCreateViewHolder and shared by all rows. Rows can therefore only send once a holder has been
 * created.
 */
package com.solnonia.naviBOAT.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.model.ScalesVal;
import com.solnonia.naviBOAT.ui.view.NumberPicker;

import java.util.List;

public class ScalesListAdapter extends RecyclerView.Adapter<ScalesListAdapter.ViewHolder> {

    /**
     * Held by reference, so getItemCount and each bind read the caller's list as it is at that
     * moment.
     */
    private List<ScalesVal> mScalesVal;
    /**
     * One listener shared by every row, assigned from the hosting Context each time a holder is
     * created.
     */
    private SerialListener serialListener;


    public class ViewHolder extends RecyclerView.ViewHolder {
        public NumberPicker numberPickerScale;
        public TextView txtName;

        public ViewHolder(View itemView) {
            super(itemView);
            numberPickerScale = itemView.findViewById(R.id.numberpicker_scale);
            txtName = itemView.findViewById(R.id.txt_name);
        }
    }


    public ScalesListAdapter(List<ScalesVal> scalesVals) {
        mScalesVal = scalesVals;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View scaleView = inflater.inflate(R.layout.list_item_scales, parent, false);


        ViewHolder holder = new ViewHolder(scaleView);

        try {
            // The hosting Context must implement SerialListener; if it does not, the cast fails
            // and is caught and printed, and the field keeps its earlier value.
            serialListener = ((SerialListener) context);

        } catch (ClassCastException e) {
            System.out.println("Exception: " + e);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get the data model based on position
        final ScalesVal scalesVal = mScalesVal.get(position);

        // Set item views based on your views and data model
        holder.txtName.setText(scalesVal.getName());


        // Number picker init
        NumberPicker numberPickerScale = holder.numberPickerScale;
        // esc rows get -130..130 and the four other listed sections get -100..100; any other
        // section leaves the range the picker already has.
        if (scalesVal.getSection().equals("esc")) {
            numberPickerScale.setMinValue(-130);
            numberPickerScale.setMaxValue(130);
        }

        if (scalesVal.getSection().equals("servo_flaps")) {
            numberPickerScale.setMinValue(-100);
            numberPickerScale.setMaxValue(100);
        }

        if (scalesVal.getSection().equals("lights")) {
            numberPickerScale.setMinValue(-100);
            numberPickerScale.setMaxValue(100);
        }

        if (scalesVal.getSection().equals("control")) {
            numberPickerScale.setMinValue(-100);
            numberPickerScale.setMaxValue(100);
        }

        if (scalesVal.getSection().equals("func_button")) {
            numberPickerScale.setMinValue(-100);
            numberPickerScale.setMaxValue(100);
        }

        numberPickerScale.setCurrentValue(scalesVal.getCurrentValue());
        // A new listener is set on every bind, so a recycled picker sends for the row it shows now
        // and not for its earlier row.
        numberPickerScale.setListener(new NumberPicker.Listener() {
            @Override
            public void onNumberChange(int currentValue) {

                // The int picker value is boxed as a Float, so the number is written with a
                // decimal point in the command text.
                Float val = Float.valueOf(currentValue);

                // For esc rows named min, neutral or max, the picker counts tenths: -130 is sent
                // as -13.0 and 7 as 0.7.
                if (scalesVal.getSection().equals("esc") && scalesVal.getName().equals("min")) {
                    val = val / 10;
                }

                if (scalesVal.getSection().equals("esc") && scalesVal.getName().equals("neutral")) {
                    val = val / 10;
                }

                if (scalesVal.getSection().equals("esc") && scalesVal.getName().equals("max")) {
                    val = val / 10;
                }

                // Example: esc/min at 12 sends !CONFIG_SET;{"t": "system", "s": {"esc":
                // [{"min": 1.2}]}}. Other rows send the float form, so 50 goes out as 50.0.
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"" + scalesVal.getSection() + "\": [" +
                        "{\"" + scalesVal.getName() + "\": " + val + "}" +
                        "]}}");

            }
        });


    }

    @Override
    public int getItemCount() {
        // The list's size at call time; changes to the list are only shown once the caller
        // notifies the adapter.
        return mScalesVal.size();
    }
}
