/*
 * Supplies items page by page; the paging list view calls next() for each page.
 */
package net.obtelio.android.plv;

import java.util.List;

/**
 * data source interface
 * @param <T>
 */
public interface PagenationDataSource<T> {
	
	public final static int DEFAULT_PAGE_COUNT = 10;
	
	public List<T> next();
	
	public List<T> next(int count);
	
	public void setPageCount(int count);
	
	public int getTotalCount();
	
}
