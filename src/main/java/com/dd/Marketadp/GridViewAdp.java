/*
 * Supplies grid cells for the main screen from a list of maps, each of which needs "item",
 * "current", "original" and "imageID" values. getView inflates a cell only when no recycled view
 * is passed in, and it keeps the cell's child views in a viewholder tag. It then sets the name,
 * the coin price and a struck-through original price, and starts the image download through an
 * ImageLoader.
 */
package com.dd.Marketadp;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.MarketAty.R;
import com.dd.Tools.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 主界面列表适配器
 */
public class GridViewAdp extends BaseAdapter {

	List<HashMap<String, Object>> list;
	Context context;

	public GridViewAdp(List<HashMap<String, Object>> list, Context context) {

		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the backing map itself, while getItemId uses the position as the id.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		viewholder holder = new viewholder();
		// A new loader is created for every cell that is bound, recycled or not.
		ImageLoader imageLoader = new ImageLoader(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		if (view == null) {

			holder = new viewholder();
			view = inflater.inflate(R.layout.interface_gridview_item, null);

			holder.maininter_gv_item_ib = (ImageView) view
					.findViewById(R.id.maininter_gv_item_ib);
			holder.maininter_gv_item_tv = (TextView) view
					.findViewById(R.id.maininter_gv_item_tv);
			holder.maininter_gv_item_tv_current = (TextView) view
					.findViewById(R.id.maininter_gv_item_tv_current);
			holder.maininter_gv_item_tv_original = (TextView) view
					.findViewById(R.id.maininter_gv_item_tv_original);

			view.setTag(holder);
		} else {

			holder = (viewholder) view.getTag();
		}

		holder.maininter_gv_item_tv.setText(list.get(position).get("item")
				.toString());

		// A "current" value of 30 is shown as "30金币".
		holder.maininter_gv_item_tv_current.setText(list.get(position)
				.get("current").toString()
				+ "金币");
		holder.maininter_gv_item_tv_original.setText("原价"
				+ list.get(position).get("original").toString());

		holder.maininter_gv_item_tv_original.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);
		imageLoader.DisplayImage(list.get(position).get("imageID").toString(),
				holder.maininter_gv_item_ib);

		return view;
	}

	/**
	 * Holds a cell's three text views and its image view, stored as the cell's tag.
	 */
	class viewholder {
		TextView maininter_gv_item_tv, maininter_gv_item_tv_current,
				maininter_gv_item_tv_original;
		ImageView maininter_gv_item_ib;

	}

}
