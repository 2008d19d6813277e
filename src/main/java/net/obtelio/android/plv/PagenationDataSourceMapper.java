/*
 * Turns each item into a map of named values for the list adapter.
 */
package net.obtelio.android.plv;

import java.util.Map;

/**
 * Mapper interface
 * @param <T>
 */
public interface PagenationDataSourceMapper<T> {
	public String[] getFrom();
	public int[] getTo();
	public Map<String, ?> map(T value);
}
