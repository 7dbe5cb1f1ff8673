/*
 * Stands in for DownloadManager.query under Robolectric, serving rows from a static list and
 * filtering them the way a Query asks. add appends a row and stores its id under the article id in
 * the app's download preferences. Code that looks up an article's download therefore finds that id
 * and then queries it here. Rows stay for the whole test and are cleared by the resetter.
 */
package net.ixdenor.guankaoguanxue;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.ixdenor.guankaoguanxue.util.AppUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's download provider, as the tests set it up: rows with every column the app reads,
 * queried by id and status. Robolectric's own DownloadManager lacks some of those columns.
 */
@Implements(DownloadManager.class)
public class ShadowDownloads {
    /**
     * The column order matches the arrays built in add. The article id goes under
     * COLUMN_DESCRIPTION.
     */
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP};
    private static final List<Object[]> rows = new ArrayList<>();

    /** A download of the article, recorded in the download preferences as the app reads them. */
    static void add(String articleId, String title, String mediaType, int status, String localUri) {
        // Ids start at 1 and follow insertion order. A second add for the same article gets a new
        // id and overwrites the preference, so lookups by article reach only the newer row.
        long id = rows.size() + 1;
        // Every row reports 2048 bytes and the same timestamp.
        rows.add(new Object[]{id, title, articleId, mediaType, status, localUri, 2048L, 1764576000000L});
        RuntimeEnvironment.getApplication().getSharedPreferences(AppUtil.SHARED_PREFERENCES_DOWNLOAD, Context.MODE_PRIVATE)
                .edit().putLong(articleId, id).commit();
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) throws Exception {
        // A Query keeps its filters in private fields, which are read by reflection. A null mIds
        // means no id filter, and a null mStatusFlags means any status.
        long[] ids = (long[]) field(query, "mIds");
        Integer status = (Integer) field(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            boolean idMatches = ids == null;
            for (int i = 0; ids != null && i < ids.length; i++) {
                idMatches |= ids[i] == (Long) row[0];
            }
            // Status is matched as a bit mask, so a query for STATUS_SUCCESSFUL skips a row marked
            // STATUS_RUNNING.
            if (idMatches && (status == null || (status & (Integer) row[4]) != 0)) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Robolectric calls this between tests, so rows added in one test are not seen by the next.
     */
    @Resetter
    public static void reset() {
        rows.clear();
    }
}
