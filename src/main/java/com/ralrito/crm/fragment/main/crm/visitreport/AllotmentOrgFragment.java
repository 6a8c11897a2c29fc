/*
 * Lets the user choose which organizations a visit is shared with. On creation it shows the
 * visit's account, doctor, date and sign-in time from the launching intent, then fetches the full
 * organization list and, once that arrives, the visit's current share list, ticking each
 * organization found there and taking its ENABLED flag. Pulling down or up repeats the same two
 * requests. The right header button posts the ticked organizations with the visit and employee
 * ids, and a successful save finishes the activity after a toast. The inner adapter holds the
 * OrgVo list by reference, so ticks made on rows are what the save reads.
 */
package com.ralrito.crm.fragment.main.crm.visitreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.OrgVo;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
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

@Route(path = "/ralrito/fragment/crm/visitreport/allotmentOrg")
public class AllotmentOrgFragment extends BaseFragment{

    Intent lastIntent;

    /**
     * visitId is sent with both the share-list load and the save, and empId is used only in the
     * saved records; the other strings are only displayed.
     */
    private String visitId;
    private String empId;
    private String accName;
    private String doctor;
    private String visitDate;
    private String signinTime;


    private PullToRefreshListView mPullListView;
    private ListView listView;
    private OrgCheckBoxAdapter orgCheckBoxAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity())
                .inflate(R.layout.layout_crm_visit_report_allotment_org_head, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("分配组织");
        setRightText("确定");
        lastIntent = getActivity().getIntent();
        visitId = lastIntent.getStringExtra("visitId");
        empId = lastIntent.getStringExtra("empId");
        accName = lastIntent.getStringExtra("accName");
        doctor = lastIntent.getStringExtra("doctor");
        visitDate = lastIntent.getStringExtra("visitDate");
        signinTime = lastIntent.getStringExtra("signinTime");
        ((TextView)getView().findViewById(R.id.accName)).setText(accName);
        ((TextView)getView().findViewById(R.id.doctorName)).setText(doctor);
        ((TextView)getView().findViewById(R.id.visitDate)).setText(visitDate);
        ((TextView)getView().findViewById(R.id.signinTime)).setText(signinTime);

        mPullListView = (PullToRefreshListView)getView().findViewById(R.id.pull_refresh);
        // Both pull directions reload the whole list from scratch; there is no paging, so pull-up
        // gives the same result as pull-down.
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadOrgs(visitId);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                try {
                    loadOrgs(visitId);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        mPullListView.setPullLoadEnabled(true);
        listView = mPullListView.getRefreshableView();
        listView.setCacheColorHint(getResources().getColor(R.color.color_bg));
        listView.setDividerHeight(1);
        CommonView.setListEmptyView(listView);

        orgCheckBoxAdapter = new OrgCheckBoxAdapter(getActivity());
        listView.setAdapter(orgCheckBoxAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabled organizations are not toggled here; the tapped row view is switched off
                // instead. Enabled ones flip their tick and the list is redrawn.
                OrgVo item = (OrgVo) parent.getItemAtPosition(position);
                boolean checked = item.isCheck();
                try {
                    if(!item.isEnabled()){
                        view.setEnabled(false);
                        view.setClickable(false);
                    }else{
                        item.setCheck(!checked);
                        orgCheckBoxAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Starts the two-step load: loadOrgs fetches every organization, then hands the list to
        // loadVisitOrgs to apply this visit's shares.
        loadOrgs(visitId);
    }
    @Override
    protected void onRightPressed() {
        super.onRightPressed();
        saveAllotmentOrg(visitId, empId);
    }

    /**
     * vId is not sent to /api/orgs, which is posted with no parameters; it is only passed on to
     * loadVisitOrgs. Every organization starts enabled and unticked.
     */
    public void loadOrgs(final String vId){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        client.postCache(Config.getUrlHost() + "/api/orgs", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.getJSONObject("data");
                    long code = json.getLong("code");
                    json.getString("message");
                    if(code == 200){
                        // optJSONArray yields null when orgs is absent, so the second request
                        // still runs with an empty list and the adapter ends up empty.
                        JSONArray orgArray = data.optJSONArray("orgs");
                        List<OrgVo> orgList = new ArrayList<OrgVo>();
                        if(orgArray != null){
                            for(int a = 0; a < orgArray.length(); a++){
                                JSONObject item = orgArray.getJSONObject(a);
                                OrgVo org = new OrgVo();
                                org.setOrgId(item.optString("ORGID"));
                                org.setShortName(item.optString("SHORTNAME"));
                                org.setEnabled(true);
                                org.setCheck(false);
                                orgList.add(org);
                            }
                        }
                        // The second request is only fired on code 200; any other code or a parse
                        // error leaves the adapter's previous list on screen.
                        loadVisitOrgs(vId,orgList);

                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }finally {
                    setLastUpdateTime();
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    public void loadVisitOrgs(String vId, final List<OrgVo> orgList){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("visitId", vId);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/visit/share/list", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");
                    if(code == 200){
                        // getJSONArray throws when data is missing or not an array, which skips
                        // setAdapterData so the old list stays.
                        JSONArray data = json.getJSONArray("data");
                        if(data != null && orgList.size() > 0){
                            // Each organization is compared with every share entry; a match is
                            // ticked and takes the entry's ENABLED value, while unmatched ones
                            // stay enabled and unticked. Example: orgs X and Y with shares [{ORGID
                            // X, ENABLED false}] give X ticked but locked and Y free and unticked.
                            for(int m = 0; m < orgList.size(); m++){
                                for(int s = 0; s < data.length(); s++){
                                    JSONObject objs = data.getJSONObject(s);
                                    if(objs.optString("ORGID").equals(orgList.get(m).getOrgId())){
                                        orgList.get(m).setCheck(true);
                                        // getBoolean throws if ENABLED is missing, which aborts
                                        // the loop before the list reaches the adapter.
                                        orgList.get(m).setEnabled(objs.getBoolean("ENABLED"));
                                    }

                                }
                            }
                        }
                        orgCheckBoxAdapter.setAdapterData(orgList);
                        // Setting the adapter again makes the ListView rebuild every row from the
                        // new list, in place of notifyDataSetChanged.
                        listView.setAdapter(orgCheckBoxAdapter);

                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }finally {
                    setLastUpdateTime();
                    mPullListView.onPullDownRefreshComplete();
                    mPullListView.onPullUpRefreshComplete();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    /**
     * Builds one record per ticked organization, enabled or not; e.g. two ticked organizations
     * yield a two-element array, each element carrying visitId as WEEKLYACTIVITYDETAILID, empId
     * and its own ORGID, while nothing ticked sends an empty array.
     */
    public void saveAllotmentOrg(String visitId, String empId){
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        try {
            params.put("visitId", visitId);
            List<OrgVo> orgList = orgCheckBoxAdapter.getData();
            JSONArray orgJson = new JSONArray();
            for(OrgVo m: orgList){
                JSONObject obj = new JSONObject();
                if(m.isCheck()){
                  obj.put("WEEKLYACTIVITYDETAILID",visitId);
                  obj.put("EMPID",empId);
                  obj.put("ORGID",m.getOrgId());
                  orgJson.put(obj);
                }
            }
            // The array goes as a single string parameter; if building it throws, the request is
            // still sent with whatever parameters were added before the failure.
            params.put("data", orgJson.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        client.postCache(Config.getUrlHost() + "/api/visit/share/save", params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    String result = new String(responseBody);
                    LogUtil.d("login result:" + result);
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    if(code == 200){
                        // The activity is kept in a final local so the dismiss callback can finish
                        // it once the toast closes.
                        final Activity activity = getActivity();
                        ToastUtil.showToast(activity, "保存成功", new ToastUtil.OnToastDismissListener() {
                            @Override
                            public void onDismiss() {
                                activity.finish();
                            }
                        });
                    }else {
                        // On any non-200 code the server's message is shown and the screen stays
                        // open for another try.
                        ToastUtil.showToast(getActivity(), message);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }


    /**
     * Labels the pull header with the current time, formatted as month-day hour:minute.
     */
    private void setLastUpdateTime() {
        String text =  formatDateTime(System.currentTimeMillis());
        mPullListView.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time gives an empty label rather than a formatted epoch.
        if (0 == time) {
            return "";
        }
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));
    }

    /**
     * Adapter over a list of OrgVo; each row shows the short name and a checkbox bound to that
     * item's check flag.
     */
    class OrgCheckBoxAdapter extends BaseAdapter{
        private ArrayList<OrgVo> mSearchValues;
        private Context mContext;

        List<OrgVo> mDataList;

        public OrgCheckBoxAdapter(Context context) {
            mContext = context;
            mDataList = new ArrayList<OrgVo>();
        }

        /**
         * Empties the list being replaced, so the list passed in earlier is cleared too, then
         * keeps pList itself rather than a copy; ticks made on rows are therefore written into the
         * caller's list.
         */
        public void setAdapterData(List<OrgVo> pList) {
            mDataList.clear();
            mDataList = pList;
        }

        public void clearAdapterData() {
            mDataList.clear();
        }

        public void addAdapterData(List<OrgVo> orgs) {
            mDataList.addAll(orgs);
        }

        /**
         * Returns the live list, so saveAllotmentOrg sees every tick made on the rows.
         */
        public List<OrgVo> getData(){
            return mDataList;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final OrgVo orgVo = mDataList.get(position);
                OrgViewHolder holder = null;
                // Row views are inflated once and then reused; the holder keeps their lookups in
                // the view's tag.
                if (convertView == null) {
                    holder = new OrgViewHolder();
                    convertView = LayoutInflater.from(mContext).inflate(
                            R.layout.visit_variety_list_content, null);
                    holder.orgName = (TextView) convertView.findViewById(R.id.varietyName);
                    holder.orgCheckBox = ((CheckBox) convertView.findViewById(R.id.varietyCheckBox));

                    convertView.setTag(holder);
                } else {
                    holder = (OrgViewHolder) convertView.getTag();
                }
                holder.org = orgVo;
                holder.orgName.setText(orgVo.getShortName());
                if(mDataList != null) {
                    // The old listener is removed before setChecked, so updating a recycled row
                    // does not write this row's state into the OrgVo the view showed last.
                    holder.orgCheckBox.setOnCheckedChangeListener(null);
                    if(orgVo.isCheck()){
                        holder.orgCheckBox.setChecked(true);
                    }else{
                        holder.orgCheckBox.setChecked(false);
                    }

                }
                // A fresh listener bound to this position's OrgVo writes checkbox taps straight
                // into its check flag.
                holder.orgCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        try {
                            if (isChecked) {
                                orgVo.setCheck(true);
                            } else {
                                orgVo.setCheck(false);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
        /**
         * Per-row cache of the views plus the item last bound to them.
         */
        public class OrgViewHolder {
            TextView orgName;
            OrgVo org;
            CheckBox orgCheckBox;
        }
    }


}
