/*
 * Caches procedure messages keyed by area id and merges updates into the area list of the cached
 * message instead of swapping the whole message. update finds the cached entry for each incoming
 * message. It mutates that entry's area data in place and then passes the entry through the base
 * update, which takes it out and appends it again. This class uses no comparator, so each change
 * moves the entry to the end. Area lists are kept sorted by vertical and then horizontal position.
 */
package com.philips.guardian.cache;

import com.philips.guardian.comm.messages.EwsProcedureMessage;
import com.philips.guardian.infoobjects.ProtocolUiAreaApp;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EwsProcedureMessageCache extends AbstractCache<EwsProcedureMessage> {

    private static final String TAG = "DataEntryMessageCache";

    @Override
	protected boolean isMatch(EwsProcedureMessage cacheItem, String compareItem) {
		return cacheItem != null 
				&& compareItem != null 
				&& ((cacheItem.getAreaId() != null && cacheItem.getAreaId().equals(compareItem)) 
				|| (cacheItem.getPatientId() != null && cacheItem.getPatientId().equals(compareItem)));
	}

	@Override
	protected boolean isMatch(EwsProcedureMessage cacheItem, EwsProcedureMessage compareItem) {
		return cacheItem != null
				&& compareItem != null
				&& cacheItem.getAreaId() != null
				&& compareItem.getAreaId() != null
				&& cacheItem.getAreaId().equals(compareItem.getAreaId());
	}

    @Override
    public boolean update(EwsProcedureMessage... items) {
        boolean res = false;

        synchronized (mCacheLock) {
            for (EwsProcedureMessage item : items) {
                EwsProcedureMessage toBeUpdated = get(item.getAreaId());

                if (toBeUpdated != null) {
                    if (toBeUpdated.getAreaData() != null && item.getAreaData() != null) {
                        // When both messages carry area data, the lists are merged; otherwise the
                        // incoming message replaces the cached one through the base update.
                        res |= compareAreaLists(toBeUpdated, item);

                    } else {
                        res |= super.update(item);
                    }
                }
            }
            return res;
        }
    }

    @Override
    protected void sortEntry(EwsProcedureMessage entry) {
        if (entry.getAreaData() != null && entry.getAreaData().areaList != null){
            Collections.sort(entry.getAreaData().areaList, new Comparator<ProtocolUiAreaApp>() {
                @Override
                public int compare(ProtocolUiAreaApp s1, ProtocolUiAreaApp s2) {
                    int result = s1.percentY - s2.percentY;
                    if(result != 0) return result;

                    result = s1.percentX - s2.percentX;
                    if(result != 0) return result;

                    return 0;
                }
            });
        }
    }

    /**
     * Mutates the cached message in place, so anyone already holding that object sees the change.
     * Returns true when any base update call reports a change.
     */
    private boolean compareAreaLists(EwsProcedureMessage ewsProcedureMessage, EwsProcedureMessage item){

        boolean res = false;

        if(ewsProcedureMessage.getAreaData().areaList != null && !ewsProcedureMessage.getAreaData().areaList.isEmpty()){
            if(item.getAreaData().areaList == null || item.getAreaData().areaList.isEmpty()){
                /* The incoming list is empty, so replace the cached area data with it */
                ewsProcedureMessage.setAreaData(item.getAreaData());
                res |= super.update(ewsProcedureMessage);
                return res;
            }

        } else if(ewsProcedureMessage.getAreaData().areaList == null || item.getAreaData().areaList == null || item.getAreaData().areaList.isEmpty()){
            /* The cached list is missing, or it is empty and the incoming list is missing or empty, so take over the incoming area data */
            ewsProcedureMessage.setAreaData(item.getAreaData());
            res |= super.update(ewsProcedureMessage);
			return res;
        }

        // Incoming elements are matched to cached ones by data.id. An incoming element, or a
        // cached one, with null data never matches, so that incoming element is always appended.
        for(int j=0; j<item.getAreaData().areaList.size(); j++) {
            ProtocolUiAreaApp newElement = item.getAreaData().areaList.get(j);
            boolean itemFound = false;
            for (int i = 0; i < ewsProcedureMessage.getAreaData().areaList.size(); i++) {
                ProtocolUiAreaApp cacheElement = ewsProcedureMessage.getAreaData().areaList.get(i);
                if (newElement.data != null && cacheElement.data != null){
                    if(newElement.data.id.equals(cacheElement.data.id)) {
                        itemFound = true;
                        // equals decides whether the data changed; equal data leaves the entry and
                        // the result untouched.
                        if (!newElement.data.equals(cacheElement.data)) {
                            // Switch out the cached data as the incoming data has changed
                            ewsProcedureMessage.getAreaData().areaList.get(i).data = newElement.data;
                            sortProtocolUiAreaApp(ewsProcedureMessage.getAreaData().areaList);
                            // Each change calls the base update with the cached message itself, so
                            // it is removed and re-added once per changed or new element.
                            res |= super.update(ewsProcedureMessage);
                        }
                        break;
                    }
                }
            }
            if(!itemFound){
                // New thing to add
                ewsProcedureMessage.getAreaData().areaList.add(newElement);
				sortProtocolUiAreaApp(ewsProcedureMessage.getAreaData().areaList);
                res |= super.update(ewsProcedureMessage);
            }
        }
        return res;
    }

    /**
     * Uses the same ordering as sortEntry; the subtraction-based comparison gives negative, zero
     * or positive for y and then x.
     */
    private void sortProtocolUiAreaApp(List<ProtocolUiAreaApp> items){
		Collections.sort(items, new Comparator<ProtocolUiAreaApp>() {
			@Override
			public int compare(ProtocolUiAreaApp s1, ProtocolUiAreaApp s2) {
				int result = s1.percentY - s2.percentY;
				if(result != 0) return result;

				result = s1.percentX - s2.percentX;
				if(result != 0) return result;

				return 0;
			}
		});
	}
}
