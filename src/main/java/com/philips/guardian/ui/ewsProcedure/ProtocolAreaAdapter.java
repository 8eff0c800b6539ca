/*
 * Feeds protocol UI areas from the backend into a RecyclerView grid and chooses a view holder for
 * each element type. mFullData holds the complete area list, and mDisplayData holds the filtered
 * subset that positions, view types, binding and span sizes read. filterDisplayData rebuilds that
 * subset from mFullData whenever the full list or the list/grid mode changes. updateAdapter
 * replaces the whole list, while updateSpecificArea swaps element data in place by matching data
 * ids. A static lock guards most list swaps and lookups, and notifyDataSetChanged triggers
 * rebinding after each change.
 */
package com.philips.guardian.ui.ewsProcedure;

import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.philips.guardian.R;
import com.philips.guardian.comm.messages.EwsProcedureMessage;
import com.philips.guardian.infoobjects.CdsProtocolEnums;
import com.philips.guardian.infoobjects.ProtocolElementIcon;
import com.philips.guardian.infoobjects.ProtocolElementNumeric;
import com.philips.guardian.infoobjects.ProtocolElementText;
import com.philips.guardian.infoobjects.ProtocolElementTimer;
import com.philips.guardian.infoobjects.ProtocolElementWave;
import com.philips.guardian.infoobjects.ProtocolUiAreaApp;
import com.philips.guardian.infoobjects.ProtocolUiAreaDataApp;

import java.util.ArrayList;
import java.util.List;

public class ProtocolAreaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ProtocolElementListener {
    private static final String TAG = "ProtocolAreaAdapter";
    /**
     * Static, so one lock is shared by every adapter instance.
     */
    private static final Object sProtocolAreaLock = new Object();

    /**
     * Receives selections forwarded from the view holders through onItemSelected.
     */
    interface Listener {
        void onItemSelected(ProtocolUiAreaApp protocolItem);
    }
    Context mContext;
    private List<ProtocolUiAreaApp> mDisplayData;
    private List<ProtocolUiAreaApp> mFullData;
    /**
     * True means grid mode, which keeps every element that has a width; false, set by
     * setListMode(true), keeps only the types in mNonEmptyItems.
     */
    private boolean mShowEmptyItems = true;
    private Listener mListener;

    private FragmentManager mFragmentManager;


    /**
     * Element types that stay visible in list mode; Icon, Wave and Phase are not among them.
     */
    private final List<CdsProtocolEnums.ProtocolUiElementTypes> mNonEmptyItems;

    public ProtocolAreaAdapter(Context context, Listener listener, FragmentManager fragmentManager) {
        mContext = context;
        mListener = listener;
        mFragmentManager = fragmentManager;
        mDisplayData = new ArrayList<>();
        mFullData = new ArrayList<>();
        mNonEmptyItems = new ArrayList<>();
        mNonEmptyItems.add(CdsProtocolEnums.ProtocolUiElementTypes.EwsNumeric);
        mNonEmptyItems.add(CdsProtocolEnums.ProtocolUiElementTypes.Numeric);
        mNonEmptyItems.add(CdsProtocolEnums.ProtocolUiElementTypes.Text);
        mNonEmptyItems.add(CdsProtocolEnums.ProtocolUiElementTypes.SoftKeys);
        mNonEmptyItems.add(CdsProtocolEnums.ProtocolUiElementTypes.Timer);
    }

    /**
     * Called by the EwsNumeric and SoftKeys view holders, which get this adapter as their
     * ProtocolElementListener.
     */
    @Override
    public void onItemSelected(ProtocolUiAreaApp pua) {
        if(mListener != null) {
            mListener.onItemSelected(pua);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder
            (ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater =
                (LayoutInflater)parent.getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        RecyclerView.ViewHolder viewHolder = null;
        View view = null;

        // viewType is the elementType value from getItemViewType; Phase and any type without its
        // own layout get a bare TextView in an EmptyViewHolder.
        switch (CdsProtocolEnums.ProtocolUiElementTypes.getByValue(viewType)) {
            case Phase:
                view = new TextView(parent.getContext());
                viewHolder = new EmptyViewHolder(view);
                break;
            case Icon:
                view = layoutInflater.inflate(R.layout.protocol_element_icon_view,
                                              parent,
                                              false);
                viewHolder = new ProtocolElementIconViewHolder(view);
                break;
            case Timer:
                view = layoutInflater.inflate(R.layout.protocol_element_timer_view,
                                              parent,
                                              false);
                viewHolder = new ProtocolElementTimerViewHolder(view);
                break;
            case SoftKeys:
                view = layoutInflater.inflate(R.layout.protocol_element_softkeys_view,
                                              parent,
                                              false);
                viewHolder = new ProtocolElementSoftKeyViewHolder(view,
                                                                  parent.getContext(),
                                                                  this);
                break;
            case Wave:
                view = layoutInflater.inflate(R.layout.protocol_element_wave_view,
                                              parent,
                                              false);
                viewHolder = new ProtocolElementWaveViewHolder(view);
                break;
            case Numeric:
                view = layoutInflater.inflate(R.layout.protocol_element_num_view,
                                              parent,
                                              false);
                viewHolder = new ProtocolElementNumericViewHolder(view, mContext);
                break;
            case Text:
                view = layoutInflater.inflate(R.layout.protocol_element_text_view,
                                              parent,
                                              false);
                viewHolder = new ProtocolElementTextViewHolder(view, parent.getContext());
                break;
            case EwsNumeric:
                view = layoutInflater.inflate(R.layout.protocol_element_ewsnum_view,
                                              parent,
                                              false);
                viewHolder = new ProtocolElementEwsNumericViewHolder
                        (view, this, mContext, mFragmentManager);
                break;
            default:
                view = new TextView(parent.getContext());
                viewHolder = new EmptyViewHolder(view);
                break;
        }

        if(viewHolder != null)
            // we don't want the recycleview to optimize (=use old views) in this case
            viewHolder.setIsRecyclable(false);

        return viewHolder;
    }

    /**
     * Called by RecyclerView to render the data contents of the view item at the
     * given position in the data set.
     *
     * @param holder   The view item which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProtocolUiAreaApp protocolItem = mDisplayData.get(position);
        // Items without a type are left unbound.
        if ((protocolItem == null) || (protocolItem.elementType == null))
            return;

        // The casts rely on onCreateViewHolder having built the holder for the same element type;
        // EwsNumeric and SoftKeys receive the whole container, the others only its data, and Phase
        // items reach the default branch and are logged.
        switch (protocolItem.elementType) {
            case Timer:
                ((ProtocolElementTimerViewHolder) holder).
                        onBindView((ProtocolElementTimer) protocolItem.data);
                break;
            case Wave:
                ((ProtocolElementWaveViewHolder) holder).
                        onBindView((ProtocolElementWave) protocolItem.data);
                break;
            case EwsNumeric:
                ((ProtocolElementEwsNumericViewHolder) holder).
                        onBindView(protocolItem);
                break;
            case Text:
                ((ProtocolElementTextViewHolder) holder).
                        onBindView((ProtocolElementText) protocolItem.data);
                break;
            case Numeric:
                ((ProtocolElementNumericViewHolder) holder).
                        onBindView((ProtocolElementNumeric) protocolItem.data);
                break;
            case Icon:
                ((ProtocolElementIconViewHolder) holder).
                        onBindView((ProtocolElementIcon) protocolItem.data);
                break;
            case SoftKeys:
                ((ProtocolElementSoftKeyViewHolder) holder).
                        onBindView(protocolItem);
                break;
            default:
                Log.e(TAG, "unknown item type: " + protocolItem.elementType.toString());
                break;
        }
    }

    public int getItemCount() {
        synchronized (sProtocolAreaLock) {
            return mDisplayData.size();
        }
    }

    /**
     * Returns -1 for an empty list, a position past the end, or an item with no type.
     */
    public int getItemViewType(int position) {
        if (mDisplayData == null) {
            return -1;
        }
        if (mDisplayData.isEmpty()) {
            return -1;
        }
        if (position < mDisplayData.size()) {
            ProtocolUiAreaApp protocolItem = mDisplayData.get(position);
            if ((protocolItem == null) ||
                    (protocolItem.elementType == null)) {
                return -1;
            }
            return protocolItem.elementType.value();
        }
        return -1;
    }

    /**
     * A null message, area data or area list gives an empty list, so old items are not kept.
     * Otherwise mFullData refers to the message's own list, so later in-place changes also apply
     * to it; the change is announced after the lock is released.
     */
    public synchronized  void updateAdapter(EwsProcedureMessage containerFromBackend) {

        synchronized (sProtocolAreaLock) {
            if ((containerFromBackend == null) ||
                    (containerFromBackend.getAreaData() == null) ||
                    (containerFromBackend.getAreaData().areaList == null)) {
                mFullData = new ArrayList<>();
            } else {
                mFullData = containerFromBackend.getAreaData().areaList;
            }

            mDisplayData = filterDisplayData(mShowEmptyItems, mFullData);
        }
        notifyDataSetChanged();
    }

    /**
     * Patches element data in place: each incoming container whose data.id matches a displayed
     * entry replaces that entry's data and triggers a full refresh; a null or empty update is
     * ignored.
     */
    public void updateSpecificArea(ProtocolUiAreaDataApp containerFromBackend) {

        if ((containerFromBackend == null) ||
                (containerFromBackend.areaList == null) ||
                (containerFromBackend.areaList.isEmpty())) {
            return;
        }

        synchronized (sProtocolAreaLock) {
            boolean updatePrformed;
            for (int i = 0; i<containerFromBackend.areaList.size(); i++) {
                updatePrformed = false;

                ProtocolUiAreaApp backendContainer = containerFromBackend.areaList.get(i);

                // Only the first display entry with a matching id is changed.
                for (int j = 0; j < mDisplayData.size(); j++) {
                    ProtocolUiAreaApp displayDatum = mDisplayData.get(j);

                    if ((backendContainer.data != null) &&
                            (displayDatum.data != null) &&
                            (backendContainer.data.id.equals(displayDatum.data.id))) {
                        //found the data element container
                        displayDatum.data = backendContainer.data;
                        mDisplayData.set(j, displayDatum);
                        notifyDataSetChanged();
                        updatePrformed = true; //the update is there

                        break;
                    }
                }
                //keep mFullData in sync as well
                for (int j = 0; j < mFullData.size(); j++) {
                    ProtocolUiAreaApp fullDatum = mFullData.get(j);

                    if ((backendContainer.data != null) &&
                            (fullDatum.data != null) &&
                            (backendContainer.data.id.equals(fullDatum.data.id))) {
                        //found the data element container
                        fullDatum.data = backendContainer.data;
                        mFullData.set(j, fullDatum);

                        break;
                    }
                }

                // Logged when no displayed entry matched, for example an Icon update in list mode;
                // mFullData may still have been updated.
                if(!updatePrformed) {
                    Log.e(TAG,
                          "updateAdapter received an unnecessary update [" + ((backendContainer.data == null) ? "NO ProtocolElement! " +
                                                                              backendContainer.toString() : backendContainer.data.title) + "]");
                }
            }
        }
    }

    /**
     * Columns for an item are round(gridSize × percentWidth / 100): 12 columns at 50% give 6, and
     * at 33% give 3.96, which rounds to 4. An invalid position or grid size falls back to 1.
     */
    public int getSpanSize(int position, int gridSize) {
        if ((position < 0) || (gridSize <= 0)){
            return 1;
        }
        synchronized (sProtocolAreaLock) {
            if ((mDisplayData != null) &&
                    (position < mDisplayData.size()) ) {
                ProtocolUiAreaApp protocolItem = mDisplayData.get(position);
                return Math.round((float) gridSize * protocolItem.percentWidth / 100);
            }
        }

        return 1;
    }

    /**
     * Rows use the same rounding on percentHeight: 10 rows at 25% give 2.5, which rounds to 3.
     */
    public int getRowSpanSize(int position, int gridRowSize) {
        if ((position < 0) || (gridRowSize <= 0)){
            return 1;
        }
        synchronized (sProtocolAreaLock) {
            if ((mDisplayData != null) &&
                    (position < mDisplayData.size()) ) {
                ProtocolUiAreaApp protocolItem = mDisplayData.get(position);
                return Math.round((float) gridRowSize * protocolItem.percentHeight / 100);
            }
        }

        return 1;
    }

    /**
     * listMode true hides types outside mNonEmptyItems; the display list is rebuilt from mFullData
     * each time, so switching back restores the hidden items.
     */
    public void setListMode(boolean listMode) {
        mShowEmptyItems = !listMode;
        mDisplayData = filterDisplayData(mShowEmptyItems, mFullData);
        notifyDataSetChanged();
    }

    /**
     * Keeps the list order and drops elements with percentWidth -1 in both modes: an Icon at 25%
     * stays in grid mode but goes in list mode, while a Text at -1 goes in both.
     */
    private List<ProtocolUiAreaApp> filterDisplayData(boolean showEmptyItems, List<ProtocolUiAreaApp> protocolAreaList)
    {
        synchronized (sProtocolAreaLock)

        {
            List<ProtocolUiAreaApp> workingArray = new ArrayList<>();

            for (ProtocolUiAreaApp protocolUiAreaApp : protocolAreaList) {
                if (showEmptyItems && (protocolUiAreaApp.percentWidth != -1)) {
                    workingArray.add(protocolUiAreaApp);
                } else if (
                        mNonEmptyItems.
                                contains(protocolUiAreaApp.elementType) &&
                                (protocolUiAreaApp.percentWidth != -1)) {
                    workingArray.add(protocolUiAreaApp);
                }
            }

            return workingArray;
        }
    }
}
