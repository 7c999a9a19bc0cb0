/*
 * Binds a list of item maps to rows of a redeemable-goods list, in one of two modes set by type.
 * Type 0 shows an accumulated-coin prompt and a coin-only price. Any other type hides the prompt
 * and shows a coins-plus-cash price. getView reuses row views through a holder stored as the view
 * tag and fills texts and an image from fixed map keys. It wires the button to open BusinessesAty
 * with a server URL built from LoginAty.USER_ID and the item id, or to open LoginAty when no user
 * is logged in.
 */
package com.dd.Marketadp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.MarketAty.BusinessesAty;
import com.dd.MarketAty.LoginAty;
import com.dd.MarketAty.R;
import com.dd.Tools.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 兑换界面适配器
 */
public class ExchangeListAdp extends BaseAdapter {
	List<HashMap<String, Object>> list;
	Context context;
	ImageLoader imageLoader = new ImageLoader(context);
	int type;

	public ExchangeListAdp(List<HashMap<String, Object>> list, Context context,
			int type) {

		this.context = context;
		this.list = list;
		this.type = type;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		// A new holder is made on every call, but the one stored in the tag replaces it when
		// convertView is reused.
		holder holder = new holder();
		LayoutInflater inflater = LayoutInflater.from(context);
		if (view == null) {
			// The field is replaced on each fresh inflate, so every row, including earlier ones,
			// uses the newest loader for later image calls.
			imageLoader = new ImageLoader(context);
			view = inflater.inflate(R.layout.exchange_list_item, null);

			holder.exchange_lv_iv = (ImageView) view
					.findViewById(R.id.exchange_lv_iv);

			holder.exchange_lv_tv_prompt = (TextView) view
					.findViewById(R.id.exchange_lv_tv_prompt);
			holder.exchange_lv_tv_original = (TextView) view
					.findViewById(R.id.exchange_lv_tv_original);
			holder.exchange_lv_tv_price = (TextView) view
					.findViewById(R.id.exchange_lv_tv_price);
			holder.exchange_lv_tv_name = (TextView) view
					.findViewById(R.id.exchange_lv_tv_name);
			holder.exchange_lv_tv_msg = (TextView) view
					.findViewById(R.id.exchange_lv_tv_msg);
			holder.exchange_lv_btn_prompt = (Button) view
					.findViewById(R.id.exchange_lv_btn_prompt);

			// The holder is stored in the tag so that recycled rows skip the findViewById lookups.
			view.setTag(holder);
		} else {

			holder = (ExchangeListAdp.holder) view.getTag();
		}
		if (type == 0) {
			String text = "累计了" + list.get(position).get("prompt").toString()
					+ "金币";
			// Start 3 skips the three-character prefix and length - 2 stops before the
			// two-character suffix: for prompt "50" the text has length 7, so characters 3 and 4
			// ("50") turn red.
			int start = 3;
			int length = text.length();
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.setSpan(new ForegroundColorSpan(Color.RED), start,
					length - 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			holder.exchange_lv_tv_prompt.setText(style);
		} else {
			// INVISIBLE hides the prompt but keeps its space in the layout, so rows of both types
			// line up the same.
			holder.exchange_lv_tv_prompt.setVisibility(View.INVISIBLE);
		}

		// The value is parsed from its string form, so only a case-insensitive "true" takes this
		// branch; any other text, such as "1", shows the disabled button.
		if (Boolean.valueOf(list.get(position).get("exchange").toString())) {
			holder.exchange_lv_btn_prompt
					.setBackgroundResource(R.drawable.exchange_btn);
			holder.exchange_lv_btn_prompt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// A USER_ID of 0 counts as logged out, and the click opens the login screen
					// instead of the exchange page.
					if (LoginAty.USER_ID != 0) {
						String url = "";
						if (type == 0) {

							url = context.getText(R.string.uri_prefix)
									+ "/car/android/goWarce.action?user_id=";

						} else {

							url = context.getText(R.string.uri_prefix)
									+ "/car/android/moneyWares.action?user_id=";

						}
						Intent intent = new Intent();
						// For USER_ID 7 and item id 12 the extra ends in "user_id=7&wares_id=12",
						// after the path chosen by type.
						intent.putExtra("url", url + LoginAty.USER_ID+"&wares_id="
								+ list.get(position).get("id").toString());
						intent.putExtra("title", "兑换");
						intent.setClass(context, BusinessesAty.class);
						context.startActivity(intent);

					} else {
						Intent intent = new Intent();
						intent.setClass(context, LoginAty.class);
						context.startActivity(intent);

					}

				}
			});
		} else {
			holder.exchange_lv_btn_prompt
					.setBackgroundResource(R.drawable.enable_exchange);
			holder.exchange_lv_btn_prompt.setClickable(false);

		}

		imageLoader.DisplayImage(list.get(position).get("imageID").toString(),
				holder.exchange_lv_iv);

		holder.exchange_lv_tv_msg.setText(list.get(position).get("msg")
				.toString());
		if (type == 0) {
			holder.exchange_lv_tv_price.setText("需累计"
					+ list.get(position).get("price").toString() + "金币");
		} else {
			holder.exchange_lv_tv_price.setText(list.get(position).get("price")
					.toString()
					+ "金币"
					+ "+"
					+ list.get(position).get("cash").toString()
					+ "现金");
		}

		// Every row needs an "original" value, since toString is called on each looked-up value.
		holder.exchange_lv_tv_original.setText("原价"
				+ list.get(position).get("original").toString() + "元");
		// setFlags replaces all paint flags with the strike-through flag alone.
		holder.exchange_lv_tv_original.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);
		holder.exchange_lv_tv_name.setText(list.get(position).get("name")
				.toString());

		return view;
	}

	/**
	 * Caches a row's child views so they are looked up only once, when the row is first inflated.
	 */
	class holder {
		ImageView exchange_lv_iv;
		TextView exchange_lv_tv_prompt;
		TextView exchange_lv_tv_original;
		TextView exchange_lv_tv_price;
		TextView exchange_lv_tv_name;
		TextView exchange_lv_tv_msg;
		Button exchange_lv_btn_prompt;

	}

}
