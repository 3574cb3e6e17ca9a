/*
 * An abstract ContentProvider base that keeps one Boolean per thread in a ThreadLocal.
 */
package com.mivorio.dev540689.app539132;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> transactionState = new ThreadLocal<Boolean>();

}
