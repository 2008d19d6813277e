package com.zentezo.android.heliar.pub.render;

import android.view.View;

import com.zentezo.android.heliar.pub.vo.Pub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the publication renders: draws a Pub into the parent view and keeps its outline, the
 * node titles in the order they were rendered.
 */
public abstract class PubRender
  {
    protected Map<String, Integer> outlines = new LinkedHashMap<String, Integer>();

    private View parentView;

    public PubRender(View parentView)
    {
        this.parentView = parentView;
    }

    public View getParentView()
    {
        return parentView;
    }

    public abstract void render(Pub pub);

    public abstract Map<String, Integer> getOutLines();
  }
