/*
 * Shows the calibration values of one named settings section as a list. The fragment reads a
 * section name and that section's JSON text from its arguments, picks a fixed set of integer keys
 * for that name, wraps each as a ScalesVal and gives the list to ScalesListAdapter inside a
 * RecyclerView. The host activity is used as a SerialListener, and the toolbar back button sends a
 * neutral command through it before leaving the screen. onCreate must run before onCreateView,
 * since it stores the context that the view setup casts and reads.
 */
package com.solnonia.naviBOAT.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.adapter.ScalesListAdapter;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.model.ScalesVal;
import com.solnonia.naviBOAT.utils.Global;

import java.util.ArrayList;

import org.json.JSONObject;

public class ScalesFragment extends Fragment {

    //Bind Objects
    private RecyclerView recyclePoints;


    //Objects
    private Context context;
    /**
     * Built from the fragment's context in initViews.
     */
    private Global global;
    private String sectionName;
    /**
     * Parsed form of the section JSON, from which each listed value is read by key.
     */
    private JSONObject sectionObj;


    //JavaObjects:
    private SerialListener serialListener;







    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so onCreateView can cast the host activity to SerialListener and build the layout
        // manager.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scales, container, false);
        try {
            // If the host does not implement SerialListener, the exception is printed and
            // serialListener stays null.
            serialListener = (SerialListener) context;
        }catch (ClassCastException e) {
            System.out.println("Exception: " + e);
        }

        initViews(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initViews(View root_view) {
        //Objects init
        global = new Global(getContext());

        //recyclePoints
        recyclePoints = root_view.findViewById(R.id.recycle_points);
        // The layout manager is attached before the arguments are parsed, so the RecyclerView is
        // still laid out even when parsing below throws and no adapter is set.
        recyclePoints.setLayoutManager(new LinearLayoutManager(context));

        //--> Toolbar
        Toolbar toolbar = root_view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        TextView tvToolbarTitle = root_view.findViewById(R.id.toolbar_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Send neutral command, then go back
                serialListener.writeBleTelemetry("!SET_NEUTRAL");
                // The neutral command is sent first, then this fragment is popped, returning to
                // the previous back stack entry.
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        sectionName = getArguments().getString("sectionName");
        // Keeps the layout's title text and appends the upper-cased section name, e.g. title "T"
        // with section "esc" becomes "T: ESC".
        tvToolbarTitle.setText(tvToolbarTitle.getText()+": "+ sectionName.toUpperCase());

        //Receive from arguments
        String sectionJSONString = getArguments().getString("sectionJsonString");

        try {
            //get JSONObject from sectionJSONString
            sectionObj = new JSONObject(sectionJSONString);
            System.out.println(sectionObj);

            //Working array
            ArrayList<ScalesVal> scalesValArrayList = new ArrayList<>();

            // Section names are compared exactly, and each branch adds its keys in a fixed order
            // that becomes the row order; a name matching no branch leaves the list empty and the
            // adapter shows no rows.
            if (sectionName.equals("esc")){
                //prepare the array list
                scalesValArrayList.add(new ScalesVal("esc","min",sectionObj.getInt("min")));
                scalesValArrayList.add(new ScalesVal("esc","neutral",sectionObj.getInt("neutral")));
                scalesValArrayList.add(new ScalesVal("esc","max",sectionObj.getInt("max")));
            }
            if (sectionName.equals("servo_flaps")){
                //prepare the array list
                scalesValArrayList.add(new ScalesVal("servo_flaps","flap1_neutral",sectionObj.getInt("flap1_neutral")));
                scalesValArrayList.add(new ScalesVal("servo_flaps","flap1_open",sectionObj.getInt("flap1_open")));
                scalesValArrayList.add(new ScalesVal("servo_flaps","flap2_neutral",sectionObj.getInt("flap2_neutral")));
                scalesValArrayList.add(new ScalesVal("servo_flaps","flap2_open",sectionObj.getInt("flap2_open")));
            }
            if (sectionName.equals("lights")){
                //prepare the array list
                scalesValArrayList.add(new ScalesVal("lights","light1_min",sectionObj.getInt("light1_min")));
                scalesValArrayList.add(new ScalesVal("lights","light1_max",sectionObj.getInt("light1_max")));
                scalesValArrayList.add(new ScalesVal("lights","light2_min",sectionObj.getInt("light2_min")));
                scalesValArrayList.add(new ScalesVal("lights","light2_max",sectionObj.getInt("light2_max")));
            }
            if (sectionName.equals("func_button")){
                //prepare the array list
                scalesValArrayList.add(new ScalesVal("func_button","func_min",sectionObj.getInt("func_min")));
                scalesValArrayList.add(new ScalesVal("func_button","func_max",sectionObj.getInt("func_max")));
                //Optional values - skipped when missing
                try {
                    //prepare the array list
                    scalesValArrayList.add(new ScalesVal("func_button","f2_3_neutral",sectionObj.getInt("f2_3_neutral")));
                    scalesValArrayList.add(new ScalesVal("func_button","f2_3_min",sectionObj.getInt("f2_3_min")));
                    scalesValArrayList.add(new ScalesVal("func_button","f2_3_max",sectionObj.getInt("f2_3_max")));
                    scalesValArrayList.add(new ScalesVal("func_button","f2_3_bistable",sectionObj.getInt("f2_3_bistable")));
                }catch (Exception ignored){

                }
            }
            if (sectionName.equals("echosounder")){
                //prepare the array list
                scalesValArrayList.add(new ScalesVal("servo_flaps","flap1_neutral",sectionObj.getInt("flap1_neutral")));
                scalesValArrayList.add(new ScalesVal("servo_flaps","flap1_open",sectionObj.getInt("flap1_open")));
                scalesValArrayList.add(new ScalesVal("servo_flaps","flap2_neutral",sectionObj.getInt("flap2_neutral")));
                scalesValArrayList.add(new ScalesVal("servo_flaps","flap2_open",sectionObj.getInt("flap2_open")));
            }

            //now init Adapter
            ScalesListAdapter customListAdapter = new ScalesListAdapter(scalesValArrayList);
            // Reached only if every getInt above succeeded; a missing required key or invalid JSON
            // jumps to the catch, and then no adapter is attached.
            recyclePoints.setAdapter(customListAdapter);

            //Recycler views
            recyclePoints.setLayoutManager(new LinearLayoutManager(getContext()));

        }catch (Exception ignored){

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; the fragment handles no results itself.
        super.onActivityResult(requestCode, resultCode, data);
    }




}
