/*
 * Feeds a table widget with fixed headers, with one column per vital-signs record and one row per
 * parameter. Index -1 is the header row and the label column. updateVitalSigns merges incoming
 * messages and sorts the records by parsed event time. It then rebuilds the filtered list and
 * calls determineViewSize, which recomputes header texts, row heights and column widths and then
 * notifies the table. changeFilterMode repeats the same filter-then-size sequence, and getView
 * chooses between header, label and body cells by view type.
 */
package com.philips.guardian.ui.vitalsigns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;
import com.philips.guardian.R;
import com.philips.guardian.comm.messages.VitalSignsMessage;
import com.philips.guardian.comm.messages.entities.VitalSignsParameter;
import com.philips.guardian.comm.messages.entities.VitalSignsRecord;
import com.philips.guardian.comm.messages.entities.VitalSignsValue;
import com.philips.guardian.helper.DateTimeHelper;
import com.philips.guardian.infoobjects.ParameterListDetailsFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

class VitalSignsTableAdapter extends BaseTableAdapter {
    private final Object mVitalSignsLock = new Object();
    private final float density;
    private Context mContext;
    /**
     * Sizes start in dp and the constructor turns them into pixels by multiplying by density and
     * rounding, so with density 2 the 35 becomes 70.
     */
    private float mBodyHeight = 35f;
    private float mDescHeight = 35f;
    private float mDescWidth = 100f;
    private ParameterListDetailsFilter mFilter;
    private List<VitalSignsRecord> mVitalSignsRecords;
    /**
     * Records that pass IsItemFiltered, in sorted order; every column index used by headers,
     * widths and getBody refers to this list, not to mVitalSignsRecords.
     */
    private List<VitalSignsRecord> mFilteredVitalSignsRecords;
    /**
     * Bitmaps keyed by the string a value returns from getValueAsImage; later messages overwrite
     * earlier bitmaps with the same key through putAll.
     */
    private HashMap<String, Bitmap> mImagesAndHashes;
    private List<VitalSignsParameter> mParameters;
    /**
     * Pixel width per column index, seeded from header text and possibly widened by cell values; a
     * column missing here falls back to mDescWidth in getWidth.
     */
    private HashMap<Integer, Integer> mHeaderWidths;
    /**
     * Pixel height per parameter row index; a row missing here falls back to mBodyHeight in
     * getHeight.
     */
    private HashMap<Integer, Integer> descriptionHeights;
    /**
     * Header text per column index; key -1 holds the empty text for the corner cell.
     */
    private HashMap<Integer, String> headers;
    private String TAG = this.getClass().getSimpleName();

    VitalSignsTableAdapter(Context context) {
        super();
        mContext = context;

        density = context.getResources().getDisplayMetrics().density;
        mFilter = ParameterListDetailsFilter.Aperiodic;
        mVitalSignsRecords = new ArrayList<>();
        mFilteredVitalSignsRecords = new ArrayList<>();
        mImagesAndHashes = new HashMap<>();
        mParameters = new ArrayList<>();

        mHeaderWidths = new HashMap<>();
        descriptionHeights = new HashMap<>();
        mBodyHeight = Math.round(mBodyHeight * density);
        mDescHeight = Math.round(mDescHeight * density);
        mDescWidth = Math.round(mDescWidth * density);
        // Both lists are still empty here, so this call only resets mHeaderWidths and returns.
        determineViewSize();
    }

    public int getVitalSignsRecordsCount() {
        return mVitalSignsRecords == null ? 0 : mVitalSignsRecords.size();
    }

    public ParameterListDetailsFilter getCurrentFilter() {
        return mFilter;
    }

    /**
     * Aperiodic records are hidden only while the filter is Aperiodic; under any other filter
     * every record is shown.
     */
    private Boolean IsItemFiltered(VitalSignsRecord rec) {
        return (rec.getIsAperiodic() && mFilter == ParameterListDetailsFilter.Aperiodic);
    }

    private synchronized void UpdateFilteredRequestList() {
        mFilteredVitalSignsRecords.clear();
        for (int index = 0; index < mVitalSignsRecords.size(); index++) {
            VitalSignsRecord rec = mVitalSignsRecords.get(index);
            if (!IsItemFiltered(rec)) {
                mFilteredVitalSignsRecords.add(rec);
            }
        }
    }

    private synchronized void determineViewSize() {
        // The width map is rebuilt on each call so widths of a previous record set do not linger;
        // descriptionHeights is only replaced in resetAll, and recalculated entries overwrite old
        // ones.
        mHeaderWidths = new HashMap<>();

        if (listIsEmpty()) {
            return;
        }

        Paint fontPaint = new Paint();
        // The scale is density plus one, so at density 2 text is measured three times wider
        // horizontally than at the default scale.
        fontPaint.setTextScaleX(density + 1);


        headers = new HashMap<Integer, String>();
        headers.put(-1, "");
        for (int i = 0; i < mFilteredVitalSignsRecords.size(); i++) {
            VitalSignsRecord rec = mFilteredVitalSignsRecords.get(i);
            try {
                // Records from today show only the time; older records show a short date and time.
                DateTime eventTime = rec.getEventTimeInLocaleFormat();
                if (isToday(eventTime)) {
                    headers.put(i, eventTime.toString(DateTimeFormat.mediumTime()));
                } else {
                    headers.put(i, eventTime.toString(DateTimeFormat.shortDateTime()));
                }
                // Header widths carry 25% extra, so text measuring 80 px gives a column 100 px
                // wide.
                addHeaderWidth(i, headers.get(i), fontPaint, 0.25f);
            } catch (Exception e) {
                Log.e(TAG, "error parsing received time [" + rec.getEventTime() + "]", e);
                if (!headers.containsKey(i)) {
                    headers.put(i, rec.getEventTime());
                }
            }
        }

        for (int i = 0; i < mParameters.size(); i++) {
            calculateDescriptionHeight(i, mParameters.get(i).getName(), fontPaint);
        }

        // Here i is the record (column) and j the value (row), matching the argument order of
        // calculateCellWidth(row, column, ...).
        for (int i = 0; i < mFilteredVitalSignsRecords.size(); i++) {
            for (int j = 0; j < mFilteredVitalSignsRecords.get(i).getValues().size(); j++) {
                calculateCellWidth(j, i, mFilteredVitalSignsRecords.get(i).getValues().get(j), fontPaint);
            }
        }
        notifyDataSetChanged();
    }

    public Integer getHeaderWidth() {
        if (mHeaderWidths.isEmpty()) {
            return 0;
        } else {
            // Returns the first value in HashMap iteration order, which is not tied to column 0.
            return (Integer) mHeaderWidths.values().toArray()[0];
        }
    }

    @Override
    public synchronized int getRowCount() {
        if (mFilteredVitalSignsRecords != null) {
            // The row count comes from the first filtered record alone, and getBody uses the same
            // row index on every other record.
            if (!mFilteredVitalSignsRecords.isEmpty() && mFilteredVitalSignsRecords.get(0).getValues() != null) {
                return mFilteredVitalSignsRecords.get(0).getValues().size();
            }
        }
        return 0;
    }

    @Override
    public synchronized int getColumnCount() {
        if (mFilteredVitalSignsRecords != null) {
            return mFilteredVitalSignsRecords.size();
        }
        return 0;
    }

    @Override
    public int getWidth(int column) {
        // column -1 is the label column
        if (column != -1) {
            if (!mHeaderWidths.isEmpty()) {
                if (mHeaderWidths.containsKey(column)) {
                    return mHeaderWidths.get(column);
                }
            }
            return (int) mDescWidth;
        } else {
            return (int) mDescWidth;
        }
    }

    @Override
    public int getHeight(int row) {
        if (!descriptionHeights.isEmpty() && descriptionHeights.containsKey(row)) {
            return descriptionHeights.get(row);
        } else {
            return (int) mBodyHeight;
        }
    }

    @Override
    public int getItemViewType(int row, int column) {
        // The corner cell (-1, -1) falls under type 0 and is drawn as a header; other cells in
        // column -1 are labels and everything else is body.
        if (row == -1) {
            return 0;
        }
        return column == -1 ? 1 : 2;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of distinct values getItemViewType returns (0, 1, 2).
        return 3;
    }

    @Override
    public View getView(int row, int column, View convertView, ViewGroup parent) {
        View view = null;
        // Any exception while building a cell is logged and null is returned for that cell.
        try {
            switch (getItemViewType(row, column)) {
                case 0:
                    view = getHeader(column, parent);
                    break;
                case 1:
                    view = getLabelColumn(row, parent);
                    break;
                case 2:
                    view = getBody(row, column, parent);
                    break;
                default:
                    Log.w(TAG, "Unknown View Type for Vital Signs Table: " + getItemViewType(row, column));
            }
        } catch (Exception e) {
            Log.e(TAG, "could not load view. row[" + row + "] column[" + column + "]", e);
        }
        return view;
    }

    private void calculateDescriptionHeight(int pos, String info, Paint paint) {
        // Wraps the parameter name to mDescWidth. A single line keeps mDescHeight; several lines
        // give font height × lines × density, plus the gap between mDescHeight and the font
        // height. Example: height 14, 3 lines, density 2 gives 84, plus 70 − 14 = 56, totalling
        // 140.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int height = (int) (metrics.descent - metrics.ascent);
        int cellHeight = (int) mDescHeight;
        TextPaint textPaint = new TextPaint(paint);

        StaticLayout myStaticLayout = new StaticLayout(info, textPaint, (int) mDescWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        int numberOfLines = myStaticLayout.getLineCount();
        if (numberOfLines > 1) {
            cellHeight = (int) (height * numberOfLines * density);
            if (mDescHeight - height > 0) {
                cellHeight += (mDescHeight - height);
            }
        }

        descriptionHeights.put(pos, cellHeight);
    }

    private void calculateCellWidth(int row, int column, VitalSignsValue value, Paint paint) {
        int buttonPadding = 22;
        if (value.getValue() == null || value.getValue().isEmpty())
            return;
        // Empty or null values leave the column width unchanged.
        int width = Math.round(paint.measureText(value.getValue()));

        Paint.FontMetrics metrics = paint.getFontMetrics();
        int cellHeight = (int) (metrics.descent - metrics.ascent);
        // This makes cellHeight at least mDescHeight, so a short font still counts one full
        // description height per line.
        if (mDescHeight - cellHeight > 0) {
            cellHeight += (mDescHeight - cellHeight);
        }

        // The 22 dp padding is converted to pixels and then multiplied by density again before
        // being added to the measured text width.
        int possibleWidth = (int) (width + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonPadding, mContext.getResources().getDisplayMetrics()) * density);
        // Counts how many single-line cells fit in the row; the column widens only when the padded
        // width exceeds the current width times that count. For example, with a row height of 140,
        // a cellHeight of 70 and a current width of 100, the column grows only past 200.
        int numberOfRows = (int) Math.ceil(getHeight(row) / (double) cellHeight);

        if (possibleWidth > getWidth(column) * numberOfRows) {
            mHeaderWidths.put(column, possibleWidth);
        }
    }

    private void addHeaderWidth(int col, String info, Paint paint, float multiplier) {
        float width = Math.round(paint.measureText(info));
        int possibleWidth = (int) (width + (multiplier * width));
        // Keeps the larger of the stored and the new width, so one column never shrinks within a
        // sizing pass.
        if (mHeaderWidths.containsKey(col)) {
            if (possibleWidth > mHeaderWidths.get(col))
                mHeaderWidths.put(col, possibleWidth);
        } else {
            mHeaderWidths.put(col, possibleWidth);
        }
    }

    private View getHeader(int column, ViewGroup parent) {
        View header = LayoutInflater.from(mContext).inflate(R.layout.vitalsigns_item_table_header, parent, false);
        if (column < 0) {
            // The corner cell hides the vs_t_d1 view.
            header.findViewById(R.id.vs_t_d1).setVisibility(View.GONE);
        }
        if (!listIsEmpty()) {
            TextView timeText = (TextView) header.findViewById(R.id.vs_text);
            // Column -1 maps to the empty header stored under key -1.
            timeText.setText(headers.get(column));
        }
        return header;
    }

    private View getLabelColumn(int row, ViewGroup parent) {
        View column = LayoutInflater.from(mContext).inflate(R.layout.vitalsigns_item_table_first, parent, false);

        // A row with no matching parameter keeps the layout's default label text.
        if (!mParameters.isEmpty() && mParameters.size() > row) {
            String description = mParameters.get(row).getName();
            TextView timeText = (TextView) column.findViewById(R.id.table_desc_value);
            timeText.setText(description);
        }
        return column;
    }

    private View getBody(int row, int column, ViewGroup parent) {
        View bodyView = LayoutInflater.from(mContext).inflate(R.layout.vitalsigns_table_item, parent, false);
        if (listIsEmpty())
            return bodyView;

        TextView value = (TextView) bodyView.findViewById(R.id.table_item_value);
        // The column picks the filtered record and the row picks its value; this assumes that
        // record has at least row + 1 values.
        VitalSignsValue currVal = mFilteredVitalSignsRecords.get(column).getValues().get(row);
        String val = currVal.getValue();
        if (val != null && !val.equals("")) {
            value.setVisibility(View.VISIBLE);
            value.setText(val);
        } else {
            value.setVisibility(View.GONE);
        }

        if (currVal.getValueAsImage() == null)
            return bodyView;

        ImageView idx = null;
        // With no text the image goes into image1; with text it goes into image2 and image1 is
        // hidden.
        if (val == null || val.isEmpty()) {
            idx = (ImageView) bodyView.findViewById(R.id.table_item_image1);
        } else {
            idx = (ImageView) bodyView.findViewById(R.id.table_item_image2);
            ((ImageView) bodyView.findViewById(R.id.table_item_image1)).setVisibility(View.GONE);
        }

        // An image key with no stored bitmap hides the chosen image view.
        Bitmap parametrImage = mImagesAndHashes.get(currVal.getValueAsImage());
        if (parametrImage != null) {
            idx.setVisibility(View.VISIBLE);
            idx.setImageDrawable(new BitmapDrawable(mContext.getResources(), parametrImage));
        } else {
            idx.setVisibility(View.GONE);
        }

        return bodyView;
    }

    synchronized void resetAll() {
        // Resets the filter and all data, but it does not recompute sizes or notify the table, and
        // headers keeps its last contents.
        mFilter = ParameterListDetailsFilter.Aperiodic;
        mHeaderWidths = new HashMap<>();
        descriptionHeights = new HashMap<>();
        mFilteredVitalSignsRecords = new ArrayList<>();
        mVitalSignsRecords = new ArrayList<>();
        mParameters = new ArrayList<>();
        mImagesAndHashes = new HashMap<>();
    }

    synchronized void updateVitalSigns(List<VitalSignsMessage> listOfMsgs) {
        if (listOfMsgs == null) {
            return;
        }

        for (VitalSignsMessage msg : listOfMsgs) {
            if (msg.getVitalSignsRecords() != null && !msg.getVitalSignsRecords().isEmpty()) {
                // Records are inserted at the front, but the sort below decides their final order.
                // Parameters are appended on every call without removing duplicates.
                mVitalSignsRecords.addAll(0, msg.getVitalSignsRecords());
            }
            if (msg.getImagesAndHashes() != null) {
                mImagesAndHashes.putAll(msg.getImagesAndHashes());
            }
            if (msg.getParameters() != null) {
                mParameters.addAll(msg.getParameters());
            }
        }
        // Sorts oldest first. An unparseable time sorts before every parsed one, so comparing null
        // with a parsed time yields -1, and two unparseable times compare equal.
        Collections.sort(mVitalSignsRecords, new Comparator<VitalSignsRecord>() {
            @Override
            public int compare(VitalSignsRecord m1, VitalSignsRecord m2) {
                LocalDateTime t1 = parsedEventTime(m1);
                LocalDateTime t2 = parsedEventTime(m2);
                if (t1 == null || t2 == null) {
                    return t1 == t2 ? 0 : (t1 != null ? 1 : -1);
                }
                return t1.compareTo(t2);
            }
        });
        // Filtering must run before sizing because determineViewSize reads only the filtered list.
        UpdateFilteredRequestList();
        determineViewSize();
    }

    boolean listIsEmpty() {
        return mFilteredVitalSignsRecords == null || mFilteredVitalSignsRecords.isEmpty();
    }

    /** The record's event time, or null where it cannot be parsed. */
    private static LocalDateTime parsedEventTime(VitalSignsRecord rec) {
        try {
            return DateTimeHelper.tryParseFromString(rec.getEventTime());
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isToday(DateTime dateTime) {
        // The current time is obtained as an ISO string and parsed back; if that parse yields
        // null, no date counts as today.
        DateTime nowDateTime = DateTimeHelper.parseFromISOToDateTime(DateTimeHelper.getDateTimeNowInIso8601());
        return (nowDateTime != null && dateTime.getDayOfYear() == nowDateTime.getDayOfYear() && dateTime.getYear() == nowDateTime.getYear());
    }

    synchronized void changeFilterMode(ParameterListDetailsFilter f) {
        mFilter = f;
        UpdateFilteredRequestList();
        determineViewSize();
    }

    synchronized void updateValidation(VitalSignsMessage message) {
        // Only the first record of the message is used, and its values replace those of the first
        // stored record with an equal validation id.
        if (message.getVitalSignsRecords().isEmpty()) {
            return;
        }
        VitalSignsRecord validationRecord = message.getVitalSignsRecords().get(0);
        // A null first record or a null validation id ends the update after logging.
        if (validationRecord == null || validationRecord.getValidationId() == null) {
            Log.e(TAG, "updateValidation: updated record or validationId is null");
            return;
        }
        if (message.getImagesAndHashes() != null) {
            mImagesAndHashes.putAll(message.getImagesAndHashes());
        }
        for (VitalSignsRecord ri : mVitalSignsRecords) {
            if (ri.getValidationId() != null && ri.getValidationId().contentEquals(validationRecord.getValidationId())) {
                // The filtered list holds the same record objects, so the new values appear there
                // too, but sizes are not recomputed and the table is not notified.
                ri.setValues(validationRecord.getValues());
                break;
            }
        }
    }
}
