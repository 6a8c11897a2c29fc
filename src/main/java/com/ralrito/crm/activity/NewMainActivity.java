/*
 * Shows a bottom RadioGroup of tabs and swaps the fragment in R.id.content to match the checked
 * tab. changeCheck creates each tab's fragment once through FragmentFactory and caches it in
 * fragmentMap under its radio id. switchFragment then hides the fragment in mainFragment and shows
 * or adds the new one in one transaction. onCreate starts HxHelp and the contact sync service,
 * onResume refreshes the unread badge on the message button, and onDestroy calls HxHelp.exit.
 */
package com.ralrito.crm.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralrito.crm.HxHelp;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.RootActivity;
import com.ralrito.crm.fragment.main.FragmentFactory;
import com.ralrito.crm.services.SynchronContactService;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.widget.BadgeView;

import java.util.HashMap;
import java.util.Map;

public class NewMainActivity extends RootActivity {
	private FragmentManager fragmentManager;

	private RadioGroup radioGroup;

	/**
	 * Keyed by radio button id and holds one fragment for each tab visited, so going back to a tab
	 * reuses the same instance.
	 */
	private Map<Integer, android.support.v4.app.Fragment> fragmentMap = new HashMap<Integer, android.support.v4.app.Fragment>();

	/**
	 * The fragment now on screen; null until the first switch.
	 */
	private android.support.v4.app.Fragment mainFragment = null;

	private RadioButton main_rb_message;
	private BadgeView main_rb_message_badgeView;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main_fragment);
		// The tabs' fragments are not restored: changeCheck adds them anew, as fragmentMap is empty.
		super.onCreate(null);

		// Created before any fragment exists, because FragmentFactory passes it to each one it
		// builds.
		globalHandler = new MainGlobalHandler();

		// A Throwable from HxHelp.startHx is logged and swallowed so the tabs are still built.
		try {
			HxHelp.startHx(this);
		} catch (Throwable ex) {
			LogUtil.e("登录环信异常:" + ex.getMessage());
			ex.printStackTrace();
		}

		Intent intent = this.getIntent();
		startService(intent);
		startService(new Intent(mActivity, SynchronContactService.class));//启动同步手机通讯服务

		fragmentManager = getSupportFragmentManager();
		radioGroup = (RadioGroup) findViewById(R.id.main_rg_tab);
		initBadge();

		//RadioGroup点击事件
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
				changeCheck(checkedId);
			}
		});
		// If the layout already has this button checked, check() fires no change event, so
		// changeCheck is also called directly; otherwise that second call finds the cached
		// fragment equal to mainFragment and does nothing.
		radioGroup.check(R.id.main_rb_visit);//拜访计划
		changeCheck(R.id.main_rb_visit);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showBadge();
	}

	public android.support.v4.app.Fragment getMainFragment() {
		return mainFragment;
	}

	/**
	 * 转换fragment
	 *
	 * @param checkedId
	 */
	private void changeCheck(int checkedId) {
		android.support.v4.app.Fragment to;
		// A tab visited before gets its cached fragment; a new one is created and stored, so
		// FragmentFactory runs at most once per id.
		if (fragmentMap.containsKey(checkedId)) {
			to = fragmentMap.get(checkedId);
		} else {
			//主页面的fragment在这里创建
			to = FragmentFactory.getInstance(checkedId, globalHandler);
			fragmentMap.put(checkedId, to);
		}
		switchFragment(mainFragment, to);
	}

	/**
	 * 切换fragment
	 */
	private void switchFragment(android.support.v4.app.Fragment from, android.support.v4.app.Fragment to) {
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// First switch: nothing to hide, and the target becomes mainFragment.
		if (from == null) {
			mainFragment = to;
			if (to.isAdded()) {
				fragmentTransaction.show(to).commit();
			} else {
				fragmentTransaction.add(R.id.content, to).commit();
			}

		} else {
			// Choosing the tab already shown changes nothing, and the transaction begun above is
			// never committed.
			if (from != to) {
				mainFragment = to;
				// isAdded decides between show and add, so a cached fragment is not added to the
				// container a second time.
				if (to.isAdded()) {
					fragmentTransaction.hide(from).show(to).commit();
				} else {
					fragmentTransaction.hide(from).add(R.id.content, to).commit();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initBadge() {
		main_rb_message = (RadioButton) this.findViewById(R.id.main_rb_message);
		main_rb_message_badgeView = new BadgeView(this, main_rb_message);
		// Clicks on the badge are routed to checking the message tab, the same as clicks on the
		// button.
		main_rb_message_badgeView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				radioGroup.check(R.id.main_rb_message);
			}
		});
		main_rb_message.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View view) {
				radioGroup.check(R.id.main_rb_message);
			}
		});
	}

	private void showBadge() {
		// Example: 0 or a negative count hides the badge and resets it to "0"; 5 shows "5"; 150
		// shows "99+".
		int count = HxHelp.getUnreadCount();
		if (count <= 0) {
			main_rb_message_badgeView.hide();
			main_rb_message_badgeView.setText("0");
		} else {
			String countTip = (count > 99) ? "99+" : (count + "");
			main_rb_message_badgeView.setText(countTip + "");
			main_rb_message_badgeView.show();
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		HxHelp.exit();
	}

	class MainGlobalHandler extends IBaseActivity.IBaseGlobalHandler {

		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
}
