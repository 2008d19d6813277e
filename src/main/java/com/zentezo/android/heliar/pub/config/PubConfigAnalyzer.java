/*
 * Holds one named analyzer entry: the configured name, the class name as a string and a
 * PubAnalyzer object. It only stores these three values, and no setter fills in another field.
 */
package com.zentezo.android.heliar.pub.config;

import com.zentezo.android.heliar.pub.analyzer.PubAnalyzer;

/**
 * One configured analyzer: its name, its class and the shared instance made from that class.
 */
public class PubConfigAnalyzer
  {
    private String name;

    private String classname;

    private PubAnalyzer pubAnalyzer;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getClassname()
    {
        return classname;
    }

    public void setClassname(String classname)
    {
        this.classname = classname;
    }

    public PubAnalyzer getPubAnalyzer()
    {
        return pubAnalyzer;
    }

    public void setPubAnalyzer(PubAnalyzer pubAnalyzer)
    {
        this.pubAnalyzer = pubAnalyzer;
    }
  }
