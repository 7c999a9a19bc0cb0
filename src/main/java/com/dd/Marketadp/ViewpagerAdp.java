/*
 * Carousel adapter that claims Integer.MAX_VALUE pages and maps each position to image position %
 * size, reusing the same ImageView objects across pages. A reused view is detached from its old
 * parent before it is added. destroyItem leaves views in place, so one still shown on another page
 * is not removed. An empty list makes the modulo throw ArithmeticException.
 */
package com.dd.Marketadp;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 无限轮播图适配器：第p页显示第p%size张图片
 */
public class ViewpagerAdp extends PagerAdapter {

	public interface OnCompleteListener {
		void OnComplete(View currentPageView, int currentPageInt);
	}

	List<ImageView> list;
	OnCompleteListener mOnCompleteListener;

	public ViewpagerAdp(List<ImageView> list) {
		this.list = list;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		mOnCompleteListener = listener;
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// With 3 images, position 7 shows image 1 and position 9 shows image 0.
		ImageView view = list.get(position % list.size());
		// 图片少时同一张图会被相邻页面复用，先从原位置移除
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnCompleteListener != null) {
					// The listener receives the pager position, not the list index; position %
					// list.size() gives the image.
					mOnCompleteListener.OnComplete(v, position);
				}
			}
		});
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 视图可能已被其它页面复用，不在此移除
	}
}
