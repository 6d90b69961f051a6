/*
 * Abstract content provider base that keeps one Boolean flag per thread.
 */
package com.mivorio.dev137436.app236640;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
