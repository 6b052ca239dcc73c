/*
 * Plain View subclass that adds no drawing or behaviour of its own.
 */
package com.evlalor.mymoonphase.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View
{   
    /**
     * Layout XML inflation calls this two-argument constructor.
     */
    public BannerView(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    }  
}
