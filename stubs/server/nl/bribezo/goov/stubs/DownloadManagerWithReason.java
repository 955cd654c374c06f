/*
 * Stand-in for the reason column of the phone's download service: Robolectric's DownloadManager
 * answers 0 for every COLUMN_REASON, so a failed download could not tell the app why. Phone sets
 * the reason of each download it does. Registered in robolectric.properties.
 */
package nl.bribezo.goov.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(DownloadManager.class)
public class DownloadManagerWithReason extends ShadowDownloadManager {

    private static final Map<DownloadManager.Request, Integer> reasons = Collections.synchronizedMap(new WeakHashMap<>());

    static void setReason(DownloadManager.Request request, int reason) {
        reasons.put(request, reason);
    }

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                if (column != getColumnIndex(DownloadManager.COLUMN_REASON)) return super.getInt(column);
                Integer reason = reasons.get(getRequest(getLong(getColumnIndex(DownloadManager.COLUMN_ID))));
                return reason == null ? 0 : reason;
            }
        };
    }
}
