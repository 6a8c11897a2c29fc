/*
 * Browses the organization tree one level per screen and, in address-book mode, opens an
 * employee's detail page. Each deeper screen reopens this same route with either an orgId or an
 * orgUnitId, and loadData picks the endpoint from which one is set. With neither, it lists orgs;
 * with an orgId, that org's units; with an orgUnitId, sub-units and employees. Every fetched entry
 * is tagged with a "__type" of org, unit or emp, and both the click handler and PlayerAdapter
 * branch on that tag to choose navigation and row layout. mData is the one list shared with the
 * adapter, cleared and refilled on each successful load.
 */
package com.ralrito.crm.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.utils.StringUtils;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The same path serves every level, so each drill-down step opens another instance of this
 * activity.
 */
@Route(path = "/ralrito/me/orgStructure")
public class OrgStructureActivity extends IBaseActivity
{
    PlayerAdapter adapter;
    ListView listView;
    /**
     * This is the same list object the adapter reads. Changes to it appear once the adapter is set
     * again on the UI thread.
     */
    List<JSONObject> mData = new ArrayList<>();
    private Intent lastIntent;
    /**
     * These are filled from the launching intent in onCreate. A screen opened from the click
     * handler below carries only one of orgId and orgUnitId.
     */
    String orgId = "";
    String orgUnitId = "";
    /**
     * This value is passed on unchanged to each deeper screen, so the mode given to the first
     * screen holds for the whole drill-down. Only "addressBook" makes employee rows open anything.
     */
    private String onclickType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.layout_me_org_list);
        // The intent is kept because onBackPressed returns it as result data.
        lastIntent = this.getIntent();

        super.onCreate(savedInstanceState);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new PlayerAdapter(mActivity);
        // Data must be set before setAdapter, since getCount reads the size of mDataList.
        adapter.setAdapterData(mData);
        listView.setAdapter(adapter);

        orgId = lastIntent.getStringExtra("orgId");
        orgUnitId = lastIntent.getStringExtra("orgUnitId");
        onclickType = lastIntent.getStringExtra("onclickType");

        String title = lastIntent.getStringExtra("ORGUNITNAME");
        // Falls back to a fixed title when no ORGUNITNAME extra is given.
        if (!StringUtils.isEmpty(title))
        {
            setHeaderTitle(title);
        } else
        {
            setHeaderTitle("全组织");
        }

        CommonView.setListEmptyView(listView); // 列表为空时的占位视图
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // getItem returns the mDataList entry directly, so this is the tagged JSON object
                // itself.
                JSONObject item = (JSONObject) parent.getItemAtPosition(position);

                String type = item.optString("__type");
                if ("org".equals(type))
                {
                    // An org row opens its units. ORGID becomes the next screen's orgId and
                    // SHORTNAME its title, matching the text the org row displays.
                    ARouterUtil.build("/ralrito/me/orgStructure")
                            .withString("orgId", item.optString("ORGID"))
                            .withString("ORGUNITNAME", item.optString("SHORTNAME"))
                            .withString("onclickType", onclickType)
                            .navigation();
                }
                if ("unit".equals(type))
                {
                    // A unit row opens the next level by ORGUNITID, which loadData sends to the
                    // unit-and-employee endpoint.
                    ARouterUtil.build("/ralrito/me/orgStructure")
                            .withString("orgUnitId", item.optString("ORGUNITID"))
                            .withString("ORGUNITNAME", item.optString("ORGUNITNAME"))
                            .withString("onclickType", onclickType)
                            .navigation();
                }
                if ("emp".equals(type))
                {
                    // Outside address-book mode, an employee tap does nothing. Here the Contact
                    // copies row fields one by one and goes to the detail page as a Serializable
                    // extra.
                    if("addressBook".equals(onclickType)){
                        Contact contact=new Contact();
                        contact.setEmpId(item.optString("EMPID"));
                        contact.setNickName(item.optString("FULLNAME"));
                        contact.setOrgUnitId(item.optString("ORGUNITID"));
                        contact.setOrgUnitName(item.optString("ORGUNITNAME"));
                        contact.setPositionId(item.optString("POSITIONID"));
                        contact.setPositionName(item.optString("POSITIONNAME"));
                        contact.setOrgId(item.optString("ORGID"));
                        contact.setOrgName(item.optString("ORGNAME"));
                        contact.setPhone(item.optString("MOBILE"));
                        contact.setWechat(item.optString("WECHAT"));
                        contact.setHxUser(item.optString("HXUSER"));
                        contact.setAvatar(item.optString("AVATAR"));
                        ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/employee/detail")
                                .withSerializable("employee", contact)
                                .navigation();
                    }
                }
            }
        });

        // onResume follows onCreate, so at first start loadData runs twice. Later resumes, such as
        // returning from a deeper level, refetch this level.
        loadData(orgId, orgUnitId);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadData(orgId, orgUnitId);
    }

    private void loadData(String orgId, String orgUnitId)
    {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        String url = "";
        // orgId wins when both ids are set. For example, orgId "A" with orgUnitId "B" requests
        // orgUnitsOne with orgid A.
        if (!StringUtils.isEmpty(orgId))
        {
            params.put("orgid", orgId);
            url = "/api/orgs/orgUnitsOne";
        } else if (!StringUtils.isEmpty(orgUnitId))
        {
            params.put("orgUnitId", orgUnitId);
            url = "/api/orgs/unitAndEmp";
        }
        else
        {
            url = "/api/orgs";
        }
        // orgUnitId is added for every endpoint, so the orgUnitsOne and /api/orgs requests carry
        // it too. In the second branch this rewrites the key with the same value.
        params.put("orgUnitId", orgUnitId);
        client.postCache((Config.getUrlHost() + url), params, new CacheAsyncHttpResponseHandler()
        {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes)
            {
                super.onCustomSuccess(statusCode, headers, bytes);
                try
                {
                    String result = new String(bytes);
                    LogUtil.d("result:" + result);

                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    String message = json.getString("message");
                    // Any other code leaves mData and the list as they were, and parse errors are
                    // only printed.
                    if (code == 200)
                    {
                        // mData is cleared before refilling so a reload never duplicates rows. The
                        // branches below test the same arguments as the request, so each response
                        // is read in the shape its endpoint was chosen for.
                        mData.clear();

                        //根据: 一级组织Id orgId, 或 二级组织Id orgUnitId 获取不同的节点数据

                        if (!StringUtils.isEmpty(orgId)) //一级组织Id
                        {
                            JSONArray array = json.optJSONArray("unit");
                            if (array != null)
                            {
                                for (int iLoop = 0; iLoop < array.length(); iLoop++)
                                {
                                    JSONObject item = array.getJSONObject(iLoop);
                                    item.put("__type", "unit");
                                    mData.add(item);
                                }
                            }
                        } else if (!StringUtils.isEmpty(orgUnitId)) //二级组织Id
                        {
                            JSONArray array = json.optJSONArray("unit");
                            if (array != null)
                            {
                                for (int iLoop = 0; iLoop < array.length(); iLoop++)
                                {
                                    JSONObject item = array.getJSONObject(iLoop);

                                    item.put("__type", "unit");
                                    mData.add(item);
                                }
                            }

                            // Employees are appended after the units, so unit rows come first in
                            // the list.
                            JSONArray array_emp = json.optJSONArray("emp");
                            if (array_emp != null)
                            {
                                for (int iLoop = 0; iLoop < array_emp.length(); iLoop++)
                                {
                                    JSONObject item = array_emp.getJSONObject(iLoop);
                                    item.put("__type", "emp");
                                    mData.add(item);
                                }
                            }
                        } else
                        {
                            // The org-level response nests its orgs under data. getJSONObject
                            // throws if data is absent, and the catch below takes it.
                            JSONObject data = json.getJSONObject("data");
                            JSONArray array = data.optJSONArray("orgs");
                            if (array != null)
                            {
                                for (int iLoop = 0; iLoop < array.length(); iLoop++)
                                {
                                    JSONObject item = array.getJSONObject(iLoop);
                                    item.put("__type", "org");
                                    mData.add(item);
                                }
                            }
                        }

                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Setting the adapter again, with the same list, makes the
                                // ListView rebuild its rows from the refilled mData.
                                adapter.setAdapterData(mData);
                                listView.setAdapter(adapter);
                            }
                        });
                    }

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }, Config.COMMON_NO_CACHE);
    }

    @Override
    public void onBackPressed() {
        // Returns the launching intent to the caller with result code 100020, then finishes and
        // plays the pop animation.
        setResult(100020, lastIntent);
        finish();
        AnimationUtil.popActivityAnimation(this);
    }

    /**
     * Adapter over the tagged rows. It keeps a reference to the list it is given, not a copy.
     */
    class PlayerAdapter extends BaseAdapter
    {
        private Context mContext;
        List<JSONObject> mDataList;

        public PlayerAdapter(Context context)
        {
            mContext = context;
        }

        public void setAdapterData(List<JSONObject> pList)
        {
            mDataList = pList;
        }

        public List<JSONObject> getData()
        {
            return mDataList;
        }

        @Override
        public int getCount()
        {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        // 每种节点类型使用各自的布局, 复用时不能混用
        @Override
        public int getViewTypeCount()
        {
            return 3;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Tags map to view types 0 for org and 1 for unit; emp and every other tag get 2.
            String type = mDataList.get(position).optString("__type");
            if ("org".equals(type))
            {
                return 0;
            }
            if ("unit".equals(type))
            {
                return 1;
            }
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                JSONObject item = mDataList.get(position);
                // getString throws for a row without a tag; the catch then returns convertView as
                // it was passed in.
                String type = item.getString("__type");
                SubjectViewHolder holder = null;

                // ListView hands back a recycled view of the same view type, so its holder already
                // has the fields this type needs.
                if (convertView == null)
                {
                    holder = new SubjectViewHolder();

                    if (type.equals("org"))
                    {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_me_org_item, null);
                        holder.name = (TextView) convertView.findViewById(R.id.name);
                    } else if (type.equals("unit"))
                    {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_me_org_item_unit, null);
                        holder.name = (TextView) convertView.findViewById(R.id.name);
                        holder.empCount = (TextView) convertView.findViewById(R.id.empCount);
                    } else
                    {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_me_org_item_unit_emp, null);
                        holder.name = (TextView) convertView.findViewById(R.id.name);
                        holder.empDepartment = (TextView) convertView.findViewById(R.id.empDepartment);
                        holder.empPosition = (TextView) convertView.findViewById(R.id.empPosition);
                        holder.emp_image = (ImageView) convertView.findViewById(R.id.emp_image);
                    }

                    // The holder is stored on the view so a recycled row skips the findViewById
                    // lookups.
                    convertView.setTag(holder);
                } else
                {
                    holder = (SubjectViewHolder) convertView.getTag();
                }

                if (type.equals("org"))
                {
                    holder.name.setText(item.optString("SHORTNAME"));
                } else if (type.equals("unit"))
                {
                    holder.name.setText(item.optString("ORGUNITNAME"));
                    holder.empCount.setText(item.optString("empCount") + "人");
                } else
                {
                    String empImg = item.optString("empImg");
                    // Employee rows show NICKNAME, while the click handler builds the Contact's
                    // name from FULLNAME.
                    holder.name.setText(item.optString("NICKNAME"));
                    holder.empDepartment.setText(item.optString("ORGUNITNAME"));
                    holder.empPosition.setText(item.optString("POSITIONNAME"));

                    // The avatar is requested only when empImg is non-empty; the placeholder shows
                    // while Picasso fetches it.
                    if (!StringUtils.isEmpty(empImg))
                    {
                        Picasso.with(mContext)
                                .load(empImg)
                                .placeholder(R.drawable.default_avatar)
                                .into(holder.emp_image);
                    }
                }

                // holder.item keeps the row last bound to this view.
                holder.item = item;
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Holds the views of one row. Only the fields for that row's type are assigned; the rest stay
     * null.
     */
    private static class SubjectViewHolder
    {
        TextView name;
        TextView empCount;
        JSONObject item;

        TextView empDepartment;
        TextView empPosition;
        ImageView emp_image;
    }


}
