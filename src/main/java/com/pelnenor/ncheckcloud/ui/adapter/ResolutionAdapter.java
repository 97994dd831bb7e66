/*
 * Lists camera resolutions as radio-button rows and reports each row the user checks through
 * CameraResolutionSelection. The checked row is fixed by the selectedPosition given to the
 * constructor. Checking another row notifies the listener but does not change which row a rebind
 * shows as checked.
 */
package com.pelnenor.ncheckcloud.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.CameraResolution;

import java.util.List;

public class ResolutionAdapter extends RecyclerView.Adapter<ResolutionAdapter.ViewHolder> {

    /**
     * Read by position in onBindViewHolder and sized by getItemCount.
     */
    private List<CameraResolution> items;
    /**
     * The adapter never changes it.
     */
    private int selectedPosition;
    private CameraResolutionSelection listener;

    /**
     * selectedPosition should be an index into items. A value outside the list leaves every row
     * unchecked.
     */
    public ResolutionAdapter(List<CameraResolution> items, int selectedPosition, CameraResolutionSelection listener) {
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    @Override
    public ResolutionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_resolution, parent, false);
        return new ResolutionAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ResolutionAdapter.ViewHolder holder, int position) {
        // The listener below captures this local rather than reading holder.mItem when it fires.
        CameraResolution item = items.get(position);
        holder.mItem = item;
        holder.txtResolution.setText(holder.mItem.getResolutionText());
        holder.txtAspectRatio.setText(holder.mItem.getAspectRatio());
        // Only the row whose position equals selectedPosition starts checked. The listener of the
        // holder's earlier row is removed first, so the rebinding reports nothing.
        holder.selectButton.setOnCheckedChangeListener(null);
        holder.selectButton.setChecked(position == selectedPosition);
        // Fires when this row gets checked and passes this row's resolution.
        holder.selectButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                listener.resolutionSelected(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's text views and radio button once, when the row is inflated.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private TextView txtResolution;
        private TextView txtAspectRatio;
        private RadioButton selectButton;
        private CameraResolution mItem;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            txtResolution = itemView.findViewById(R.id.text_resolution);
            txtAspectRatio = itemView.findViewById(R.id.text_aspect_ratio);
            selectButton = itemView.findViewById(R.id.radioButton);
        }
    }

    /**
     * Called with the resolution of each row the user checks. Unchecking a row reports nothing.
     */
    public interface CameraResolutionSelection {

        void resolutionSelected(CameraResolution resolution);
    }


}
