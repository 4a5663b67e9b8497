package net.rendavo.cheikhabdelhamidkichk;

import android.content.ContentProvider;

/**
 * {@link ContentProvider} based on a SQLite database.
 *
 */ 
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * One flag per thread, so transaction state on one thread does not affect another.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
