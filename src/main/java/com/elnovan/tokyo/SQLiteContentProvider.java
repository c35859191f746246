/*
 * Abstract ContentProvider base that declares only a per-thread Boolean holder.
 */
package com.elnovan.tokyo;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

		private final ThreadLocal<Boolean> urisToNotify = new ThreadLocal<Boolean>();

}
