/*
 * Custom view that charts a rolling depth history and lets the user drag a seek bar to pick a past
 * sample and save it as a quick point. updateChartValue stores each reading as 100 minus depth,
 * with its coordinates, in a bounded list and redraws the chart unless a drag is in progress.
 * Starting a drag copies that list so the seek bar indexes a stable snapshot, and a label follows
 * the thumb showing the chosen depth. Releasing opens the add-point dialog, or shows a warning
 * when the chosen latitude or longitude is zero.
 */
package com.solnonia.naviBOAT.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.model.ChartDepthStack;
import com.solnonia.naviBOAT.utils.AddQuickPoint;
import com.solnonia.naviBOAT.utils.Global;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.ValueLinePoint;
import org.eazegraph.lib.models.ValueLineSeries;

public class ChartDepth extends ConstraintLayout {
    private ConstraintLayout chartDepthLayout;
    private ValueLineChart depthLineChart;
    private TextView depthTxtInChart, depthTxtInChartSelected;
    private SeekBar seekBarTargetDepth;
    private ImageButton chartCloseBtn;

    private Global global;
    private ArrayList<ChartDepthStack> depthGraphStack;
    /**
     * Snapshot taken in onStartTrackingTouch and read by onProgressChanged; it stays null until
     * the first drag starts.
     */
    private ArrayList<ChartDepthStack> depthGraphStackHanged;
    /**
     * True while the user drags; readings are still stored but the chart is not redrawn.
     */
    private boolean blockUpdate = false;

    private float selectedDepth = 0;
    private double selectedLat = 0, selectedLon = 0;

    public ChartDepth(Context context) {
        super(context);
        init(context);
    }

    public ChartDepth(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chart_depth, this);

        global = new Global(getContext());

        chartDepthLayout = findViewById(R.id.chart_depth);
        depthLineChart = findViewById(R.id.depth_line_chart_depth);
        depthTxtInChart = findViewById(R.id.depth_txt_in_chart_depth);
        depthTxtInChartSelected = findViewById(R.id.depth_txt_selected);
        seekBarTargetDepth = findViewById(R.id.seekbar_target_depth);
        chartCloseBtn = findViewById(R.id.chart_close);
        depthGraphStack = new ArrayList<ChartDepthStack>();

        depthTxtInChartSelected.setVisibility(INVISIBLE);

        chartCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        seekBarTargetDepth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Treats progress as a percentage of the list length, e.g. progress 50 over 36
                // entries gives index 18; progress 100 gives 36, which the size check below skips.
                int index = (progress * (depthGraphStackHanged.size())) / 100;

                if (index < depthGraphStackHanged.size()) {
                    // Undoes the inversion applied when storing, so a stored 88 shows as 12 m.
                    selectedDepth = 100 - depthGraphStackHanged.get(index).getDepth();
                    selectedLat = depthGraphStackHanged.get(index).getLatitude();
                    selectedLon = depthGraphStackHanged.get(index).getLongitude();

                    int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar
                            .getPaddingRight();
                    // Thumb offset inside the track, e.g. a 500 px track at progress 50 of max 100
                    // gives 250, then the left padding is added.
                    int posThumb = (width * seekBar.getProgress()) / seekBar.getMax();
                    int pos = posThumb + (seekBar.getPaddingLeft());


                    // Measuring with unspecified size specs fills getMeasuredWidth, which is then
                    // halved to centre the label over the thumb.
                    depthTxtInChartSelected.measure(0, 0);       //must call measure!
                    int halfWidth = depthTxtInChartSelected.getMeasuredWidth() / 2;
                    DecimalFormat df = new DecimalFormat("#.#");
                    // English symbols force a dot decimal separator whatever the device locale.
                    df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));

                    depthTxtInChartSelected.setX(seekBar.getX() + pos - halfWidth);
                    depthTxtInChartSelected.setText(df.format(selectedDepth).toString() + "m.");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarTargetDepth.setThumb(getResources().getDrawable(R.drawable.chart_depth_seek_thumb));
                blockUpdate = true;
                // Copying means readings added during the drag cannot shift the indices the seek
                // bar maps to.
                depthGraphStackHanged = new ArrayList<>(depthGraphStack);
                depthTxtInChartSelected.setVisibility(VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarTargetDepth.setThumb(getResources().getDrawable(R.color.transparent));
                blockUpdate = false;
                depthTxtInChartSelected.setVisibility(INVISIBLE);

                // A zero latitude or longitude is taken as having no position fix.
                if(selectedLat != 0 && selectedLon !=0) {
                    AddQuickPoint addQuickPoint = new AddQuickPoint(getContext(), "", selectedDepth, selectedLat, selectedLon, new AddQuickPoint.DialogListener() {
                        @Override
                        public void ready(boolean status) {
                            global.showAlertSuccess("Sonar", getContext().getResources().getString(R.string.chart_depth_add_added), 2000);
                        }

                        @Override
                        public void cancelled() {

                        }
                    });
                    addQuickPoint.show();
                }
                else{
                    global.showAlertWarn("Sonar", getResources().getString(R.string.maps_gps_location));
                }
            }
        });
    }
    public void updateChartValue(Float depth, Double lat, Double lon) {
        // With one entry removed before each add once size passes 35, the list settles at 36
        // samples, dropping the oldest first.
        if (depthGraphStack.size() > 35) {
            depthGraphStack.remove(0);
        }

        // stored inverted so the chart draws deeper values lower
        Float chartDepth = -depth + 100;

        depthGraphStack.add(new ChartDepthStack(chartDepth, lat, lon));

        // The reading is already stored, so it appears once the drag ends and the next update
        // redraws.
        if(blockUpdate){
            return;
        }

        depthLineChart.clearChart();

        ValueLineSeries series = new ValueLineSeries();
        series.setColor(Color.parseColor("#00c48e"));

        for (ChartDepthStack val : depthGraphStack) {
            // The x label is the real depth to one decimal, using the default locale, while the
            // plotted value stays inverted so deeper points sit lower.
            series.addPoint(new ValueLinePoint(String.format("%.1f", 100 - val.getDepth()), val.getDepth()));
        }
        depthLineChart.addSeries(series);

        //SHOW Depth
        depthTxtInChart.setText(depth.toString() + "m.");
    }
}
