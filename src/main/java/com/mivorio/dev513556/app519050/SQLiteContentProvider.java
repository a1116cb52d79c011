package com.mivorio.dev513556.app519050;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by an SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * One flag per thread, so each caller tracks its own transaction state.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
