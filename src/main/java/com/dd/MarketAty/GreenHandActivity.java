/*
 * Two-step intro screen: the next image hides itself, shows the finish image and swaps the
 * background to the second page, and the finish image opens MainAty.
 */
package com.dd.MarketAty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GreenHandActivity extends Activity implements View.OnClickListener
{

	
	private ImageView mivfinish;
	private ImageView mivnext;
	private RelativeLayout mrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_greenhand);
		
		initview();
	}
	
	private void initview() {
		mrl = (RelativeLayout) findViewById(R.id.greenhand_rl);
		mivnext = (ImageView) findViewById(R.id.greenhand_iv_next);
		mivfinish = (ImageView) findViewById(R.id.greenhand_iv_finish);
		mivnext.setOnClickListener(this);
		mivfinish.setOnClickListener(this);
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.greenhand_iv_next:
		
		
			mivnext.setVisibility(View.GONE);//设置隐藏
			mivfinish.setVisibility(View.VISIBLE);//设置显示
		
			mrl.setBackgroundResource(R.drawable.ye3);//修改背景图片
			break;
		case R.id.greenhand_iv_finish:
			
			
			Intent intent = new Intent(GreenHandActivity.this, MainAty.class);
			startActivity(intent);
			// Finishing drops the intro from the back stack, so back from MainAty does not return
			// here.
			GreenHandActivity.this.finish();
			
			break;

		default:
			break;
		}
		
	}

	


}
