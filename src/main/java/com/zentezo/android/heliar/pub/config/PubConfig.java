/*
 * Loads category, column and analyzer definitions once from the pubConfig.xml classpath resource
 * and answers lookups against them. The constructor runs the whole parse: analyzers are read
 * first, then each category with its nested columns, and each parsed object is filed into the
 * lookup maps and lists. A raw title is mapped to a category by substring match, and the
 * category's analyzer name is mapped to an analyzer instance, with default entries used when
 * nothing matches. Any failure during the parse is logged and swallowed, so the maps hold whatever
 * was filed before the failure.
 */
package com.zentezo.android.heliar.pub.config;

import android.util.Log;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.pub.analyzer.PubAnalyzer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PubConfig
  {
    private static final String TAG_ANALYZER = "Analyzer";

    private static final String ATTR_ANALYZER_CLASS = "class";

    private static final String ATTR_ANALYZER_NAME = "name";

    private static final String TAG_CATEGORY = "Category";

    private static final String ATTR_CATEGORY_ID = "id";

    private static final String ATTR_CATEGORY_MATCH_STRING = "matchString";

    private static final String ATTR_CATEGORY_TITLE = "title";

    private static final String ATTR_CATEGORY_ANALYZER = "analyzer";

    private static final String TAG_COLUMN = "Column";

    private static final String ATTR_COLUMN_ID = "id";

    private static final String ATTR_COLUMN_MATCH_STRING = "matchString";

    private static final String ATTR_COLUMN_TITLE = "title";

    public static final String DEFAULT_PUB_ANALYZER_NAME = "DEFAULT_ANALYZER";

    public static final String DEFAULT_PUB_CATEGORY = "UNCATEGORY";

    private static final String PUB_CONFIG_FILE = "/pubConfig.xml";

    /**
     * Keyed by each category's match string, so a later category with the same match string
     * replaces the earlier one here while both stay in categoryList.
     */
    private Map<String, PubConfigCategory> categories = new HashMap<String, PubConfigCategory>();

    /**
     * Keyed by the analyzer's name attribute; a later Analyzer element with a duplicate name
     * replaces the earlier entry.
     */
    private Map<String, PubConfigAnalyzer> analyzers = new HashMap<String, PubConfigAnalyzer>();
    
    /**
     * Column ids already seen during the parse, shared across all categories so that
     * pubConfigColumns gets one column per id.
     */
    private Set<Integer> simpleColumnMergeFilter;
    /**
     * Keyed by category id; with duplicate ids the category parsed last wins.
     */
    private Map<Integer, PubConfigCategory> categoryIdMap = new HashMap<Integer, PubConfigCategory>();
    /**
     * Columns across all categories in document order, keeping only the first column seen for each
     * id.
     */
    private List<PubConfigColumn> pubConfigColumns = new LinkedList<PubConfigColumn>();
    private List<PubConfigCategory> categoryList = new LinkedList<PubConfigCategory>();

    /**
     * Lazily created by getInstance, which holds the class lock, so only one PubConfig is built.
     */
    private static PubConfig instance = null;

    /**
     * Private so that instances come only from getInstance; all parsing happens here, before any
     * lookup can run.
     */
    private PubConfig()
    {
        parsePubConfig();
    }

    /**
     * Creates the seen-ids set on first use and empties it, so the duplicate check starts fresh
     * for a parse.
     */
    private void initColumnMergeFilter()
    {
        if (simpleColumnMergeFilter == null)
        {
            simpleColumnMergeFilter = new HashSet<Integer>();
        }
        
        simpleColumnMergeFilter.clear();
        
    }
    
    // Returns true if a column with this id was already seen; otherwise records it.
    private boolean isMergeColumn(int columnId)
    {
        boolean result = false;
        
        if (simpleColumnMergeFilter.contains(columnId))
        {
            result = true;
        }
        else
        {
            simpleColumnMergeFilter.add(columnId);
        }
        
        return result;
    }

    /**
     * Returns the live internal list, not a copy, so callers see and can change the shared state.
     */
    public List<PubConfigColumn> getPubConfigColumns()
    {
        return pubConfigColumns;
    }

    /**
     * Resets the unread and total counts of every category in categoryList; categories only
     * reachable by duplicate match string are included, since the list keeps them all.
     */
    public void categoryZeroCount()
    {
        for (PubConfigCategory category : categoryList)
        {
            category.zeroCount();
        }
    }

    /**
     * Two-step lookup: title to category by match string, then that category's analyzer name to an
     * analyzer, falling back to the default analyzer for an unknown name.
     */
    public PubAnalyzer getPubAnalyzerByRawTitle(String rawTitle)
    {
        PubConfigCategory pubConfigCategory = getPubConfigCategory(rawTitle);
        return getPubAnalyzer(pubConfigCategory.getAnalyzerName());
    }

    public PubConfigCategory getPubConfigCategory(Integer pubConfigCategoryId)
    {
        return categoryIdMap.get(pubConfigCategoryId);
    }
    

    /**
     * The search runs over the HashMap's key set, so when several match strings occur in the
     * title, which one wins depends on hash order, not on their order in the XML.
     */
    public PubConfigCategory getPubConfigCategory(String rawTitle)
    {
        PubConfigCategory pubConfigCategory = null;
        Set<String> matchStrings = categories.keySet();

        // A null or empty title is replaced with the application's default subject before
        // matching, so it can still hit a configured category.
        if (rawTitle == null || rawTitle.equals(""))
        {
            rawTitle = Heliar.defaultSubjectForMMS;
        }
        for (String matchString : matchStrings)
        {
            if (rawTitle.contains(matchString))
            {
                pubConfigCategory = categories.get(matchString);

                return pubConfigCategory;
            }
        }
        // Reached only when no category matches; falls back to the default category.
        pubConfigCategory = categories.get(DEFAULT_PUB_CATEGORY);
        return pubConfigCategory;
    }
    
    public List<PubConfigCategory> getPubConfigCategoryList()
    {
        return categoryList;
    }

    /**
     * An unknown or null name is not an error here: it selects the analyzer registered under
     * DEFAULT_PUB_ANALYZER_NAME.
     */
    public PubAnalyzer getPubAnalyzer(String name)
    {
        PubConfigAnalyzer pubConfigAnalyzer = null;

        if (analyzers.containsKey(name))
        {
            pubConfigAnalyzer = analyzers.get(name);
        }
        else
        {
            pubConfigAnalyzer = analyzers.get(DEFAULT_PUB_ANALYZER_NAME);
        }

        return pubConfigAnalyzer.getPubAnalyzer();
    }

    /**
     * Analyzers are parsed before categories; categories only store an analyzer name, which is
     * resolved later by getPubAnalyzer.
     */
    private void parsePubConfig()
    {
        try
        {
            initColumnMergeFilter();
            Element pubConfigRootElement = getPubConfigRootElement();
            parsePubConfigAnalyzers(pubConfigRootElement);
            parsePubConfigCategories(pubConfigRootElement);
        }
        catch (Exception e)
        {
            Log.e("Heliar-Log", e.getMessage(), e);
        }
    }

    private Element getPubConfigRootElement() throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The leading slash makes the lookup relative to the classpath root rather than to this
        // class's package.
        Document dom = builder.parse(getClass().getResourceAsStream(PUB_CONFIG_FILE));
        Element pubConfigRootElement = dom.getDocumentElement();

        return pubConfigRootElement;
    }

    private void parsePubConfigAnalyzers(Element pubConfigRootElement) throws IllegalAccessException,
            InstantiationException, ClassNotFoundException
    {
        // getElementsByTagName returns every matching descendant in document order, not only
        // direct children of the root.
        NodeList analyzerElements = pubConfigRootElement.getElementsByTagName(TAG_ANALYZER);

        for (int i = 0; i < analyzerElements.getLength(); i++)
        {
            Element analyzerElement = (Element) analyzerElements.item(i);
            PubConfigAnalyzer pubConfigAnalyzer = parsePubConfigAnalyzer(analyzerElement);
            analyzers.put(pubConfigAnalyzer.getName(), pubConfigAnalyzer);
        }
    }

    private PubConfigAnalyzer parsePubConfigAnalyzer(Element analyzerElement) throws IllegalAccessException,
            InstantiationException, ClassNotFoundException
    {
        String analyzerName = analyzerElement.getAttribute(ATTR_ANALYZER_NAME);
        String analyzerClass = analyzerElement.getAttribute(ATTR_ANALYZER_CLASS);
        PubConfigAnalyzer pubConfigAnalyzer = new PubConfigAnalyzer();
        pubConfigAnalyzer.setName(analyzerName);
        pubConfigAnalyzer.setClassname(analyzerClass);
        // Each analyzer class must be a PubAnalyzer with a public no-argument constructor; a
        // failure here throws and ends the whole parse.
        PubAnalyzer pubAnalyzer = (PubAnalyzer) Class.forName(analyzerClass).newInstance();
        pubConfigAnalyzer.setPubAnalyzer(pubAnalyzer);

        return pubConfigAnalyzer;
    }

    private void parsePubConfigCategories(Element pubConfigRootElement)
    {
        NodeList categoryElements = pubConfigRootElement.getElementsByTagName(TAG_CATEGORY);

        for (int i = 0; i < categoryElements.getLength(); i++)
        {
            Element categoryElement = (Element) categoryElements.item(i);
            PubConfigCategory pubConfigCategory = parsePubConfigCategory(categoryElement);
            // Columns are attached before the category is cached, so the category is complete when
            // it becomes visible in the maps.
            parsePubConfigColumns(pubConfigCategory, categoryElement);
            loadPubConfigCategoryCache(pubConfigCategory);

        }
    }

    private void parsePubConfigColumns(PubConfigCategory pubConfigCategory, Element categoryElement)
    {
        NodeList columnElements = categoryElement.getElementsByTagName(TAG_COLUMN);

        for (int j = 0; j < columnElements.getLength(); j++)
        {
            Element columnElement = (Element) columnElements.item(j);
            PubConfigColumn pubConfigColumn = parsePubConfigColumn(columnElement);
            pubConfigCategory.addColumn(pubConfigColumn);
            loadPubConfigColumnCache(pubConfigColumn);
        }
    }

    private void loadPubConfigColumnCache(PubConfigColumn pubConfigColumn)
    {
        // Example: if one category has columns with ids 1 and 2 and the next has 2 and 3, this
        // list ends as 1, 2, 3 with the first category's column 2, while each category still keeps
        // all of its own columns.
        if (!isMergeColumn(pubConfigColumn.getId()))
        {
            pubConfigColumns.add(pubConfigColumn);
        }
    }

    private void loadPubConfigCategoryCache(PubConfigCategory pubConfigCategory)
    {
        // Each category goes into all three indexes; the list keeps document order and duplicates,
        // the two maps keep only the last entry per key.
        categories.put(pubConfigCategory.getMatchString(), pubConfigCategory);
        categoryList.add(pubConfigCategory);
        categoryIdMap.put(pubConfigCategory.getId(), pubConfigCategory);
    }

    private PubConfigCategory parsePubConfigCategory(Element categoryElement)
    {
        String categoryId = categoryElement.getAttribute(ATTR_CATEGORY_ID);
        String categoryMatchString = categoryElement.getAttribute(ATTR_CATEGORY_MATCH_STRING);
        String categoryTitle = categoryElement.getAttribute(ATTR_CATEGORY_TITLE);
        String categoryAnalyzer = categoryElement.getAttribute(ATTR_CATEGORY_ANALYZER);
        PubConfigCategory pubConfigCategory = new PubConfigCategory();
        // A missing id attribute comes back from getAttribute as an empty string, so parseInt
        // throws and the parse stops at this category.
        pubConfigCategory.setId(Integer.parseInt(categoryId));
        pubConfigCategory.setMatchString(categoryMatchString);
        pubConfigCategory.setTitle(categoryTitle);
        pubConfigCategory.setAnalyzerName(categoryAnalyzer);

        return pubConfigCategory;
    }

    private PubConfigColumn parsePubConfigColumn(Element columnElement)
    {
        String columnId = columnElement.getAttribute(ATTR_COLUMN_ID);
        String columnMatchString = columnElement.getAttribute(ATTR_COLUMN_MATCH_STRING);
        String columnTitle = columnElement.getAttribute(ATTR_COLUMN_TITLE);
        PubConfigColumn pubConfigColumn = new PubConfigColumn();
        pubConfigColumn.setId(Integer.parseInt(columnId));
        pubConfigColumn.setMatchString(columnMatchString);
        pubConfigColumn.setTitle(columnTitle);

        return pubConfigColumn;
    }

    /**
     * Synchronized so that concurrent first calls cannot both see a null instance and each run the
     * parse.
     */
    public static synchronized PubConfig getInstance()
    {
        if (instance == null)
        {
            instance = new PubConfig();
        }
        return instance;
    }

  }
