/*
 * Shows the user's files in a swipeable list inside a pull-to-refresh scroll view, and lets the
 * user open, pin or delete them. onActivityCreated builds the views and wires the handlers, and
 * loadFile fills the shared arrFile list from the server on each resume and on each pull. The
 * click, long-click and swipe-menu handlers all read or change arrFile by list position. A delete
 * removes the entry locally first and then tells the server through delFile.
 */
package com.ralrito.crm.fragment.main.me.file;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.android.core.lib.widget.leftslidedelete.SwipeMenu;
import com.android.core.lib.widget.leftslidedelete.SwipeMenuCreator;
import com.android.core.lib.widget.leftslidedelete.SwipeMenuItem;
import com.android.core.lib.widget.leftslidedelete.SwipeMenuListView;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.adapter.FileDelAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/fragment/file")
public class FileFragment extends BaseFragment {
    private SwipeMenuListView listView;
    private FileDelAdapter fileDelAdapter;
    /**
     * Built by loadFile from the server response, with one JSONObject per file. The menu and
     * long-click handlers change it in place and then call notifyDataSetChanged, so positions here
     * must match the list's rows.
     */
    private List<JSONObject> arrFile;
    private PullToRefreshScrollView mPullScrollView;
    private ScrollView mScrollView;

    public FileFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent. onActivityCreated later finds pull_refresh in it
        // through getView().
        return inflater.inflate(R.layout.layout_me_file_head, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("文件管理");
        setRightText("更多");

        mPullScrollView = (PullToRefreshScrollView) getView().findViewById(R.id.pull_refresh);
        // Both pull directions reload the same full list. The refresh indicator is cleared as soon
        // as the request is sent, not when the response arrives.
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadFile();
                mPullScrollView.onPullDownRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadFile();
                mPullScrollView.onPullUpRefreshComplete();
            }
        });

        mScrollView = mPullScrollView.getRefreshableView();

        // The list layout has to be added to the scroll view before the findViewById call below.
        // Until then, R.id.listview is not part of getView()'s hierarchy.
        mScrollView.addView(LayoutInflater.from(getActivity()).inflate(R.layout.layout_me_file_list, null));

        listView = (SwipeMenuListView) getView().findViewById(R.id.listview);
        fileDelAdapter = new FileDelAdapter(getActivity());
        listView.setAdapter(fileDelAdapter);
        // The empty view is attached before any data loads, so an empty list shows it.
        CommonView.setListEmptyView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = (JSONObject) parent.getItemAtPosition(position);

                // Opens the H5 preview page for the tapped file, using its USRMATERIALID as
                // dataId. The other query parameters set up a right-hand share button on that
                // page.
                ARouterUtil.build(ARouterUtil.H5 + "/my/myDataPreview?dataId=" + item.optString("USRMATERIALID") + "&_m_btn_r_type=1&_m_btn_r_name=分享&_m_btn_r_handler=_share()").navigation();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = (JSONObject) parent.getItemAtPosition(position);
                // The dialog has a single entry, the delete confirmation. Only a tap on position 0
                // deletes; any tap then dismisses the dialog.
                final String[] items = new String[]{"确定要删除吗，删除后无法恢复？"};
                final CustomListDialog fileDialog = new CustomListDialog(getActivity(), items);
                fileDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                    public void onItemClick(View v, int position, long id) {
                        switch (position) {
                            case 0:
                                // The row is removed from the local list and the adapter is
                                // refreshed before the server request goes out. If the server then
                                // reports an error, delFile shows a toast, but the row stays gone
                                // until the next loadFile.
                                arrFile.remove(item);
                                ((CommonAdapter) listView.getAdapter()).notifyDataSetChanged();
                                delFile(item.optString("USRMATERIALID"));
                                break;
                        }
                        fileDialog.dismiss();
                    }
                });
                fileDialog.show();
                return true;
            }
        });

        // The menu gets two items, pin then delete, in that order. Their order sets the index
        // values that onMenuItemClick switches on (0 for pin, 1 for delete).
        SwipeMenuCreator creater = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "pin to top" item
                SwipeMenuItem pinItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                pinItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                // set item width
                pinItem.setWidth(dp2px(90));
                // set item title
                pinItem.setTitle("置顶");
                // set item title fontsize
                pinItem.setTitleSize(18);
                // set item title font color
                pinItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(pinItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // set a icon
                deleteItem.setIcon(R.mipmap.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };

// set creator
        listView.setMenuCreator(creater);
// listen for menu item clicks
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The model is read before any change so that it can be reinserted at the top, or
                // its id sent to the server, after the list has shifted.
                JSONObject currModel = arrFile.get(position);
                switch (index) {
                    case 0:

                        if (position == 0) {
                            ToastUtil.showToast(getActivity(), "此项已经置顶");
                            break;
                        }

                        // Each pass copies the element above into slot i, pushing everything
                        // before position down by one. Then the saved item is put at index 0. For
                        // example, [A,B,C] with position 2 becomes [A,B,B] after i=2, [A,A,B]
                        // after i=1, and [C,A,B] after the final remove and insert.
                        for (int i = position; i > 0; i--) {
                            JSONObject topItem = arrFile.get(i - 1);
                            arrFile.remove(i);
                            arrFile.add(i, topItem);
                        }
                        arrFile.remove(0);
                        arrFile.add(0, currModel);
                        fileDelAdapter.notifyDataSetChanged();
                        break;
                    case 1:
                        // delete
                        arrFile.remove(position);
                        fileDelAdapter.notifyDataSetChanged();
                        delFile(currModel.optString("USRMATERIALID"));
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the server each time the fragment resumes. Pins and local deletes that the
        // server doesn't store are lost on the reload.
        loadFile();
    }


    @Override
    protected void onRightPressed() {
        ARouterUtil.build(ARouterUtil.H5 + "/my/more").navigation();
    }


    //载入文件
    public void loadFile() {
        // Posts to the profile endpoint with no extra parameters and with Config.COMMON_NO_CACHE.
        // Loading is shown in onStart and hidden in onFinish.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();

        client.postCache(Config.getUrlHost() + "/api/my/myProfile", params,
                new CacheAsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        showLoading("加载中，请稍后...");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        hideLoading();
                    }

                    @Override
                    public void onCustomSuccess(int statusCode,
                                                Header[] headers, byte[] responseBody) {
                        super.onCustomSuccess(statusCode, headers, responseBody);
                        try {
                            String result = new String(responseBody);
                            LogUtil.d("login result:" + result);
                            JSONObject info = new JSONObject(result);
                            // getLong and getString throw if "code" or "message" is missing. The
                            // catch below then skips the list rebuild. The message value itself is
                            // not used.
                            long code = info.getLong("code");
                            info.getString("message");
                            if (code == 200) {
                                JSONArray data = info.optJSONArray("data");
                                // An empty data array leaves arrFile empty.
                                arrFile = new ArrayList<>();
                                if (data.length() > 0) {
                                    for (int i = 0; i < data.length(); i++) {
                                        // Only five fields are copied, each as a string. optString
                                        // turns a missing field into an empty string, so
                                        // USRMATERIALID can be empty for a malformed row.
                                        JSONObject obj = data.optJSONObject(i);
                                        JSONObject json = new JSONObject();
                                        json.put("USRMATERIALID", obj.optString("USRMATERIALID"));
                                        json.put("MATERIALNAME", obj.optString("MATERIALNAME"));
                                        json.put("total", obj.optString("total"));
                                        json.put("tie", obj.optString("tie"));
                                        json.put("CREATIONDATE", obj.optString("CREATIONDATE"));
                                        arrFile.add(json);
                                    }
                                }
                                // Reassigning the adapter after setting its data rebinds the list
                                // to the new rows.
                                fileDelAdapter.setAdapterData(arrFile);
                                listView.setAdapter(fileDelAdapter);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // This runs after every successful response, including code errors and
                            // parse failures. After the first load, pull-down refresh stays turned
                            // off, and loading happens only through onResume.
                            mPullScrollView.setPullRefreshEnabled(false);
                        }
                    }
                }, Config.COMMON_NO_CACHE);
    }


    //删除文件
    public void delFile(String userMaterialId) {
        // The delete request sends the id as the "ids" parameter, with caching turned off.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();

        try {

            params.put("ids", userMaterialId);

        } catch (Exception e) {
            e.printStackTrace();
        }


        client.postCache(Config.getUrlHost() + "/api/my/deleteMaterial", params,
                new CacheAsyncHttpResponseHandler() {

                    @Override
                    public void onCustomSuccess(int statusCode,
                                                Header[] headers, byte[] responseBody) {
                        super.onCustomSuccess(statusCode, headers, responseBody);
                        try {
                            String result = new String(responseBody);
                            LogUtil.d("login result:" + result);
                            JSONObject info = new JSONObject(result);
                            long code = info.getLong("code");
                            String message = info.getString("message");
                            // A toast appears only when the server returns a code other than 200.
                            // Success and parse errors are silent.
                            if (code != 200) {
                                ToastUtil.showToast(getActivity(), message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, Config.COMMON_NO_CACHE);
    }


    /**
     * Converts dp to pixels using the screen density, truncated to an int. For example, 90 dp at
     * density 2.0 gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

}
