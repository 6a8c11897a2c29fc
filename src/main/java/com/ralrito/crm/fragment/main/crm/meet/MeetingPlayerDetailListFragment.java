/*
 * Shows a list of meeting participants passed in as a JSON array string under the "selectEmpList"
 * argument, and lets the user tick or untick each row. On the right-hand button it writes the
 * ticked rows back as the shared selection. Each row is a JSONObject whose "checkBox" entry holds
 * the tick state; row clicks and the row's own CheckBox both write that entry, and getView reads
 * it back when drawing. onRightPressed turns the ticked rows into Contact objects keyed by "id",
 * replaces MeetingCreateActivity.selectEmpMap with them, sets result 100020 and finishes the host
 * activity. A "__status" of "find" hides both the checkboxes and the confirm button.
 */
package com.ralrito.crm.fragment.main.crm.meet;

import android.content.Context;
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
import com.ralrito.crm.R;
import com.ralrito.crm.activity.crm.meeting.MeetingCreateActivity;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "/ralrito/crm/meeting/meetingPlayerDetailList")
public class MeetingPlayerDetailListFragment extends BaseFragment {
    ListView listView;
    PlayerAdapter adapter;
    /**
     * Read once from the arguments in onActivityCreated and not changed afterwards; both the
     * header button and every row's checkbox visibility depend on it.
     */
    String __status = "";
    
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.layout_crm_meeting_playerlist,null);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderTitle("全部参与人");
        listView = (ListView)getView().findViewById(R.id.listview);
        // The shared layout's selection footer is hidden, because here the selection itself is
        // shown as the list.
        getView().findViewById(R.id.select_emp_layout).setVisibility(View.GONE);
        CommonView.setListEmptyView(listView);
        
        // A missing "__status" gives null, which is not "find", so the confirm button still
        // appears; only the exact value "find" makes the list read-only.
        this.__status = getArguments().getString("__status");
        if(!"find".equals(this.__status)){
        	setRightText("确定");
        }
        
        adapter = new PlayerAdapter(getActivity());
        List<JSONObject> dataList = new ArrayList<JSONObject>();
        // Rows are expected to use camelCase keys such as "id", "empId", "nickName", "orgUnitName"
        // and "positionName", plus a "checkBox" flag; MeetingPlayerFragment.onClick builds this
        // shape with every flag set to true.
        String selectEmpListStr = getArguments().getString("selectEmpList");
        // An empty or missing string leaves the list empty. So does a parse failure, because the
        // whole string is parsed before any row is added.
        if (!StringUtils.isEmpty(selectEmpListStr)) {
            try {
                JSONArray arr = new JSONArray(selectEmpListStr);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.optJSONObject(i);
                    dataList.add(m);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        adapter.setAdapterData(dataList);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the stored flag rather than the CheckBox widget; notifyDataSetChanged
                // then redraws the row so the widget follows the flag. A missing "checkBox" reads
                // as false, so the first click ticks the row.
                JSONObject item = (JSONObject) parent.getItemAtPosition(position);

                Boolean checked = item.optBoolean("checkBox");
               
                try {
                    item.put("checkBox",!checked);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
            }
        });

    }
    @Override
    protected void onRightPressed() {
        try {
            // Only rows whose flag is still true survive: if every row starts ticked, unticking
            // two of five leaves three Contacts. The map is keyed by each row's "id", so two rows
            // sharing an id end up as one entry, and the later one wins.
            List<JSONObject> list = adapter.getData();
            JSONArray result = new JSONArray();
            for(JSONObject m : list) {
                if(m.optBoolean("checkBox")) {
                    result.put(m);
                }
            }
            Map<String, Contact> map = new HashMap<String, Contact>();
    
            for(int i=0;i<result.length();i++){
                JSONObject m = result.getJSONObject(i);
                Contact contact = new Contact();
                contact.setId(m.optString("id"));
                contact.setEmpId(m.optString("empId"));
                contact.setNickName(m.optString("nickName"));
                
                contact.setOrgId(m.optString("orgId"));
                contact.setOrgName(m.optString("orgName"));
                contact.setOrgUnitId(m.optString("orgUnitId"));
                contact.setOrgUnitName(m.optString("orgUnitName"));
                contact.setPositionId(m.optString("positionId"));
                contact.setPositionName(m.optString("positionName"));
                map.put(contact.getId(), contact);
            }
            // Assigned only after every row has been converted, so if any step above throws, the
            // shared selection keeps its previous value. The map is replaced, not merged, so
            // people missing from this list drop out of the selection.
            MeetingCreateActivity.selectEmpMap = map;
        }catch (Exception e) {
            e.printStackTrace();
        }
        

        // Runs whether or not the conversion succeeded, so the screen always closes with result
        // code 100020, the code MeetingPlayerFragment.onActivityResult checks for.
        getActivity().setResult(100020);
        getActivity().finish();
    }
    /**
     * Holds a reference to the list it is given rather than a copy, so flag changes made through
     * getData() or the click handler show up on the next redraw.
     */
    class PlayerAdapter extends BaseAdapter {

        List<JSONObject> mDataList;
        private Context mContext;

        public PlayerAdapter(Context context) {
            this.mContext = context;
        }

        public void setAdapterData(List<JSONObject> pList) {
            this.mDataList = pList;
        }
        public List<JSONObject> getData() {
            return this.mDataList;
        }
        @Override
        public int getCount() {
            // setAdapterData must run before the adapter is attached, since mDataList starts out
            // null.
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {
                final JSONObject item = mDataList.get(position);
                SubjectViewHolder holder;
                
                if (convertView == null) {
                    holder = new SubjectViewHolder();

                    convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_crm_meet_player_item, null);
                   
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.empDepartment = (TextView) convertView.findViewById(R.id.empDepartment);
                    holder.empPosition = (TextView) convertView.findViewById(R.id.empPosition);
                    
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                    
                    convertView.setTag(holder);
                } else {
                    holder = (SubjectViewHolder) convertView.getTag();
                }
                // Only hides the checkbox; since __status stays fixed after onActivityCreated,
                // every recycled row is in the same state and no branch needs to make it visible
                // again.
                if("find".equals(__status)){
                	holder.checkBox.setVisibility(View.GONE);
                }
               
                holder.name.setText(StringUtils.filteEmpty(item.optString("nickName")));
                holder.empDepartment.setText(StringUtils.filteEmpty(item.optString("orgUnitName")));
                holder.empPosition.setText(StringUtils.filteEmpty(item.optString("positionName")));
                
                
                
                // 复用的行先解除旧监听，避免改动上一条数据
                holder.checkBox.setOnCheckedChangeListener(null);
                // optString renders a stored Boolean true as "true", so this matches the Boolean
                // written by the click handlers as well as a string "true".
                if("true".equals(item.optString("checkBox"))){
                    holder.checkBox.setChecked(true);
                }else{
                    holder.checkBox.setChecked(false);
                }
                
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // Writes into this position's own JSONObject, so a later redraw or
                            // onRightPressed sees a tick made directly on the CheckBox.
                            item.put("checkBox", isChecked);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                holder.item = item;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
        
    }
    private static class SubjectViewHolder{
        TextView name; 
        CheckBox checkBox;
        JSONObject item; 
        
        TextView empDepartment ;
        TextView empPosition;
    }
    
}
