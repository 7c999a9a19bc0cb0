/*
 * Plain ScrollView subclass whose only addition is the constructor used when inflating from layout
 * XML.
 */
package com.dd.DefinedView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 主界面内容的ScrollView
 */
public class ScrollViewExtend extends ScrollView {

	public ScrollViewExtend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
