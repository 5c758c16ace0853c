/* Stand-in for WorkManager's work database under the names its callers use: a SQLite database. */
package androidx.work.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import g1.r_2;

public abstract class WorkDatabase extends SQLiteOpenHelper {
    protected WorkDatabase(Context context, String name) {
        super(context, name, null, 1);
    }

    /** Opens the database before a query. */
    public void b() {
        getReadableDatabase();
    }

    public Cursor m(r_2 query) {
        return getReadableDatabase().rawQuery(query.sql, query.args);
    }
}
