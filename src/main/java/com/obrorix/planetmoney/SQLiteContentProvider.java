/*
 * Declares an abstract content provider base holding a per-thread Boolean flag.
 */
package com.obrorix.planetmoney;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
