package com.ralrito.crm.page;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.User;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.view.IPage;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * "我的" page of the legacy shell: the user's name, org unit, position, company and avatar from
 * /api/user/detail, and rows that open the work, task and notice web pages.
 */
public class UserPage extends IPage implements View.OnClickListener {
	private ImageView headerImage;
	private TextView nickname;
	private TextView orgunit;
	private TextView tenantName;

	public UserPage(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	protected void initView() {
		view = LayoutInflater.from(context).inflate(R.layout.pages_user, null);
		CommonView.setHeaderTitle(view, context.getString(R.string.user));
		headerImage = (ImageView) view.findViewById(R.id.pages_user_avatar);
		nickname = (TextView) view.findViewById(R.id.pages_user_nickname);
		orgunit = (TextView) view.findViewById(R.id.pages_user_orgunit);
		tenantName = (TextView) view.findViewById(R.id.pages_user_tenant);
		view.findViewById(R.id.pages_user_work).setOnClickListener(this);
		view.findViewById(R.id.pages_user_task).setOnClickListener(this);
		view.findViewById(R.id.pages_user_notice).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Message msg = new Message();
		msg.what = 7;
		if (v.getId() == R.id.pages_user_work) {
			msg.obj = "/news/Work";
		} else if (v.getId() == R.id.pages_user_task) {
			msg.obj = "/news/TaskDetails";
		} else {
			msg.obj = "/news/Inform";
		}
		handler.sendMessage(msg);
	}

	@Override
	public void viewDidLoad() {
		loadUserDetail(Config.COMMON_CACHE_2M);
	}

	@Override
	public void reload() {
		loadUserDetail(Config.COMMON_NO_CACHE);
	}

	public void loadUserDetail(Long cacheTime) {
		User user = AppContext.getInstance().getCurrentUser();
		if (user != null) {
			tenantName.setText(user.getTenantName());
		}
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		client.getCache(Config.getUrlHost() + "/api/user/detail", params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String result = new String(responseBody);
					LogUtil.d("user result:" + result);
					JSONObject json = new JSONObject(result);
					if (json.getLong("code") == 200) {
						JSONObject data = json.getJSONObject("data");
						final String NICKNAME = data.optString("NICKNAME");
						final String ORGUNITNAME = data.optString("ORGUNITNAME");
						final String POSITIONNAME = data.optString("POSITIONNAME");
						final String AVATAR = data.optString("AVATAR");
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								nickname.setText(StringUtils.filteNull(NICKNAME));
								if (!StringUtils.isEmpty(ORGUNITNAME)) {
									orgunit.setText(StringUtils.filteNull(ORGUNITNAME) + " | " + StringUtils.filteNull(POSITIONNAME));
								}
								if (!StringUtils.isEmpty(AVATAR)) {
									Picasso.with(context).load(AVATAR).placeholder(R.drawable.default_avatar).into(headerImage);
								}
							}
						});
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, cacheTime);
	}

	@Override
	public void onDestroy() {
	}
}
