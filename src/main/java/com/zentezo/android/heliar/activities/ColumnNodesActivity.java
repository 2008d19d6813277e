/*
 * Shows the content nodes of one column as a paged list under the column's title. Every onResume
 * runs refreshUIAndData, which initialises ContextFactory, finds the root layout, reads the column
 * id and position from the launching Intent, sets the title from the column config at that
 * position, then appends a PagenationListView. That list pulls rows through ColumnDataSource,
 * which queries PubManager in pages of 50 by column id, and ContentNodeDataSourceMapper turns each
 * ContentNode into one row's values.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.config.PubConfig;
import com.zentezo.android.heliar.pub.config.PubConfigColumn;
import com.zentezo.android.heliar.pub.vo.ContentNode;
import com.zentezo.android.heliar.utils.ContextFactory;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obtelio.android.plv.PagenationDataSource;
import net.obtelio.android.plv.PagenationDataSourceMapper;
import net.obtelio.android.plv.PagenationListView;
import net.obtelio.android.plv.PagenationListViewPropertiesHandler;

public class ColumnNodesActivity extends Activity implements DataActivity{
	
	public static final String INTENT_EXTRA_DATA_COLUMN_ID = "columnId";
	public static final String INTENT_EXTRA_DATA_COLUMN_POSIION = "columnPosition";
	
	private LinearLayout rootView;
	/**
	 * Renders each node's date as four-digit year, two-digit month and two-digit day with the
	 * pattern's literal separators; used by ContentNodeDataSourceMapper.map.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy年MM月dd日");
	
	/**
	 * Column whose nodes are listed; passed to every PubManager count and page query.
	 */
	private long columnId = 0;
	//根据产品列表，获取当前点击的栏目信息
	private int position = 0; 
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the title and list on every resume, including the first one after onCreate, so
		// the Intent extras are read again each time.
		refreshUIAndData();
	}

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.heliar_ui_column_content_nodes);
        
    }

	@Override
	public void refreshUIAndData() {
		// Order matters: rootView must be found before renderContentNodeList adds to it, and
		// initColumnInfo must fill columnId and position before the title and the data source use
		// them.
		initContext();
		
		findRootView();
		
		initColumnInfo();
		
		renderColumnTitle();
		
		renderContentNodeList();	
		
	}
	
	/**
	 * 渲染产品的数据列表
	 */
	public void renderContentNodeList(){
		ColumnDataSource dataSource = new ColumnDataSource();
		ContentNodeDataSourceMapper dataSourceMapper = new ContentNodeDataSourceMapper();
		// Each row is inflated from the single-node layout; the data source supplies pages of
		// ContentNode and the mapper supplies per-row values keyed by getFrom and bound to the
		// view ids from getTo.
		PagenationListView<ContentNode> listView = new PagenationListView<ContentNode>(this, R.layout.heliar_ui_column_content_node, dataSource, dataSourceMapper);
		
		listView.setListViewPropertiesHandler(new PagenationListViewPropertiesHandler() {
			public void setProperties(ListView listview) {
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				listview.setLayoutParams(lp);
				//取消默认的Selector
				listview.setSelector(getResources().getDrawable(R.drawable.list_view_empty_selector));
				// A cache colour hint of 0 (transparent) keeps the list from painting a solid
				// background colour while it scrolls.
				listview.setCacheColorHint(0);
			}
		});
		
		// The list of an earlier resume is replaced, not stacked
		rootView.removeAllViews();
		rootView.addView(listView.getView());
	}
	
	private void initContext() {
		ContextFactory.init(this);
	}
	
	private void findRootView(){
		this.rootView = (LinearLayout)findViewById(R.id.columnContentNodesRootView);
	}
	
	private void initColumnInfo(){
		Intent intent = this.getIntent();
		// getIntExtra yields an int that is widened into the long field; with no extras both
		// values stay 0, which selects the first configured column.
		this.columnId = intent.getIntExtra(INTENT_EXTRA_DATA_COLUMN_ID, 0);
		this.position = intent.getIntExtra(INTENT_EXTRA_DATA_COLUMN_POSIION, 0);
		
	}
	
	private void renderColumnTitle(){
		// position indexes the list of configured columns; a position outside that list makes
		// List.get throw.
		PubConfigColumn pubConfigColumn = PubConfig.getInstance().getPubConfigColumns().get(position);
		TextView columnTitleView = (TextView)findViewById(R.id.columnTitle);
		columnTitleView.setText(pubConfigColumn.getTitle());
	}
	

	/**
	 * 栏目报纸数据分页填充
	 */
	class ColumnDataSource implements PagenationDataSource<ContentNode>{
		
		/**
		 * Null means not yet queried; the count is fetched once from PubManager and then reused
		 * for this data source's life.
		 */
		private Integer totalCount = null;
		private int page = 0;
		/**
		 * Page size in rows, used both as the row limit of each query and to compute the start
		 * row.
		 */
		private int offset = 50;

		@Override
		public int getTotalCount() {
			if(totalCount==null){
				totalCount = PubManager.getInstance().getContentNodeCountByColumn(columnId);
			}
			return totalCount;
		}

		@Override
		public List<ContentNode> next() {
			List<ContentNode> list = null;
			// Loads the page starting at page*offset while that start does not pass the total.
			// With 120 nodes: page 0 reads from row 0, page 1 from 50, page 2 from 100, then page
			// 3 would start at 150 > 120, so null is returned to signal no more data.
			if(page*offset <= getTotalCount()){
				list = PubManager.getInstance().getContentNodesByColumn(columnId, page*offset, offset);
				page++;
			}
			return list;
		}

		@Override
		public List<ContentNode> next(int pageNumber) {
			// Reloads from row 0 for offset*page rows, which covers every page fetched so far;
			// with page 2 this asks for up to 100 rows.
			return PubManager.getInstance().getContentNodesByColumn(columnId, 0, offset*page);
		}

		@Override
		public void setPageCount(int intpageNumber) {
			// Sets the counter that next() uses as the next start page and next(int) uses for the
			// row count.
			this.page = intpageNumber;
		}
		
	}
	
	/**
	 * 报纸内容节点数据填充
	 */
	class ContentNodeDataSourceMapper implements PagenationDataSourceMapper<ContentNode>{

		public static final String CONTENT_NODE_TITLE = "contentNodeTitle";
		
		public static final String CONTENT_NODE_CONTENT = "contentNodeContent";
		
		public static final String CONTENT_NODE_DATE = "contentNodeDate";
		
		@Override
		public String[] getFrom() {
			// These keys must line up by index with the view ids from getTo: title, content, date.
			return new String[]{CONTENT_NODE_TITLE, CONTENT_NODE_CONTENT, CONTENT_NODE_DATE};
		}

		@Override
		public Map<String, ?> map(ContentNode t) {
			Map<String, CharSequence> rowMap = new HashMap<String, CharSequence>();
			
			rowMap.put(CONTENT_NODE_TITLE, t.getTitle());
			// The content is converted from HTML into styled text so the row's TextView renders
			// the markup instead of showing tags.
			rowMap.put(CONTENT_NODE_CONTENT, Html.fromHtml(t.getContent()));
			String contentNodeDate = dateFormatter.format(t.getDate());
			rowMap.put(CONTENT_NODE_DATE, contentNodeDate);
			
			return rowMap;
		}

		@Override
		public int[] getTo() {
			return new int[]{ R.id.contentNodeTitle, R.id.contentNodeContent, R.id.contentNodeDate };
		}
	} 
	 
}
