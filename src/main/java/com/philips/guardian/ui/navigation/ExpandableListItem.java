package com.philips.guardian.ui.navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the two-level drawer list. A HEADING carries its label and a SubType and holds the
 * CHILD items of its group in {@link #children}; a CHILD carries its value (a GenericPatient).
 * NONE is returned for positions outside the list.
 *
 * @param <T> type of the carried value
 */
public class ExpandableListItem<T> {

    public enum Type {
        HEADING(0),
        CHILD(1),
        NONE(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * The value is used as a view type by the list adapters.
         */
        public int getValue() {
            return value;
        }

        /**
         * Unknown values give NONE.
         */
        public static Type fromInt(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    public enum SubType {
        MYPATIENTS,
        ALLPATIENTS,
        NONE
    }

    /**
     * Items below a heading. Only read while the heading is expanded.
     */
    public final List<Object> children = new ArrayList<>();

    /**
     * Expanded by default; the drawer restores the stored state per SubType.
     */
    public boolean isCollapsed = false;

    private final T value;
    private final Type type;
    private final SubType subType;

    public ExpandableListItem(T value, Type type) {
        this(value, type, SubType.NONE);
    }

    public ExpandableListItem(T value, Type type, SubType subType) {
        this.value = value;
        this.type = type;
        this.subType = subType;
    }

    public T getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }

    public SubType getSubType() {
        return subType;
    }
}
