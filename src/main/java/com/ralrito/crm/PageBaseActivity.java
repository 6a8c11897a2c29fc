/*
 * Hosts web or tab pages and carries out what they ask for. Pages post Messages to commandHandler,
 * and GlobalHandler switches on msg.what to show loading, go back or finish, open child pages,
 * pick dates and pictures, share, scan, chat, open the map, turn the screen or log out. A picture
 * pick goes through startActivityForResult, and fileChooserCallback or uploadImageCallback holds
 * the page's pending answer until onActivityResult. The static reloadOnReturn is shared by every
 * instance: one activity sets it before leaving, and the next one to restart clears it and reloads
 * its page.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.utils.UserUtils;
import com.ralrito.crm.activity.ImagesPageActivity;
import com.ralrito.crm.amap.BaiduPageActivity;
import com.ralrito.crm.image.SelectActivity;
import com.ralrito.crm.share.Constants;
import com.ralrito.crm.share.ShareMessage;
import com.ralrito.crm.share.YMSimpleShare;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.UploadPictureListener;
import com.ralrito.crm.util.UploadPictureUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.webview.WebUtil;
import com.ralrito.crm.view.BasePage;
import com.ralrito.crm.view.IPage;
import com.ralrito.crm.view.fileinput.ReWebChomeClient;
import com.ralrito.crm.widget.BadgeView;
import com.ralrito.crm.zxing.activity.CaptureActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

/**
 * Host of IPages (MainActivity's tabs, PageChildActivity's web page). The pages send their
 * requests to commandHandler, a GlobalHandler, which carries them out.
 */
public class PageBaseActivity extends IBaseActivity implements ReWebChomeClient.OpenFileChooserCallBack {
	/**
	 * Both requests open SelectActivity, which returns the picture as the "photo_path" extra; the
	 * code tells onActivityResult whether a WebView file input or an upload command is waiting.
	 */
	private static final int REQUEST_FILE_CHOOSER = 301;
	private static final int REQUEST_UPLOAD_IMAGE = 302;

	/** Set by "back and reload": the page shown after this one refreshes. */
	private static boolean reloadOnReturn;

	protected Activity currentActivity;
	/**
	 * These tab buttons stay null in activities without a tab bar, so code using them checks for
	 * null first.
	 */
	protected RadioButton main_rb_message;
	protected RadioButton main_rb_add;
	protected RadioButton main_rb_activity;
	protected RadioButton main_rb_user;
	protected RadioGroup tabBar;
	/**
	 * Subclasses create a GlobalHandler here and hand it to their pages; it is the only channel
	 * pages use to reach this activity.
	 */
	protected Handler commandHandler;
	/** The web page this activity shows, if it shows one (PageChildActivity). */
	protected IPage currentPage;

	/**
	 * Null until initMessageLabel runs, which makes showbadage a no-op before then.
	 */
	private BadgeView main_rb_message_badgeView;
	/**
	 * At most one WebView file request waits at a time; this stays non-null while the gallery is
	 * open.
	 */
	private ValueCallback<Uri[]> fileChooserCallback;
	/**
	 * Name of the page's JavaScript function taken from the command's "cb" parameter; it may be
	 * null, and then the upload still runs but nothing is called back.
	 */
	private String uploadImageCallback;

	@Override
	protected void onRestart() {
		super.onRestart();
		// The flag is cleared before reloading, so only the first activity to restart after it was
		// set refreshes.
		if (reloadOnReturn) {
			reloadOnReturn = false;
			noticeWebRefush();
		}
	}

	/**
	 * Refreshes the page shown.
	 */
	public void noticeWebRefush() {
		// Tab hosts have no currentPage, so for them this does nothing.
		if (currentPage != null) {
			currentPage.reload();
		}
	}

	/**
	 * Puts the unread-message badge on the message tab.
	 */
	protected void initMessageLabel() {
		if (main_rb_message == null) {
			return;
		}
		// The badge and the button get the same listener, so a tap on either selects the message
		// tab in tabBar.
		main_rb_message_badgeView = new BadgeView(this, main_rb_message);
		main_rb_message_badgeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tabBar.check(R.id.main_rb_message);
			}
		});
		main_rb_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tabBar.check(R.id.main_rb_message);
			}
		});
	}

	/**
	 * Shows the IM unread count on the message tab's badge, or hides it at 0.
	 */
	protected void showbadage() {
		if (main_rb_message_badgeView == null) {
			return;
		}
		int count = HxHelp.getUnreadCount();
		// Zero or a negative count hides the badge and resets its text.
		if (count <= 0) {
			main_rb_message_badgeView.hide();
			main_rb_message_badgeView.setText("0");
		} else {
			// Counts above 99 are capped in the text: 150 shows "99+", 7 shows "7".
			main_rb_message_badgeView.setText((count > 99) ? "99+" : (count + ""));
			main_rb_message_badgeView.show();
		}
	}

	/**
	 * A page's file input: the picture picked in the gallery answers it.
	 */
	@Override
	public void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback) {
		// A callback still waiting is answered with null (no file) before it is replaced, so the
		// earlier file input is not left open.
		if (fileChooserCallback != null) {
			fileChooserCallback.onReceiveValue(null);
		}
		fileChooserCallback = filePathCallback;
		Intent intent = new Intent(this, SelectActivity.class);
		intent.putExtra(SelectActivity.EXTRA_TYPE, SelectActivity.TYPE_GALLERY);
		startActivityForResult(intent, REQUEST_FILE_CHOOSER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Path is null when the picker is cancelled or returns no data; a waiting file input then
		// receives null, and an upload is skipped.
		String path = (resultCode == RESULT_OK && data != null) ? data.getStringExtra("photo_path") : null;
		if (requestCode == REQUEST_FILE_CHOOSER && fileChooserCallback != null) {
			fileChooserCallback.onReceiveValue(path == null ? null : new Uri[] { Uri.fromFile(new File(path)) });
			// Cleared so a later result or a new chooser request does not answer this callback a
			// second time.
			fileChooserCallback = null;
		} else if (requestCode == REQUEST_UPLOAD_IMAGE && path != null) {
			uploadImage(path, uploadImageCallback);
		}
	}

	/**
	 * Uploads a picture picked for a page (uploadImage?/camera?) and hands the page its image
	 * name through the command's cb.
	 */
	private void uploadImage(String path, final String cb) {
		// The name is "IMG" plus whole seconds: 12345678 ms gives "IMG12345", so two uploads in
		// the same second get the same name.
		final String imageName = "IMG" + System.currentTimeMillis() / 1000;
		UploadPictureUtil.uploadImage(this, imageName, path, new UploadPictureListener() {
			@Override
			public void callBack(JSONObject json) {
				// The page is called only on a response code of 200 and when both a callback name
				// and a page exist, as cb('IMG12345').
				if (json.optLong("code") == 200 && cb != null && currentPage != null) {
					WebUtil.loadJs(currentPage.getWebView(), cb + "('" + imageName + "')");
				}
			}
		});
	}

	/**
	 * Each call pushes a new PageChildActivity with the url unchanged.
	 */
	private void openPage(String url) {
		Intent intent = new Intent(this, PageChildActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		AnimationUtil.pushActivityAnimation(this);
	}

	/**
	 * Without a page or WebView the script is dropped.
	 */
	private void loadJs(String js) {
		if (currentPage != null && currentPage.getWebView() != null) {
			WebUtil.loadJs(currentPage.getWebView(), js);
		}
	}

	/**
	 * The dialog opens on today's date.
	 */
	private void datePicker(final String cb) {
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months run from 0, hence month + 1; the padding makes month 0 and day
				// 5 come out as "-01-05".
				loadJs(cb + "('" + String.format("%04d-%02d-%02d", year, month + 1, day) + "')");
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void share(String text) {
		// The text is set on the share message from Constants.ShareMessage() before the share
		// dialog opens.
		ShareMessage shareMessage = Constants.ShareMessage();
		shareMessage.setText(text);
		YMSimpleShare.showShare(this, shareMessage);
	}

	/**
	 * Carries out what the hosted pages ask for (BasePage's bridge commands, the list pages' taps).
	 */
	public class GlobalHandler extends Handler {

		/**
		 * Handler() binds to the creating thread's Looper; PageChildActivity creates it in
		 * onCreate, so every command runs on the UI thread.
		 */
		public GlobalHandler() {
			super();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LogUtil.d("GlobalHandler " + msg.what);
			// Several codes share one action, and unknown codes fall through to default and are
			// ignored.
			switch (msg.what) {
			case 0:
				showLoading("加载中...");
				break;
			case 1:
				hideLoading();
				break;
			case 4:
			case 11:
			case 214:
				onBackPressed();
				break;
			case 6:
			case 15:
			case 10001:
				finish();
				break;
			case 7:
				// A null url is ignored.
				if (msg.obj != null) {
					openPage(msg.obj.toString());
				}
				break;
			case 10:
				noticeWebRefush();
				break;
			case 19:
				// obj is the JavaScript function that receives the chosen date.
				datePicker((String) msg.obj);
				break;
			case 201: {
				// show_images? also sends 20 with the same command; the pictures open once, here.
				Map<String, String> params = (Map<String, String>) msg.obj;
				Intent intent = new Intent(PageBaseActivity.this, ImagesPageActivity.class);
				// Only these five keys are copied; a key missing from the map becomes a null
				// extra.
				for (String key : new String[] { "images", "indexPage", "visitId", "usrmaterialId", "filename" }) {
					intent.putExtra(key, params.get(key));
				}
				startActivity(intent);
				AnimationUtil.pushActivityAnimation(PageBaseActivity.this);
				break;
			}
			case 22:
			case 26:
				// A null obj still opens sharing, with empty text.
				share(msg.obj == null ? "" : msg.obj.toString());
				break;
			case 255:
				YMSimpleShare.showShare(PageBaseActivity.this, (ShareMessage) msg.obj);
				break;
			case 23:
				startActivity(new Intent(PageBaseActivity.this, CaptureActivity.class));
				AnimationUtil.pushActivityAnimation(PageBaseActivity.this);
				break;
			case 25:
				// Only "1" or "true" asks the page underneath to reload; any other value just goes
				// back. The flag stays set until some PageBaseActivity restarts.
				if ("1".equals(msg.obj) || "true".equals(msg.obj)) {
					reloadOnReturn = true;
				}
				onBackPressed();
				break;
			case 210:
				// Unlike the case above, this always marks the page underneath for reload before
				// finishing.
				reloadOnReturn = true;
				finish();
				break;
			case 30:
				UserUtils.synchronContact();
				break;
			case 40:
				showbadage();
				break;
			case 100:
				HxHelp.startHx(PageBaseActivity.this);
				break;
			case 102:
				AppContext.getInstance().logout();
				ARouterUtil.build("/eyaoren/login")
						.withFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).navigation();
				finish();
				break;
			case 103: {
				Map<String, String> params = (Map<String, String>) msg.obj;
				Intent intent = new Intent(PageBaseActivity.this, ChatActivity.class);
				// Every map entry becomes a string extra.
				for (Map.Entry<String, String> e : params.entrySet()) {
					intent.putExtra(e.getKey(), e.getValue());
				}
				// A groupId makes chatType 2; without one it is 1.
				intent.putExtra("chatType", params.get("groupId") != null ? 2 : 1);
				startActivity(intent);
				AnimationUtil.pushActivityAnimation(PageBaseActivity.this);
				break;
			}
			case 200: {
				Intent intent = new Intent(PageBaseActivity.this, BaiduPageActivity.class);
				// Map arguments come from the message's Bundle, not from obj.
				intent.putExtra("visitTime", msg.getData().getString("visitTime"));
				startActivity(intent);
				AnimationUtil.pushActivityAnimation(PageBaseActivity.this);
				break;
			}
			case 215: {
				Intent intent = new Intent(PageBaseActivity.this, BaiduPageActivity.class);
				intent.putExtra("empId", msg.getData().getString("empId"));
				// trackDate is passed under the "visitTime" key and type under "VISITTYPE".
				intent.putExtra("visitTime", msg.getData().getString("trackDate"));
				intent.putExtra("VISITTYPE", msg.getData().getString("type"));
				startActivity(intent);
				AnimationUtil.pushActivityAnimation(PageBaseActivity.this);
				break;
			}
			case 208:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 209:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 211:
			case 288: {
				// obj is a url whose "cb" query value names the JavaScript callback; it is kept
				// until the picked picture comes back.
				uploadImageCallback = BasePage.url2map((String) msg.obj).get("cb");
				Intent intent = new Intent(PageBaseActivity.this, SelectActivity.class);
				// 288 opens the camera and 211 the gallery; both return through
				// REQUEST_UPLOAD_IMAGE.
				intent.putExtra(SelectActivity.EXTRA_TYPE, msg.what == 288 ? SelectActivity.TYPE_CAMERA : SelectActivity.TYPE_GALLERY);
				startActivityForResult(intent, REQUEST_UPLOAD_IMAGE);
				break;
			}
			default:
				break;
			}
		}
	}
}
