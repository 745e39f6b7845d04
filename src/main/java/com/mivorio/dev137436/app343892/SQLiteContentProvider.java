/*
 * Abstract ContentProvider base that keeps one Boolean flag per thread.
 */
package com.mivorio.dev137436.app343892;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
