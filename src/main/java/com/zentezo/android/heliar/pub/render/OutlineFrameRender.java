/*
 * Renders a Pub's tree of content nodes into a vertical LinearLayout as one flat list of inflated
 * node views, visiting each node before its children. Each node view shows its title and HTML
 * content, image and sound attachments, with sizes taken from the text-size preference; inside the
 * render activity the text views and audio buttons are also registered with it. While rendering,
 * each distinct node title is mapped to the child index of its view, and getOutLines later turns
 * those indexes into scroll offsets. Offsets depend on measured heights, so they are only
 * meaningful after layout.
 */
package com.zentezo.android.heliar.pub.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.PubRenderActivity;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.vo.ContentNode;
import com.zentezo.android.heliar.pub.vo.ImageAttachment;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.pub.vo.PubAttachment;
import com.zentezo.android.heliar.pub.vo.SoundAttachment;
import com.zentezo.android.heliar.ui.widget.AudioPlayButton;
import com.zentezo.android.heliar.ui.widget.HeliarContentNodeView;
import com.zentezo.android.heliar.utils.ContextFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class OutlineFrameRender extends PubRender
  {
    /**
     * Node content uses newline characters for line breaks, but Html.fromHtml treats them as plain
     * whitespace, so they are replaced with this tag before parsing.
     */
    public static final String PUB_PARAGRAPH_SEP = "<br/>";

    public static final String PUB_BACK_RETURN = "\n";

    public static final String PUB_TITLE_LARGE_STYLE = "%s<br/>";

    public static final String PUB_TITLE_MEDIUM_STYLE = "%s<br/>";

    public static final String PUB_TITLE_SMALL_STYLE = "%s<br/>";

    /**
     * Sizes are applied in density-independent pixels by setTextSize.
     */
    public static final float PUB_LARGE_CONTENT_SIZE = 26.f;

    public static final float PUB_MEDIUM_CONTENT_SIZE = 22.f;

    public static final float PUB_SMALL_CONTENT_SIZE = 18.f;

    public static final float PUB_LARGE_TITLE_SIZE = 26.f;

    public static final float PUB_MEDIUM_TITLE_SIZE = 22.f;

    public static final float PUB_SMALL_TITLE_SIZE = 18.f;

    public OutlineFrameRender(View view)
    {
        super(view);
    }
    
    @Override
    public void render(Pub pub)
    {
        LinearLayout view = (LinearLayout) getParentView();
        // Clears views from any earlier render, so the child indexes recorded for this pub start
        // at zero.
        view.removeAllViews();
        renderContentNode(pub.getRootNode());
        view.setVisibility(View.VISIBLE);
        
        LinearLayout parentView = (LinearLayout) getParentView();
        // Makes the last node view focusable, when the tree added any.
        if (parentView.getChildCount() > 0)
        {
            parentView.getChildAt(parentView.getChildCount() - 1).setFocusable(true);
        }
    }
    
    /**
     * Renders one node and then its children recursively. A RuntimeException in any step is logged
     * and stops the rest of that subtree, including its children and its outline entry.
     */
    private void renderContentNode(ContentNode node)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        LinearLayout parentView = (LinearLayout) getParentView();
        View contentNodeView = ((LayoutInflater) ContextFactory.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.heliar_ui_content_node, null);
        
        TextView contentView = (TextView)contentNodeView.findViewById(R.id.contentNodeContent);
        TextView contentNodeTitle = (TextView)contentNodeView.findViewById(R.id.contentNodeTitle);
        
        Context context = ContextFactory.getInstance();
        
        // Set-up and styling run outside the try block, so an exception from them is not caught by
        // this method's handler.
        initContentNodeRender(contentView, contentNodeTitle, context);
        String pubTitleStyle = setTextStyle(contentView, contentNodeTitle);
        
        try
        {
            createTextView(node, builder, contentView, contentNodeTitle, pubTitleStyle);
            createAttachmentsView(node, contentNodeView);
            parentView.addView(contentNodeView);
            // Records the index of this node's view for its title, once the view is in place.
            // Nodes with equal titles share one key, which keeps the first node's view.
            addOutline(node, parentView);
            renderChildContentNodes(node);
        }
        catch (RuntimeException e)
        {
            Log.e("Heliar-Log", e.getMessage(), e);
        }
    }
    
    private void initContentNodeRender(TextView contentView, TextView contentNodeTitle, Context context)
    {
        if (context != null && context instanceof PubRenderActivity)
        {
            PubRenderActivity activity = (PubRenderActivity) context;
            // These casts require the layout's content and title views to be HeliarContentNodeView
            // instances.
            HeliarContentNodeView content = (HeliarContentNodeView) contentView;
            HeliarContentNodeView title = (HeliarContentNodeView) contentNodeTitle;
            
            // The auto-edit preference decides together whether both text views are editable and
            // can take focus.
            boolean autoEdit = Preferences.getInstance(context).getAutoEdit();
            content.setEditable(autoEdit);
            content.setFocusable(autoEdit);
            content.setFocusableInTouchMode(autoEdit);
            
            title.setEditable(autoEdit);
            title.setFocusable(autoEdit);
            title.setFocusableInTouchMode(autoEdit);
            
            activity.addContentView(content);
            activity.addContentView(title);
        }
    }
    
    private void addOutline(ContentNode node, LinearLayout parentView)
    {
        if (!outlines.containsKey(node.getTitle()))
        {
            outlines.put(node.getTitle(), parentView.getChildCount() - 1);
        }
    }
    
    private void renderChildContentNodes(ContentNode node)
    {
        // Children are rendered after the parent's view is added, giving a depth-first,
        // parent-first order of views in the layout.
        if (node.getChildNodes().size() > 0)
        {
            for (ContentNode childNode : node.getChildNodes())
            {
                renderContentNode(childNode);
            }
        }
    }
    
    private String setTextStyle(TextView contentView, TextView contentNodeTitle)
    {
        // A preference value that matches none of the cases leaves the layout's own text sizes and
        // the large title style.
        String pubTitleStyle = PUB_TITLE_LARGE_STYLE;

        int pubRenderTextSize = Preferences.getInstance(ContextFactory.getInstance()).getPubRenderTextSize();
        switch (pubRenderTextSize)
        {
            case Preferences.PREF_PUB_RENDER_TEXT_SIZE_VALUE_SMALL:
            {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PUB_SMALL_CONTENT_SIZE);
                contentNodeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PUB_SMALL_TITLE_SIZE);
                pubTitleStyle = PUB_TITLE_SMALL_STYLE;
                break;
            }
            case Preferences.PREF_PUB_RENDER_TEXT_SIZE_VALUE_MEDIUM:
            {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PUB_MEDIUM_CONTENT_SIZE);
                contentNodeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PUB_MEDIUM_TITLE_SIZE);
                pubTitleStyle = PUB_TITLE_MEDIUM_STYLE;
                break;
            }
            case Preferences.PREF_PUB_RENDER_TEXT_SIZE_VALUE_BIG:
            {
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PUB_LARGE_CONTENT_SIZE);
                contentNodeTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, PUB_LARGE_TITLE_SIZE);
                pubTitleStyle = PUB_TITLE_LARGE_STYLE;
                break;
            }
        }
        return pubTitleStyle;
    }
    
    private void createTextView(ContentNode node, SpannableStringBuilder builder, TextView contentView, TextView contentNodeTitle, String pubTitleStyle)
    {
        // With content present, the title is formatted into the content view as HTML ahead of the
        // content and the separate title view is left untouched; with no content, the title goes
        // into the title view and the content view is hidden.
        if (node.getContent() != null && !node.getContent().equals(""))
        {
            if (node.getTitle() != null && !node.getTitle().equals(""))
            {
                // The title is passed as a format argument, so a percent sign in it is printed
                // literally rather than read as a format code.
                String contentTitle = String.format(pubTitleStyle, node.getTitle());
                builder.append(Html.fromHtml(contentTitle));
            }
            builder.append(Html.fromHtml(node.getContent().replaceAll(PUB_BACK_RETURN, PUB_PARAGRAPH_SEP)));
            contentView.setText(builder);
        }
        else
        {
            if (node.getTitle() != null && !node.getTitle().equals(""))
            {
                contentNodeTitle.setText(node.getTitle());
                contentNodeTitle.setVisibility(View.VISIBLE);
            }
            
            contentView.setVisibility(View.GONE);
        }
    }
    
    private void createAttachmentsView(ContentNode node, View contentNodeView)
    {
        // The attachments container is shown only when the node has attachments; attachment types
        // other than image and sound add nothing to it.
        if (node.getAttachments().size() > 0)
        {
            contentNodeView.findViewById(R.id.contentRootAttachments).setVisibility(View.VISIBLE);
        }
        
        for (PubAttachment attachment : node.getAttachments())
        {
            if (attachment instanceof ImageAttachment)
            {
                addImageView(contentNodeView, attachment);
            }
            else if (attachment instanceof SoundAttachment)
            {
                addSoundView(contentNodeView, attachment);
            }
        }
    }
    
    private void addSoundView(View contentNodeView, PubAttachment attachment)
    {
        SoundAttachment soundAttachment = (SoundAttachment) attachment;

        AudioPlayButton button = new AudioPlayButton(ContextFactory.getInstance());
        button.setAudioFilename(soundAttachment.getFilepath());

        LinearLayout attachments = (LinearLayout) contentNodeView.findViewById(R.id.contentAttachments);
        attachments.addView(button);

        Context context = ContextFactory.getInstance();
        if (context != null && context instanceof PubRenderActivity)
        {
            PubRenderActivity activity = (PubRenderActivity) context;
            // Registering the button with the activity lets it reach every audio button rendered
            // on the page.
            activity.addAudioPlayButton(button);
        }
    }
    
    private void addImageView(View contentNodeView, PubAttachment attachment)
    {
        ImageAttachment imageAttachment = (ImageAttachment) attachment;
        Bitmap bitmap = null;

        if (imageAttachment.getBitmap() != null)
        {
            bitmap = imageAttachment.getBitmap();
        }
        else
        {
            // Decodes from the file when the attachment has no bitmap loaded. If decoding fails,
            // bitmap is null and the view is left empty.
            bitmap = BitmapFactory.decodeFile(attachment.getFilepath());
        }

        ImageView imageView = new ImageView(ContextFactory.getInstance());
        // Scaling runs only when a bitmap exists, the fit-to-screen preference is on, and the
        // context is the render activity.
        if (bitmap != null && Preferences.getInstance(ContextFactory.getInstance()).isImageWidthFitScreen())
        {
            int orgHeight = bitmap.getHeight();
            int orgWidth = bitmap.getWidth();

            if (ContextFactory.getInstance() instanceof PubRenderActivity)
            {
                PubRenderActivity activity = (PubRenderActivity) ContextFactory.getInstance();
                int newWidth = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                // Keeps the aspect ratio with integer arithmetic: an 800 by 600 bitmap on a
                // 480-pixel-wide display becomes 480 by 360, and any fraction is truncated.
                int newHeight = (newWidth * orgHeight) / orgWidth;
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            }
        }
        imageView.setImageBitmap(bitmap);

        LinearLayout attachments = (LinearLayout) contentNodeView.findViewById(R.id.contentAttachments);
        attachments.addView(imageView);
    }

    /**
     * Turns each outline's child index into its scroll offset, the summed heights of the child
     * views before it, in the outlines' order. It needs views that have already been measured.
     */
    @Override
    public Map<String, Integer> getOutLines()
    {
        Map<String, Integer> offsets = new LinkedHashMap<String, Integer>();
        LinearLayout view = (LinearLayout) getParentView();
        
        for (Map.Entry<String, Integer> outline : outlines.entrySet())
        {
            // Example: with child views 100, 50 and 80 pixels high, an outline at index 2 gets
            // offset 100 + 50 = 150, and index 0 gets 0.
            int scrollOffSet = 0;
            for (int i = 0; i < outline.getValue(); i++)
            {
                scrollOffSet += view.getChildAt(i).getMeasuredHeight();
            }
            offsets.put(outline.getKey(), scrollOffSet);
        }
        
        return offsets;
    }
 
  }
