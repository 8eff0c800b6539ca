/*
 * Orders alarm notifications so that a higher priority value comes first, and among equal
 * priorities the later announce time comes first.
 */
package com.philips.guardian.cache;

import com.philips.guardian.comm.messages.AlarmNotification;

import java.util.Comparator;

public class DemoMessageComparator implements Comparator<AlarmNotification> {
    @Override
    public int compare(AlarmNotification m1, AlarmNotification m2) {
        // Compare priority
        int c = comparePriority(m2, m1);
        if (c == 0) { // Compare time
            c = compareAnnounceTime(m2, m1);
        }
        return c;
    }

    private int comparePriority(AlarmNotification alarm1, AlarmNotification alarm2) {
        return alarm1.getPriority() - alarm2.getPriority();
    }

    private int compareAnnounceTime(AlarmNotification alarm1, AlarmNotification alarm2) {
        return alarm1.getAnnounceTime().compareTo(alarm2.getAnnounceTime());
    }
}
