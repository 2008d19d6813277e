/*
 * Builds a ListView that loads items one page at a time as the user scrolls to its end. getView
 * creates the list, applies an optional properties handler, builds an adapter from the first page,
 * and attaches the click, long-click and scroll listeners. Each page from the data source is
 * turned into maps by the mapper and appended to allData, the single list handed to the adapter,
 * so pages accumulate. onScroll records the last visible index, and onScrollStateChanged uses it
 * to add the foot view and fetch another page. Listeners, the handler and the mapper must be set
 * before getView for it to use them.
 */
package net.obtelio.android.plv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zentezo.android.heliar.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the list's scroll listener so it can track the last visible row.
 */
public class PagenationListView<T> implements AbsListView.OnScrollListener{
	
	private Context context;
	// ListView List Item ID
	private int listItemLayoutId;
	// foot view layout ID
	private int listFootViewLayoutId;
	// dataSource
	private PagenationDataSource<T> dataSource = null;
	// data source mapper
	private PagenationDataSourceMapper<T> dataSourceMapper = null;
	// on item click listener
	private AdapterView.OnItemClickListener itemClickListener;
	// on item long click listener
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	// listView properties handler
	private PagenationListViewPropertiesHandler listViewPropertiesHandler = null;
	// list view
	private ListView listView = null;
	// adapter
	private PagenationListAdapter adapter = null;
	// foot view
	private View footView = null;
	// last item num
	private int lastItem = 0;
	// all data
	private List<Map<String, ?>> allData = new LinkedList<Map<String, ?>>();

	/**
	 * constructor for default foot view
	 * @param context
	 * @param listItemLayoutId
	 * @param datasource
	 * @param dataSourceMapper
	 */
	public PagenationListView(Context context, int listItemLayoutId, PagenationDataSource<T> datasource, PagenationDataSourceMapper<T> dataSourceMapper){
		// Uses the same layout resource as PagationListViewConstant.DEFAULT_FOOT_VIEW.
		initMemberProperties(context, listItemLayoutId, R.layout.pagenation_list_view_default_foot_view, datasource, dataSourceMapper);
	}
	
	/**
	 * constructor
	 * @param context
	 * @param listItemLayoutId
	 * @param listFootViewLayoutId
	 * @param datasource
	 * @param dataSourceMapper
	 */
	public PagenationListView(Context context, int listItemLayoutId, int listFootViewLayoutId, PagenationDataSource<T> datasource, PagenationDataSourceMapper<T> dataSourceMapper){
		initMemberProperties(context, listItemLayoutId, listFootViewLayoutId, datasource, dataSourceMapper);
	}
	
	/**
	 * get view
	 * @return
	 */
	public View getView(){
		// The ListView is created only once, but each call builds a new adapter, and building it
		// fetches another page into allData.
		createListView();
		setListViewProperties();
		// The properties handler sees the list before any adapter or listener is attached.
		createPagenationAdpater();
		// Listeners are read from the fields here, so a setter called after getView does not reach
		// the list.
		addOnClickListener();
		addLongClickListener();
		bindAdapter();
		bindScollListener();
		return this.listView;
	}
	
	private void bindScollListener(){
		this.listView.setOnScrollListener(this);
	}
	
	private void bindAdapter(){
		this.listView.setAdapter(this.adapter);
	}
	
	private void addLongClickListener(){
		this.listView.setOnItemLongClickListener(this.itemLongClickListener);
	}
	
	private void addOnClickListener(){
		this.listView.setOnItemClickListener(this.itemClickListener);
	}
	
	private void createPagenationAdpater(){
		// getDataList runs first, so the adapter starts with the first page and keeps a reference
		// to allData.
		this.adapter = new PagenationListAdapter(this.context, this.getDataList(), this.listItemLayoutId, this.getFrom(), this.getTo());
	}
	
	private void setListViewProperties(){
		if(this.listViewPropertiesHandler != null){
			this.listViewPropertiesHandler.setProperties(listView);
		}
	}
	
	/**
	 * The foot view is inflated on first use with no parent and then cached, so a later foot
	 * layout ID change is ignored.
	 */
	private View getFootView(){
		if(this.footView == null){
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.footView = inflater.inflate(this.listFootViewLayoutId, null);
		}
		return this.footView;
	}
	private void addListViewFootView(){
		// The end of the list is reached many times, so this check keeps the foot view from being
		// added more than once.
		if(this.listView.getFooterViewsCount() == 0){
			this.listView.addFooterView(getFootView());
		}
	}
	
	private void createListView(){
		if(this.listView == null){
			this.listView = new ListView(this.context);
			this.listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			this.listView.setFastScrollEnabled(true);
		}
	}
	
	private void initMemberProperties(Context context, int listItemLayoutId, int listFootViewLayoutId, PagenationDataSource<T> datasource, PagenationDataSourceMapper<T> dataSourceMapper){
		this.context = context;
		this.dataSource = datasource;
		this.listItemLayoutId = listItemLayoutId;
		this.listFootViewLayoutId = listFootViewLayoutId;
		this.dataSourceMapper = dataSourceMapper;
	}

	private String[] getFrom(){
		// Requires a non-null mapper, since there is no null check here or in getTo.
		return this.dataSourceMapper.getFrom();
	}
	
	private int[] getTo(){
		return this.dataSourceMapper.getTo();
	}
	
	private List<Map<String, ?>> getDataList(){
		// Each call pulls the next page; a null page appends nothing. Both branches return the
		// same allData object, e.g. after two pages of 10 it holds 20 maps.
		List<T> list = this.dataSource.next();
		if(list != null){
			for(T t : list){
				this.allData.add(this.mapData(t));
			}
			return this.allData;
		}
		return allData;
	}
	
	private Map<String, ?> mapData(T t){
		return this.dataSourceMapper.map(t);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible row; with first 5 and 8 visible it is 12. With 10 rows and no
		// footer, the end test in onScrollStateChanged matches at 9.
		this.lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Runs when scrolling stops, so each time the list rests on its last row (the foot view
		// once it is added) one more page is requested.
		if(scrollState == SCROLL_STATE_IDLE && this.lastItem == (this.listView.getCount() - 1)){
			// The cached foot view is added the first time the end is reached.
			addListViewFootView(); // add footview
			// The same allData list is passed, now holding the newly appended page.
			adapter.refreshData(this.getDataList()); // refresh data
		}
	}
	
	public int getListItemLayoutId() {
		return listItemLayoutId;
	}

	public void setListItemLayoutId(int listItemLayoutId) {
		this.listItemLayoutId = listItemLayoutId;
	}

	public PagenationDataSource<T> getDataSource() {
		return dataSource;
	}

	/**
	 * getDataList reads this field on every load, so a new source is used for the next page.
	 */
	public void setDataSource(PagenationDataSource<T> dataSource) {
		this.dataSource = dataSource;
	}

	public AdapterView.OnItemClickListener getItemClickListener() {
		return itemClickListener;
	}

	public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public AdapterView.OnItemLongClickListener getItemLongClickListener() {
		return itemLongClickListener;
	}

	public void setItemLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}

	public int getListFootViewLayoutId() {
		return listFootViewLayoutId;
	}

	/**
	 * Has effect only if the foot view has not been inflated yet.
	 */
	public void setListFootViewLayoutId(int listFootViewLayoutId) {
		this.listFootViewLayoutId = listFootViewLayoutId;
	}

	public PagenationDataSourceMapper<T> getDataSourceMapper() {
		return dataSourceMapper;
	}

	public void setDataSourceMapper(PagenationDataSourceMapper<T> dataSourceMapper) {
		this.dataSourceMapper = dataSourceMapper;
	}

	public PagenationListViewPropertiesHandler getListViewPropertiesHandler() {
		return listViewPropertiesHandler;
	}

	public void setListViewPropertiesHandler(PagenationListViewPropertiesHandler listViewPropertiesHandler) {
		this.listViewPropertiesHandler = listViewPropertiesHandler;
	}
	
}
