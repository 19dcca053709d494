/*
 * Shows six intro pages in a ViewPager with a matching row of dot images, then turns into a door
 * animation that leads to the conversation screen. onCreate inflates the pages once, and the
 * adapter only adds and removes those same views. The page-change listener only recolours the
 * dots. When the start button's onClick calls startbutton, it replaces the whole content view with
 * the door layout. It slides two door images out to either side and fades the text for
 * DOOR_OPEN_TIME, then after the same delay opens ConversationActivity and finishes.
 */
package com.fenrozo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrozo.activity.ConversationActivity;

import java.util.ArrayList;

/**
 * 注册登录后的新功能介绍：分页显示whats1..whats6，最后一页的开始按钮打开大门，进入会话界面
 */
public class WhatsnewDoor extends Activity {
	public static final String TAG = "WhatsnewDoor";
	/**
	 * Used by the door slides, the text fade and the delayed launch, so the screen switches just
	 * as the doors finish moving.
	 */
	private static final int DOOR_OPEN_TIME = 2000;// 开门动画时间

	private ViewPager mViewPager;
	private ImageView[] mPages;// 页码圆点
	private ImageView mLeft;// 左门
	private ImageView mRight;// 右门
	private TextView mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whatsnew_viewpager);
		mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		// Dot i stands for page i, so onPageSelected depends on this array having one entry per
		// inflated layout (six each here).
		mPages = new ImageView[] { (ImageView) findViewById(R.id.page0),
				(ImageView) findViewById(R.id.page1),
				(ImageView) findViewById(R.id.page2),
				(ImageView) findViewById(R.id.page3),
				(ImageView) findViewById(R.id.page4),
				(ImageView) findViewById(R.id.page5) };

		// 将要分页显示的View装入数组中
		int[] layouts = { R.layout.whats1, R.layout.whats2, R.layout.whats3,
				R.layout.whats4, R.layout.whats5, R.layout.whats6 };
		LayoutInflater mLi = LayoutInflater.from(this);
		// The views are inflated once and reused. instantiateItem adds the same instance every
		// time, so destroyItem must remove it before it can be added again.
		final ArrayList<View> views = new ArrayList<View>();
		for (int layout : layouts)
			views.add(mLi.inflate(layout, null));

		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity
				// comparison is enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(views.get(position));
			}
		});
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/** 页面切换时更新页码圆点 */
	private class MyOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Example: selecting position 2 sets dot 2 to page_now and dots 0, 1, 3, 4 and 5 to
			// page.
			for (int i = 0; i < mPages.length; i++)
				mPages[i].setImageResource(i == position ? R.drawable.page_now
						: R.drawable.page);
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * 最后一页的开始按钮：打开大门后进入会话界面
	 * 
	 * @param v
	 */
	public void startbutton(View v) {
		// The door views only exist after this layout replaces the pager, so the lookups below
		// must come after this call.
		setContentView(R.layout.whats_door);
		mLeft = (ImageView) findViewById(R.id.imageLeft);
		mRight = (ImageView) findViewById(R.id.imageRight);
		mText = (TextView) findViewById(R.id.anim_text);

		mLeft.startAnimation(doorAnimation(-1f));
		mRight.startAnimation(doorAnimation(1f));
		Animation fade = new AlphaAnimation(1f, 0f);
		fade.setDuration(DOOR_OPEN_TIME);
		// fillAfter keeps the end state (doors off screen, text invisible) during the wait before
		// the launch, instead of snapping back.
		fade.setFillAfter(true);
		mText.startAnimation(fade);

		// The Handler is created on the main thread during the click, so run also executes on the
		// main thread, DOOR_OPEN_TIME ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())// 开门时已按返回键离开
					return;
				Intent intent = new Intent(WhatsnewDoor.this,
						ConversationActivity.class);
				startActivity(intent);
				// Removing this activity means going back from the conversation screen does not
				// return to the intro.
				finish();
			}
		}, DOOR_OPEN_TIME);
	}

	/** 门向一侧移出 */
	private Animation doorAnimation(float toXDelta) {
		// toXDelta is a fraction of the door's own width: -1f moves the left door one full width
		// left, 1f moves the right door one width right, and Y stays at 0.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, toXDelta,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		anim.setDuration(DOOR_OPEN_TIME);
		anim.setFillAfter(true);
		return anim;
	}
}
