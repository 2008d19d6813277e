/*
 * Holds a column's int id, its match string and its display title, each set through a setter.
 * toString prints all three on one line.
 */
package com.zentezo.android.heliar.pub.config;

/**
 * One configured column of a category: content nodes whose title holds matchString belong to it.
 */
public class PubConfigColumn
  {
    private int id;

    private String matchString;

    private String title;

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

    @Override
    public String toString()
    {
        return "PubConfigColumn [id=" + id + ", matchString=" + matchString + ", title=" + title + "]";
    }
  }
