/*
 * Holds one configured category: its id, the match string used to recognise it in a title, its
 * display title, the name of its analyzer, and unread and total counts that are set from outside
 * and reset by zeroCount. Its columns are kept in insertion order and matched against a title by
 * substring.
 */
package com.zentezo.android.heliar.pub.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PubConfigCategory
  {
    private int id;

    private String matchString;

    private String title;

    private String analyzerName;
    
    private int unreadPubCount = 0;
    
    private int totalPubCount = 0;
    
    
    /**
     * A LinkedHashMap keyed by match string, so iteration follows the order columns were added;
     * re-adding a match string replaces the column but keeps its original position.
     */
    private Map<String, PubConfigColumn> columns = new LinkedHashMap<String, PubConfigColumn>();
    
    
    @Override
    public String toString()
    {
        return "PubConfigCategory [id=" + id + ", matchString=" + matchString + ", title=" + title + ", analyzerName="
                + analyzerName + "]";
    }

    public void addColumn(PubConfigColumn column)
    {
        // A column whose match string equals an existing one replaces it in the map.
        columns.put(column.getMatchString(), column);
    }
    
    public Map<String, PubConfigColumn> getColumns()
    {
        return columns;
    }
    
    /**
     * Returns the first column, in insertion order, whose match string occurs anywhere in the
     * title, or null when none does; a null title throws as soon as there is a column to test.
     */
    public PubConfigColumn findPubConfigColumn(String title)
    {
        PubConfigColumn column = null;
        Set<String> columnMatchStrings = columns.keySet();

        for (String columnMatchString : columnMatchStrings)
        {
            if (title.contains(columnMatchString))
            {
                column = columns.get(columnMatchString);
                return column;
            }
        }
        return column;
    }
    
    /**
     * Only the counts are reset; id, titles and columns are kept.
     */
    public void zeroCount()
    {
        unreadPubCount = 0;
        totalPubCount = 0;
    }
    
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getMatchString()
    {
        return matchString;
    }

    public void setMatchString(String matchString)
    {
        this.matchString = matchString;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAnalyzerName()
    {
        return analyzerName;
    }

    public void setAnalyzerName(String analyzerName)
    {
        this.analyzerName = analyzerName;
    }

    public int getUnreadPubCount()
    {
        return unreadPubCount;
    }

    public void setUnreadPubCount(int unreadPubCount)
    {
        this.unreadPubCount = unreadPubCount;
    }

    public int getTotalPubCount()
    {
        return totalPubCount;
    }

    public void setTotalPubCount(int totalPubCount)
    {
        this.totalPubCount = totalPubCount;
    }
    
  }
