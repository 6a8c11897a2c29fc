/*
 * Runs a four-tab home screen where a RadioGroup and a ViewPager stay in step. Checking a radio
 * button moves the pager to that button's index in radioList. Swiping the pager checks the
 * matching button, reloads that page and records it in AppContext as the current page. onCreate
 * builds one IPage per radio id through WebPageCreator in radioList order, so index i of
 * viewPagerList and index i of radioList are the same tab. All pages share commandHandler, which
 * must exist before they are created, and back must be pressed twice within two seconds to exit.
 */
package com.ralrito.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ralrito.crm.AppContext;
import com.ralrito.crm.HxHelp;
import com.ralrito.crm.PageBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.page.MessagePage;
import com.ralrito.crm.services.SynchronContactService;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.view.IPage;
import com.ralrito.crm.view.WebPageCreator;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends PageBaseActivity {

	private ViewPager viewPager;

	private List<IPage> viewPagerList;

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * The order of these ids sets the page order; the checked-change listener and onPageSelected
	 * both depend on index i here matching index i of viewPagerList.
	 */
	List<Integer> radioList = new ArrayList<Integer>();

	/**
	 * Time of the last back press; because it starts at 0, the first press always shows the toast
	 * instead of exiting.
	 */
	long mExitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		setContentView(R.layout.activity_main_viewpager);
		currentActivity = this;

		HxHelp.startHx(this);
		Intent intent = this.getIntent();

		startService(intent);

		radioList.add(R.id.main_rb_message);
		radioList.add(R.id.main_rb_add);
		radioList.add(R.id.main_rb_activity);
		radioList.add(R.id.main_rb_user);

		main_rb_message = (RadioButton) this.findViewById(R.id.main_rb_message);

		main_rb_add = (RadioButton) this.findViewById(R.id.main_rb_add);

		main_rb_activity = (RadioButton) this.findViewById(R.id.main_rb_activity);

		main_rb_user = (RadioButton) this.findViewById(R.id.main_rb_user);

		tabBar = (RadioGroup) this.findViewById(R.id.main_rg_tab);

		tabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A linear scan maps the checked id to its index; an id that is not in radioList
				// leaves the pager where it is.
				for (int i = 0; i < radioList.size(); i++) {
					if (checkedId == radioList.get(i)) {
						viewPager.setCurrentItem(i, false);
					}
				}
			}
		});
		// The handler is created before the pages because each page gets it in
		// WebPageCreator.newInstance below.
		commandHandler = new GlobalHandler();
		initMessageLabel(); //检查聊天信息
		commandHandler.sendEmptyMessage(40);
		startService(new Intent(currentActivity, SynchronContactService.class));

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		viewPagerList = new ArrayList<IPage>();

		for (int i = 0; i < radioList.size(); i++) {
			IPage iPage = WebPageCreator.newInstance(radioList.get(i), currentActivity, commandHandler);
			// viewDidLoad runs once per page here, before the adapter asks any page for its view.
			iPage.viewDidLoad();
			viewPagerList.add(i, iPage);
		}

		viewPager.setAdapter(new ViewPagerAdapter());
		viewPager.addOnPageChangeListener(new ViewPageChangeListener());

		// Checking the first button runs the listener above, which selects page 0.
		tabBar.check(R.id.main_rb_message);
	}

	@Override
	public void onStart() {
		super.onStart();
		// On every start the page on screen is published to AppContext again; if it is a
		// MessagePage, page 0 is loaded again and the badge is refreshed.
		IPage iPage = viewPagerList.get(viewPager.getCurrentItem());
		AppContext.getInstance().setcurrentWebPage(iPage);
		if (iPage instanceof MessagePage) {
			noticeWebRefush();
			showbadage();
		}
	}

	@Override
	public void noticeWebRefush() {
		// Always targets index 0, the page built for main_rb_message, and calls viewDidLoad again
		// rather than reload.
		viewPagerList.get(0).viewDidLoad();
	}

	private void checkRadio(int reid) {
		tabBar.check(reid);
	}

	@Override
	public void onBackPressed() {

		// Example: with mExitTime 0, a press at 10000 ms shows the toast and stores 10000; a press
		// at 11500 (gap 1500) exits; a press at 12500 instead (gap 2500) shows the toast again.
		if (System.currentTimeMillis() - mExitTime > 2000) {
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			HxHelp.exit();
			finish();
		}
	}

	/**
	 * Each page owns a fixed view, so the adapter only attaches and detaches those views, and it
	 * uses the view itself as the page key so that isViewFromObject is an identity check.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return viewPagerList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (object);
		}

		@Override
		public void destroyItem(ViewGroup viewpager, int position, Object object) {
			viewpager.removeView(viewPagerList.get(position).getView());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// The page's view is added at index 0 of the container, and the same view object is
			// returned as the key.
			container.addView(viewPagerList.get(position).getView(), 0);
			return viewPagerList.get(position).getView();
		}
	}

	class ViewPageChangeListener implements ViewPager.OnPageChangeListener {

		public ViewPageChangeListener() {
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			LogUtil.d("ViewPageChangeListener " + position);

			IPage currPage = viewPagerList.get(position);

			// Every selection reloads the page, including selections caused by tapping a radio
			// button.
			currPage.reload();

			// Checking the button runs the radio listener, which asks the pager for the position
			// it is already on.
			checkRadio(radioList.get(position));

			AppContext.getInstance().setcurrentWebPage(currPage);
		}
	}
}
