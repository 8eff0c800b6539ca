package com.philips.guardian.cache;

import android.content.Context;
import android.util.Log;

import com.philips.guardian.comm.messages.GraphicalTrendMessage;
import com.philips.guardian.comm.messages.entities.ClickPoint;
import com.philips.guardian.helper.PredicateFilter;
import com.philips.guardian.ui.trend.TrendParameterSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Trend images received from the server, kept in memory. An entry is keyed by the string form of
 * the trend parameters it answers (see {@link #getParamsFromMsg}), which is the key the session
 * looks images up with. The cache is bounded by the total length of the image strings: when it is
 * exceeded, the least recently used entries are dropped, never the one just stored.
 */
public class TrendCache implements ICache<GraphicalTrendMessage> {

    private static final String TAG = "TrendCache";

    /**
     * From/To are sent as UTC ISO strings; the parsed times are put into the device's default
     * zone, like the times of the request, so that both parameter sets hash alike.
     */
    private static final DateTimeFormatter ISO_PARSER = ISODateTimeFormat.dateTimeParser();

    private final Context mContext;
    private final String mName;
    private final int mMaxSize;
    private final int mMaxImageSize;

    /**
     * Access order, so iteration starts with the least recently used entry.
     */
    private final LinkedHashMap<String, GraphicalTrendMessage> mCache = new LinkedHashMap<>(16, 0.75f, true);
    private int mSize = 0;

    /**
     * @param context      owning context
     * @param name         name of the cache, used in the log
     * @param maxSize      maximum total length of the cached image strings
     * @param maxImageSize maximum bitmap edge of the device
     */
    public TrendCache(Context context, String name, int maxSize, int maxImageSize) {
        mContext = context;
        mName = name;
        mMaxSize = maxSize;
        mMaxImageSize = maxImageSize;
    }

    /**
     * Rebuilds the parameters of the request the message answers. The ClickPoint is echoed only
     * for requests that had one; otherwise X and Y stay null.
     */
    public static TrendParameterSet getParamsFromMsg(GraphicalTrendMessage msg) {
        ClickPoint clickPoint = msg.getClickPoint();
        return new TrendParameterSet(msg.getImageWidth(), msg.getImageHeight(), msg.getChartHeight(),
                msg.getPatientId(), parseDateTime(msg.getFrom()), parseDateTime(msg.getTo()),
                clickPoint != null ? clickPoint.getX() : null,
                clickPoint != null ? clickPoint.getY() : null);
    }

    private static DateTime parseDateTime(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        return ISO_PARSER.parseDateTime(dateTime).withZone(DateTimeZone.getDefault());
    }

    private static String getKey(GraphicalTrendMessage message) {
        return getParamsFromMsg(message).toString();
    }

    private static int getImageLength(GraphicalTrendMessage message) {
        String image = message.getImage();
        return image == null ? 0 : image.length();
    }

    @Override
    public synchronized GraphicalTrendMessage get(String key) {
        if (key == null) {
            return null;
        }
        return mCache.get(key);
    }

    @Override
    public synchronized GraphicalTrendMessage get(PredicateFilter<GraphicalTrendMessage> predicate) {
        for (GraphicalTrendMessage message : mCache.values()) {
            if (predicate.checkItem(message)) {
                return message;
            }
        }
        return null;
    }

    @Override
    public synchronized List<GraphicalTrendMessage> getAll() {
        return new ArrayList<>(mCache.values());
    }

    @Override
    public synchronized List<GraphicalTrendMessage> getAll(PredicateFilter<GraphicalTrendMessage> predicate) {
        List<GraphicalTrendMessage> result = new ArrayList<>();
        for (GraphicalTrendMessage message : mCache.values()) {
            if (predicate.checkItem(message)) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * Does not count as a use of the entry.
     */
    @Override
    public synchronized boolean contains(String key) {
        return key != null && mCache.containsKey(key);
    }

    @Override
    public synchronized int indexOf(GraphicalTrendMessage item) {
        if (item == null) {
            return -1;
        }
        String key = getKey(item);
        int index = 0;
        for (String cacheKey : mCache.keySet()) {
            if (cacheKey.equals(key)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Stores the messages, replacing entries for the same parameters.
     */
    @Override
    public synchronized boolean add(GraphicalTrendMessage... items) {
        if (items == null || items.length == 0) {
            return false;
        }
        for (GraphicalTrendMessage item : items) {
            put(getKey(item), item);
        }
        return true;
    }

    /**
     * Stores the messages. Returns true if at least one of them is new or carries another image
     * than the cached entry for the same parameters, false if all were cached unchanged.
     */
    @Override
    public synchronized boolean update(GraphicalTrendMessage... items) {
        boolean changed = false;
        for (GraphicalTrendMessage item : items) {
            String key = getKey(item);
            GraphicalTrendMessage cached = mCache.get(key);
            if (cached != null && cached.getImage() != null && cached.getImage().equals(item.getImage())) {
                continue;
            }
            put(key, item);
            changed = true;
        }
        return changed;
    }

    private void put(String key, GraphicalTrendMessage message) {
        GraphicalTrendMessage previous = mCache.put(key, message);
        if (previous != null) {
            mSize -= getImageLength(previous);
        }
        mSize += getImageLength(message);
        trimToSize(key);
    }

    /**
     * Drops least recently used entries until the total fits, keeping the entry just stored.
     */
    private void trimToSize(String keepKey) {
        Iterator<Map.Entry<String, GraphicalTrendMessage>> iterator = mCache.entrySet().iterator();
        while (mSize > mMaxSize && iterator.hasNext()) {
            Map.Entry<String, GraphicalTrendMessage> eldest = iterator.next();
            if (eldest.getKey().equals(keepKey)) {
                continue;
            }
            mSize -= getImageLength(eldest.getValue());
            iterator.remove();
            Log.d(TAG, mName + ": evicted [" + eldest.getKey().hashCode() + "], size now " + mSize);
        }
    }

    @Override
    public synchronized boolean remove(String key) {
        if (key == null) {
            return false;
        }
        GraphicalTrendMessage removed = mCache.remove(key);
        if (removed != null) {
            mSize -= getImageLength(removed);
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean remove(GraphicalTrendMessage... items) {
        boolean removed = false;
        if (items != null) {
            for (GraphicalTrendMessage item : items) {
                removed |= remove(getKey(item));
            }
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        mCache.clear();
        mSize = 0;
    }
}
