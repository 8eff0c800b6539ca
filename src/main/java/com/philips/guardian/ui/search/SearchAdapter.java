/*
 * Backs a RecyclerView of mixed search results. Equipment, patient and location items share one
 * row layout, and onBindViewHolder chooses the icon, tag and text visibility by item subclass.
 * updateSearchList reconciles the held list with a new one in place, sending remove, move, change
 * and insert notifications instead of a full refresh. Reads and writes of the list go through one
 * static lock, and a tapped row reports its item to the Listener.
 */
package com.philips.guardian.ui.search;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;
import com.philips.guardian.infoobjects.PatientSource;

import java.util.ArrayList;
import java.util.List;

class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {

    /**
     * Static, so every adapter instance shares it. It guards mSearchItems during binding, counting
     * and updating.
     */
    private static final Object searchListLock = new Object();

    private List<SearchItem> mSearchItems;
    private Context mContext;
    private Listener mListener;

    SearchAdapter(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
        mSearchItems = new ArrayList<>();
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_search, parent, false);
        return new SearchViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        SearchItem searchItem;
        synchronized (searchListLock) {
            // Only the lookup is locked; the item is bound outside the lock.
            searchItem = mSearchItems.get(position);
        }
        if (searchItem != null) {
            // Each branch sets the icon, tint and tag explicitly, because a recycled holder keeps
            // whatever the previous item left there.
            if (searchItem instanceof EquipmentSearchItem) {
                EquipmentSearchItem eqSearchItem = (EquipmentSearchItem) searchItem;
                if (eqSearchItem.getEquipmentIcon() != null) {
                    holder.icon.setImageDrawable(new BitmapDrawable(mContext.getResources(), eqSearchItem.getEquipmentIcon()));
                    holder.icon.setColorFilter(null);
                } else {
                    holder.icon.setImageDrawable(null);
                    holder.icon.setColorFilter(null);
                }
                holder.tag.setVisibility(View.GONE);
            } else if (searchItem instanceof  PatientSearchItem) {
                PatientSearchItem patientSearchItem = (PatientSearchItem) searchItem;

                // Male and Female get a gray-tinted symbol, and any other sex clears both the icon
                // and its tint.
                switch (patientSearchItem.getGender().getPatientSex()) {
                    case Male:
                        holder.icon.setImageResource(R.drawable.ic_gender_male);
                        holder.icon.setColorFilter(mContext.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                        break;
                    case Female:
                        holder.icon.setImageResource(R.drawable.ic_gender_female);
                        holder.icon.setColorFilter(mContext.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        holder.icon.setImageDrawable(null);
                        holder.icon.setColorFilter(null);
                        break;
                }

                // Any source except the one compared here gets a visible tag showing the enum
                // constant's name.
                if (patientSearchItem.getPatientSource() != PatientSource.Guardian) {
                    holder.tag.setVisibility(View.VISIBLE);
                    holder.tag.setText(patientSearchItem.getPatientSource().name());
                } else {
                    holder.tag.setVisibility(View.GONE);
                }
            } else if (searchItem instanceof LocationSearchItem) {
                holder.icon.setImageResource(R.drawable.ic_location);
                holder.icon.setColorFilter(null);
                holder.tag.setVisibility(View.GONE);
            }
            holder.name.setText(searchItem.getTitle());
            // The details and location rows collapse when their text is null or empty.
            if (searchItem.getSubtitle() != null && !searchItem.getSubtitle().toString().isEmpty()) {
                holder.details.setText(searchItem.getSubtitle());
                holder.details.setVisibility(View.VISIBLE);
            } else {
                holder.details.setVisibility(View.GONE);
            }
            if (searchItem.getLocationText() != null && !searchItem.getLocationText().isEmpty()) {
                holder.location.setText(searchItem.getLocationText());
                holder.location.setVisibility(View.VISIBLE);
            } else {
                holder.location.setVisibility(View.GONE);
            }
            // The lambda captures this bound item, so every bind replaces the listener a recycled
            // holder had before.
            holder.itemView.setOnClickListener((View v) -> mListener.onItemSelected(searchItem));
        }
    }

    @Override
    public int getItemCount() {
        synchronized (searchListLock) {
            return mSearchItems.size();
        }
    }

    /**
     * The method-level synchronized locks this adapter, and the inner block locks the shared
     * static object, so all notifications are sent while both locks are held.
     */
    synchronized void updateSearchList(List<SearchItem> newSearchItemList){

        // A null list is treated as empty, which removes every current item.
        if (newSearchItemList == null) {
            newSearchItemList = new ArrayList<>();
        }

        synchronized (searchListLock) {
            //remove
            ArrayList<SearchItem> mElementsToRemove = new ArrayList<>();
            // Membership is decided by SearchItem.equals, both here and in the matching loop
            // below.
            for (SearchItem searchItem : mSearchItems) {
                if (!newSearchItemList.contains(searchItem)) {
                    mElementsToRemove.add(searchItem);
                }
            }
            // Items are removed one at a time. Each index is looked up again because each removal
            // shifts the later items up.
            for (SearchItem searchItem : mElementsToRemove) {
                int oldPosition = mSearchItems.indexOf(searchItem);
                mSearchItems.remove(oldPosition);
                notifyItemRemoved(oldPosition);
            }
            //add or move
            for (int newPosition = 0; newPosition < newSearchItemList.size(); newPosition++) {
                SearchItem searchItem = newSearchItemList.get(newPosition);
                boolean inOldList = false;
                for (int oldPosition = 0; oldPosition < mSearchItems.size(); oldPosition++) {
                    if (mSearchItems.get(oldPosition).equals(searchItem)) {
                        if (newPosition != oldPosition) {
                            mSearchItems.remove(oldPosition);
                            mSearchItems.add(newPosition, searchItem);
                            notifyItemMoved(oldPosition, newPosition);
                        } else {
                            // set stores the new object so its updated fields reach the rebind,
                            // even though it compares equal to the old one.
                            mSearchItems.set(oldPosition, searchItem);
                            notifyItemChanged(oldPosition);
                        }
                        inOldList = true;
                        break;
                    }
                }
                if (!inOldList) {
                    // A new item is inserted at its target index, which shifts later held items
                    // down by one.
                    mSearchItems.add(newPosition, searchItem);
                    notifyItemInserted(newPosition);
                }
            }
        }

    }

    class SearchViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView details;
        TextView location;
        TextView tag;
        ImageView icon;

        SearchViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.search_icon);
            name = (TextView) itemView.findViewById(R.id.search_name);
            details = (TextView) itemView.findViewById(R.id.search_details);
            location = (TextView) itemView.findViewById(R.id.search_location);
            tag = (TextView) itemView.findViewById(R.id.search_tag);
        }
    }

    /**
     * The adapter's owner implements this to receive the item of each tapped row.
     */
    interface Listener {
        void onItemSelected(SearchItem item);
    }

}
