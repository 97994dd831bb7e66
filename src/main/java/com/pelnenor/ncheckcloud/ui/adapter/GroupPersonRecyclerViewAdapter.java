/*
 * Shows the session's group persons as rows, each with a face thumbnail, name, email, a record
 * checkbox and an edit link. The list comes from MultifaceSession when the adapter is built.
 * getFilter narrows it by name into filteredPersons, which getItemCount and onBindViewHolder read.
 * showMode hides rows by identification state at bind time without removing them from the count.
 * Checkbox changes update the item's recording mark and notify CheckedStatechangedListener, row
 * taps go to OnSelectionListener, and edit taps go to the Callback given to setCallback.
 */
package com.pelnenor.ncheckcloud.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.ncheckcloud.R;
import com.pelnenor.ncheckcloud.logic.GroupPerson;
import com.pelnenor.ncheckcloud.logic.MultifaceSession;
import com.pelnenor.ncheckcloud.logic.communication.bo.Person;
import com.pelnenor.ncheckcloud.logic.communication.bo.SettingsKey;
import com.pelnenor.ncheckcloud.util.DeviceSettings;

import java.util.ArrayList;
import java.util.List;

public class GroupPersonRecyclerViewAdapter extends RecyclerView.Adapter<GroupPersonRecyclerViewAdapter.ViewHolder> implements Filterable {

    /**
     * Chosen through setShowMode and applied to each row in onBindViewHolder: all rows, only
     * identified ones, or only unidentified ones.
     */
    public enum OptionMode {
        SHOW_ALL,
        SHOW_IDENTIFIED,
        SHOW_UN_IDENTIFIED
    }

    private final CheckedStatechangedListener checkedStatechangedListener;
    private final OnSelectionListener onSelectionListener;
    private final Context context;
    private Callback callback;
    /**
     * Full session list. The filter always searches this list, so a longer search term is never
     * applied to an earlier result.
     */
    private final List<GroupPerson> groupPersons;
    /**
     * List the rows are drawn from. It starts as the same list object as groupPersons and is
     * replaced by each filter result.
     */
    private List<GroupPerson> filteredPersons;
    /**
     * Layout with height 0, shared by every row that the show mode hides, together with GONE
     * visibility.
     */
    private LinearLayout.LayoutParams layoutParams;
    private OptionMode showMode = OptionMode.SHOW_ALL;

    public GroupPersonRecyclerViewAdapter(Context context, CheckedStatechangedListener checkedStatechangedListener, OnSelectionListener onSelectionListener) {
        groupPersons = MultifaceSession.getGroupPersons();
        this.checkedStatechangedListener = checkedStatechangedListener;
        this.onSelectionListener = onSelectionListener;
        this.context = context;
        filteredPersons = groupPersons;
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.height = 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_person, parent, false);
        return new GroupPersonRecyclerViewAdapter.ViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // Counts filtered rows, including those the show mode collapses. For example, 5 matches
        // with SHOW_IDENTIFIED and 2 of them identified gives 5 items, 3 of them at height 0.
        return filteredPersons.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The holder keeps its item so the listeners set below act on the row's current person
        // after recycling.
        holder.mItem = filteredPersons.get(position);
        Person person = holder.mItem.getPerson();
        holder.mNameView.setText(context.getString(R.string.full_name_string, person.getFirstName(), person.getLastName()));
        holder.mEmail.setText(person.getEmail());
        // Edit is reset to visible, disabled and gray on every bind, so a recycled row does not
        // keep the enabled state it had for an earlier person.
        holder.mEdit.setVisibility(View.VISIBLE);
        holder.mEdit.setEnabled(false);
        holder.mEdit.setTextColor(context.getResources().getColor(R.color.dark_gray));
        // An identified person without an image falls to the else branch, which shows the
        // placeholder and may enable manual selection.
        if (holder.mItem.isIdentified() && holder.mItem.getIdentifiedImage() != null) {
            holder.mThumbnailView.setImageBitmap(holder.mItem.getIdentifiedImage());
        } else {
            holder.mThumbnailView.setImageResource(R.drawable.person);
            // Enable manual face selection only when it is turned on in the device settings
            boolean manualFaceSelection = Boolean.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.MANUAL_FACE_SELECTION));
            // Boolean.valueOf yields true only for the text "true" in any letter case, so a
            // missing setting leaves the edit link disabled.
            if (manualFaceSelection) {
                holder.mEdit.setEnabled(true);
                holder.mEdit.setTextColor(context.getResources().getColor(R.color.colorInUse));
                holder.mEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while the session has no unidentified faces to assign.
                        if(MultifaceSession.getUnidentifiedFaces().size()>0){
                            callback.faceClicked(holder.mItem);
                        }
                    }
                });
            }

        }
        // The checkbox shows only for identified persons. INVISIBLE keeps its space in the row.
        if (holder.mItem.isIdentified()) {
            holder.mCheckMarked.setVisibility(View.VISIBLE);
        } else {
            holder.mCheckMarked.setVisibility(View.INVISIBLE);
        }

        // Persons whose event is already recorded get a gray background and a locked checkbox.
        if (holder.mItem.isEventRecorded()) {
            holder.mView.setBackgroundResource(R.color.light_gray);
            holder.mCheckMarked.setEnabled(false);
        } else {
            holder.mView.setBackgroundResource(android.R.color.transparent);
            holder.mCheckMarked.setEnabled(true);
        }
        holder.mCheckMarked.setChecked(holder.mItem.isMarkedForRecording());
        // The listener reacts only when the new state differs from the item's mark. A setChecked
        // during a rebind can reach the earlier listener after mItem has been reassigned, and it
        // then reports nothing. For example, an item marked true and bound with setChecked(true)
        // triggers no call.
        holder.mCheckMarked.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if ((holder.mItem.isMarkedForRecording() && !isChecked)
                    || (!holder.mItem.isMarkedForRecording() && isChecked)) {
                holder.mItem.setMarkedForRecording(isChecked);
                if (checkedStatechangedListener != null) {
                    checkedStatechangedListener.checkedStateChanged(holder.mItem, isChecked);
                }
            }
        });

        holder.mView.setOnClickListener(v -> onSelectionListener.onItemSelected(holder.mItem));
        // Show mode is read at each bind, so a change made through setShowMode appears only when
        // rows are bound again.
        switch (showMode) {
            case SHOW_ALL:
                holder.mView.setVisibility(View.VISIBLE);
                holder.mView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                break;
            case SHOW_IDENTIFIED:
                if (holder.mItem.isIdentified()) {
                    holder.mView.setVisibility(View.VISIBLE);
                    holder.mView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                } else {
                    holder.mView.setVisibility(View.GONE);
                    holder.mView.setLayoutParams(layoutParams);
                }
                break;
            case SHOW_UN_IDENTIFIED:
                if (holder.mItem.isIdentified()) {
                    holder.mView.setVisibility(View.GONE);
                    holder.mView.setLayoutParams(layoutParams);
                } else {
                    holder.mView.setVisibility(View.VISIBLE);
                    holder.mView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                }
                break;
        }
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint must not be null. An empty string restores the full session list.
                // This runs in the background, so the shown list is left to publishResults.
                String charString = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                if (charString.isEmpty()) {
                    filterResults.values = groupPersons;
                } else {
                    List<GroupPerson> filteredList = new ArrayList<>();
                    for (GroupPerson person : groupPersons) {

                        // Case-insensitive substring match on first or last name. For example,
                        // "an" keeps both "Anna" and "Hogan".
                        if (person.getPerson().getFirstName().toLowerCase().contains(charString)
                                || person.getPerson().getLastName().toLowerCase().contains(charString)
                        ) {

                            filteredList.add(person);
                        }
                    }

                    filterResults.values = filteredList;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. It swaps the shown list and redraws every row, because
                // any position may have changed.
                filteredPersons = (List<GroupPerson>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the row's views once per inflation. mItem changes on every bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final ImageView mThumbnailView;
        final TextView mNameView;
        final TextView mEmail;
        final CheckBox mCheckMarked;
        final TextView mEdit;
        GroupPerson mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mThumbnailView = view.findViewById(R.id.img_face);
            mNameView = view.findViewById(R.id.txt_name);
            mEmail = view.findViewById(R.id.txt_email);
            mCheckMarked = view.findViewById(R.id.chk_record);
            mEdit = view.findViewById(R.id.txt_Edit);

        }


    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Only stores the mode. The caller has to trigger a rebind, for example with
     * notifyDataSetChanged, before rows change.
     */
    public void setShowMode(OptionMode showMode) {
        this.showMode = showMode;
    }

    /**
     * Told of each real change of a row's recording mark, after the item has already been updated.
     */
    public interface CheckedStatechangedListener {
        void checkedStateChanged(GroupPerson person, boolean checked);
    }

    public interface OnSelectionListener {
        void onItemSelected(GroupPerson person);
    }

    /**
     * Receives the person whose edit link was tapped for manual face selection.
     */
    public interface Callback {
        void faceClicked(GroupPerson person);
    }
}
