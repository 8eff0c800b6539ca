/*
 * Shows search-history strings in a RecyclerView and reports row taps and delete clicks to a
 * Listener. updateSearchList brings the current list in line with a new one using per-row remove,
 * move, change and insert notifications instead of one full refresh, so rows animate individually.
 * All list reads and the reconciliation share one static lock.
 */
package com.philips.guardian.ui.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;

import java.util.ArrayList;
import java.util.List;

class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.SearchHistoryViewHolder> {

    private List<String> mSearchHistoryList;
    private Listener mListener;
    /**
     * Static, so it is shared by every adapter instance; it guards reads of the list and the
     * reconciliation.
     */
    private static final Object searchHistoryLock = new Object();

    SearchHistoryAdapter(Listener listener) {
        mSearchHistoryList = new ArrayList<>();
        mListener = listener;
    }


    @Override
    public SearchHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchHistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_history, parent, false));
    }

    @Override
    public void onBindViewHolder(SearchHistoryViewHolder holder, int position) {
        synchronized (searchHistoryLock) {
            String subject = mSearchHistoryList.get(position);
            holder.mText.setText(subject);
            // The click listener captures the string present at bind time.
            holder.itemView.setOnClickListener((v) -> mListener.onHistoryItemSelected(subject));
        }
    }

    @Override
    public int getItemCount() {
        synchronized (searchHistoryLock) {
            return mSearchHistoryList.size();
        }
    }

    /**
     * A null list counts as empty and removes every row. Example: current [a,b,c], new [c,a]: b is
     * removed giving [a,c], c found at 1 moves to 0 giving [c,a], and a at 1 stays and is notified
     * as changed.
     */
    synchronized void updateSearchList(List<String> newSearchList){
        if(newSearchList == null){
            newSearchList = new ArrayList<>();
        }
        synchronized (searchHistoryLock) {
            List<String> itemsToRemove = new ArrayList<>();

            // Find items to remove
            for (String currentItem : mSearchHistoryList) {
                if (!newSearchList.contains(currentItem)) {
                    itemsToRemove.add(currentItem);
                }
            }

            // remove items
            for (String itemToRemove : itemsToRemove) {
                // The index is looked up again for each item because earlier removals shift
                // positions.
                int removeIndex = mSearchHistoryList.indexOf(itemToRemove);
                mSearchHistoryList.remove(removeIndex);
                notifyItemRemoved(removeIndex);
            }

            // add new items and sort if needed
            for (int i = 0; i < newSearchList.size(); i++) {
                String newItem = newSearchList.get(i);
                boolean insertItem = true;
                // check if new item is already in the search history
                for (int j = 0; j < mSearchHistoryList.size(); j++) {
                    // if found
                    if (mSearchHistoryList.get(j).equals(newItem)) {
                        insertItem = false;
                        // check if position needs to be changed
                        if (i != j) {
                            mSearchHistoryList.remove(j);
                            mSearchHistoryList.add(i, newItem);
                            notifyItemMoved(j, i);
                        } else {
                            // A row already at the right position is still set and notified as
                            // changed, so it is rebound.
                            mSearchHistoryList.set(j, newItem);
                            notifyItemChanged(j);
                        }
                        break;
                    }
                }
                if (insertItem) {
                    // Inserting at i keeps the first i rows equal to the first i entries of the
                    // new list.
                    mSearchHistoryList.add(i, newItem);
                    notifyItemInserted(i);
                }
            }
        }
    }


    class SearchHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView mText;
        View mDeleteButton;

        SearchHistoryViewHolder(View itemView) {
            super(itemView);
            mText = itemView.findViewById(R.id.search_name_history);
            mDeleteButton = itemView.findViewById(R.id.search_delete_history);
            mDeleteButton.setOnClickListener((v) -> {
                // Uses the row's position at click time; NO_POSITION, which occurs while layout
                // changes are pending, is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mListener.onHistoryItemDeleted(mSearchHistoryList.get(position));
                }
            });
        }
    }

    interface Listener {
        void onHistoryItemSelected(String subject);
        void onHistoryItemDeleted(String subject);
    }
}
