// A small stand-in written for this project, standing in for the TableFixHeaders library's
// BaseTableAdapter (com.inqbarna.tablefixheaders), with only the members the app calls.
package com.inqbarna.tablefixheaders.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the cells of a {@link com.inqbarna.tablefixheaders.TableFixHeaders}. Rows and columns
 * are counted from 0; row -1 is the fixed header row and column -1 the fixed first column, so
 * (-1, -1) is the corner cell. Every method that takes a row or column is also asked for -1.
 */
public abstract class BaseTableAdapter {
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Tells the table that counts, sizes or contents changed, so it lays out its cells again.
     */
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    /**
     * Number of body rows, not counting the header row.
     */
    public abstract int getRowCount();

    /**
     * Number of body columns, not counting the first column.
     */
    public abstract int getColumnCount();

    /**
     * Width in px of a column, -1 included.
     */
    public abstract int getWidth(int column);

    /**
     * Height in px of a row, -1 included.
     */
    public abstract int getHeight(int row);

    /**
     * View type of a cell, from 0 to getViewTypeCount() - 1. Views are only recycled within a type.
     */
    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();

    /**
     * The view of a cell. convertView is a cell of the same type that scrolled out, or null.
     */
    public abstract View getView(int row, int column, View convertView, ViewGroup parent);
}
