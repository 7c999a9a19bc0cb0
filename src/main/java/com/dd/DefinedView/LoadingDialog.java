/*
 * Dialog shown with the given theme, its content inflated from the given layout resource.
 */
package com.dd.DefinedView;

import android.app.Dialog;
import android.content.Context;

/**
 * 加载对话框
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme, int layout) {
		super(context, theme);
		setContentView(layout);
	}
}
