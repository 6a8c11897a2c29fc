/*
 * Picker screen that fetches the list of contact positions, shows each name in a pull-to-refresh
 * list and returns the tapped item to the caller. modList is shared by the adapter and loadData,
 * which refills it in place and notifies the adapter, so the list shows the last reply that had
 * code 200. A tap puts the Model under positionObject into the launching intent, sets result
 * 100020 and finishes. AddContactFragment reads that back as the position choice.
 */
package com.ralrito.crm.fragment.main.crm.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Model;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.view.ViewHolder;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 职位
 */
@Route(path = "/ralrito/crm/contact/positionList")
public class PositionListFragment extends BaseFragment {

    private PullToRefreshListView mPullListView;
    private ListView listView;
    /**
     * Handed to the adapter by reference. loadData changes this same list instead of replacing it,
     * so the adapter keeps seeing the current items.
     */
    private List<Model> modList = new ArrayList<>();

    Intent lastIntent;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //绑定布局
        return LayoutInflater.from(getActivity()).inflate(R.layout.visit_con_list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHeaderTitle("职位");

        // Kept so the tap handler can send it back, with the chosen item added, as the result
        // intent.
        lastIntent = getActivity().getIntent();
        //实始化控件
        mPullListView = (PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //加载数据
                loadData();
            }
        });
        // Pull-up is enabled but, like pull-down, reloads the whole list, since no paging
        // parameters are sent.
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        CommonAdapter<Model> adapter = new CommonAdapter<Model>(getActivity(), modList) {
            @Override
            public int getLayoutId(Model item) {
                return R.layout.list_item;
            }

            @Override
            public void convert(ViewHolder holder, final Model item) {
                holder.setText(R.id.title, item.getObjName());
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Model mod = (Model)parent.getItemAtPosition(position);

                // The result carries every extra of the launching intent plus positionObject, and
                // the caller checks for result code 100020.
                lastIntent.putExtra("positionObject", mod);
                getActivity().setResult(100020, lastIntent);
                getActivity().finish();
            }
        });

        //加载
        loadData();
    }


    public void loadData(){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        String url = Config.getUrlHost() + "/api/activity/accPostions";
        client.postCache(url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] body) {
                super.onCustomSuccess(statusCode, headers, body);
                try {
                    String result = new String(body);
                    LogUtil.d("add==result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if (code == 200) {
                        // The list is cleared only once the reply has code 200, so a failed reply
                        // leaves the previous items showing.
                        modList.clear();
                        JSONArray arr =  json.getJSONArray("data");
                        for (int j=0; j<arr.length(); j++){

                            JSONObject item = arr.getJSONObject(j);

                            Model mod = new Model();
                            // Each entry maps SYSCODEVALUEID to the id and SYSCODEVALUECNNAME to
                            // the shown name. optString gives an empty string for a missing key,
                            // which the loop below then drops.
                            mod.setObjId(item.optString("SYSCODEVALUEID"));
                            mod.setObjName(item.optString("SYSCODEVALUECNNAME"));

                            modList.add(mod);
                        }

                        // Removes entries with empty names. k is stepped back because removal
                        // shifts the next item into index k. For names A, "", "", B: at k=1 the
                        // first blank goes and k returns to 0, then k=1 removes the second blank,
                        // leaving A, B.
                        for (int k=0; k<modList.size(); k++){
                            if(StringUtil.empty(modList.get(k).getObjName())){
                                modList.remove(k);
                                k--;
                            }
                        }
                        ((CommonAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally so the time label updates and both refresh indicators
                    // close even when parsing throws or the code is not 200.
                    setLastUpdateTime();
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time gives an empty label. setLastUpdateTime always passes the current time, so
        // that case does not come from it.
        if (0 == time) {
            return "";
        }
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));
    }
}
