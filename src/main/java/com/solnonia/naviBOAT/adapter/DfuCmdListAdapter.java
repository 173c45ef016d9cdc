/*
 * Shows a list of ItemsVal entries as text rows and reports the id of a tapped entry to a
 * DfuCmdListener. The list is held by reference, so a caller that changes it must notify the
 * adapter itself.
 */
package com.solnonia.naviBOAT.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.interfaces.DfuCmdListener;
import com.solnonia.naviBOAT.model.ItemsVal;

import java.util.List;

public class DfuCmdListAdapter extends RecyclerView.Adapter<DfuCmdListAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtCmd;

        public ViewHolder(View itemView) {
            super(itemView);

            txtCmd = itemView.findViewById(R.id.txt_cmd);
        }
    }

    /**
     * Null until setOnDfuCmdListener is called, and taps are ignored while it is null. It is read
     * at tap time, so setting it later also affects rows that are already bound.
     */
    private DfuCmdListener dfuCmdListener;
    private final List<ItemsVal> mCmdVal;

    public DfuCmdListAdapter(List<ItemsVal> cmdVal) {
        mCmdVal = cmdVal;
    }

    @Override
    public DfuCmdListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dfuCmdView = inflater.inflate(R.layout.list_item_dfu, parent, false);
        return new ViewHolder(dfuCmdView);
    }

    @Override
    public void onBindViewHolder(DfuCmdListAdapter.ViewHolder holder, int position) {
        // Final so the click handler captures this row's item. Each bind replaces the handler left
        // on a recycled row.
        final ItemsVal cmdVal = mCmdVal.get(position);
        holder.txtCmd.setText(cmdVal.getName());
        holder.txtCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dfuCmdListener != null){
                    dfuCmdListener.onCmdClick(cmdVal.getId());
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return mCmdVal.size();
    }

    public void setOnDfuCmdListener(DfuCmdListener listener){
        dfuCmdListener = listener;
    }
}
