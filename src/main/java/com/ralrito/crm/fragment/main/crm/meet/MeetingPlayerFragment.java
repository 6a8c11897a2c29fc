/*
 * Lets the user pick meeting participants by browsing an organisation tree one unit at a time.
 * loadData fetches the current unit's child units and employees, tags each row with "__type"
 * ("unit" or "emp") and shows them in one list. Tapping a unit pushes another instance of this
 * fragment for that unit; tapping or ticking an employee adds or removes a Contact in the static
 * MeetingCreateActivity.selectEmpMap, keyed by EMPID. Because every level shares that map,
 * selections survive drilling down and back, and refreshFooterPersonList redraws the footer count
 * from it after each change and on resume. The footer opens the detail list of the current
 * selection, and the right-hand button opens an add screen whose result is merged into the same
 * map.
 */
package com.ralrito.crm.fragment.main.crm.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.StringUtils;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Route(path = "/ralrito/crm/meeting/meetingPlayer")
public class MeetingPlayerFragment extends BaseFragment implements View.OnClickListener {
    ListView listView;
    PlayerAdapter adapter;
    /**
     * The one list instance the adapter holds; loadData clears and refills it in place, so the
     * adapter and this field refer to the same rows.
     */
    List<JSONObject> mData;  
    
    /**
     * Request codes matched in onActivityResult: ADD for the add screen started by onRightPressed,
     * UNIT for child-unit fragments pushed from a row click, and FINDLIST for a returned selection
     * list. Each branch also requires result code 100020.
     */
    private int REQUESET_ADD_PLAYER = 10001;
    private int REQUESET_UNIT_PLAYER = 10002;
    private int REQUESET_PLAYER_FINDLIST = 10003;
    
    
    /**
     * Null or empty means the top level, and loadData then queries the top-level endpoint instead
     * of a unit's contents.
     */
    String orgUnitId = "";
    
    TextView findEmpList;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.layout_crm_meeting_playerlist,null);
    
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRightText("添加");
        
        // This is a second call to onCreate, made after super.onActivityCreated has run.
        super.onCreate(savedInstanceState);
        listView = (ListView)getView().findViewById(R.id.listview);
        findEmpList = (TextView)getView().findViewById(R.id.findEmpList);
        
        findEmpList.setOnClickListener(this);
        
        mData = new ArrayList<JSONObject>();
        adapter = new PlayerAdapter(getActivity());
        adapter.setAdapterData(mData);
        listView.setAdapter(adapter);
        
        orgUnitId = getArguments().getString("orgUnitId");
        
        // Child levels take their title from the tapped unit row, passed under "ORGUNITNAME"; the
        // first level falls back to a generic title.
        String orgUnitName = getArguments().getString("ORGUNITNAME");
        if(!StringUtils.isEmpty(orgUnitName)){
        	setHeaderTitle(orgUnitName);
        }else{
        	setHeaderTitle("选择参与人");
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = (JSONObject) parent.getItemAtPosition(position);
                
                String type = item.optString("__type")	;
               
                if("unit".equals(type)){
                	// The child gets the unit id under "orgUnitId" and its name under
                	// "ORGUNITNAME", the two argument keys onActivityCreated reads, so it loads
                	// that unit's contents.
                	Fragment fragment = (Fragment)ARouterUtil.build("/ralrito/crm/meeting/meetingPlayer")
                	.withString("orgUnitId",item.optString("ORGUNITID"))
                	.withString("ORGUNITNAME",item.optString("ORGUNITNAME")).navigation();
                	
                	fragment.setTargetFragment(mFragment, REQUESET_UNIT_PLAYER);
                	push(fragment);
                	
                }else{
                	 // checked is the state before the toggle, so false means the row is now
                	 // selected and gets added to the map.
                	 boolean checked = item.optBoolean("checkBox");
                     try {
                         item.put("checkBox", !checked);
                         
                         
                         // The Contact is built before the branch even when the row is about to be
                         // removed, since removal needs only the EMPID key. Tapping an unticked
                         // row with EMPID "e1" puts e1 into the map, and tapping it again removes
                         // e1.
                         Contact contact = obj2Contact(item);
                         // 记录或移除选中的员工
                         if (!checked) {
                             MeetingCreateActivity.selectEmpMap.put(item.optString("EMPID"),contact);
                         } else {
                             MeetingCreateActivity.selectEmpMap.remove(item.optString("EMPID"));
                         }
                         adapter.notifyDataSetChanged();
                     } catch (JSONException e) {
                         e.printStackTrace();
                     }finally{
                         // Placed in finally so the footer count is refreshed even if the flag
                         // write throws.
                         refreshFooterPersonList();
                     }
                }
            }
        });
        
        loadData(orgUnitId);
        
    }
    // 右上角：打开添加参与人页面
    @Override
    protected void onRightPressed() {
        
        // The add screen gets "__status" set to "add" plus the current unit id, and is started for
        // a result so onActivityResult receives the added person.
        ARouterUtil.build("/ralrito/crm/meeting/meetingPlayerAdd").withString("__status","add")
                .withString("orgUnitId", orgUnitId).navigation(getActivity(), REQUESET_ADD_PLAYER);
        
    }

    
    @Override
    public void onResume() {
    
        super.onResume();
        
        // Recounts on every resume because other screens, such as the detail list, can replace
        // MeetingCreateActivity.selectEmpMap while this one is hidden.
        refreshFooterPersonList();
    }
    @Override
    public void onClick(View v) {
      if(v.getId() == R.id.findEmpList){
    	  // Converts each selected Contact into the camelCase JSON shape the detail list parses,
    	  // with "checkBox" true so every row starts ticked there. Row order follows the map's
    	  // iteration order, which need not match the order people were picked.
    	  JSONArray array = new  JSONArray();
    	  Map<String,Contact> selectEmpMap = MeetingCreateActivity.selectEmpMap;
    	  for(String key : selectEmpMap.keySet()) {
    		  Contact contact = selectEmpMap.get(key);
    		  JSONObject jsonObject = new JSONObject();
    		  try {
				jsonObject.put("id", contact.getId());
				jsonObject.put("empId", contact.getEmpId());
				jsonObject.put("nickName", contact.getNickName());
				jsonObject.put("orgId", contact.getOrgId());
				jsonObject.put("orgName", contact.getOrgName());
				jsonObject.put("orgUnitId", contact.getOrgUnitId());
				jsonObject.put("orgUnitName", contact.getOrgUnitName());
				jsonObject.put("positionId", contact.getPositionId());
				jsonObject.put("positionName", contact.getPositionName());
				jsonObject.put("checkBox", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		  array.put(jsonObject);
    	  }
    	  
    	 
    	  Fragment fragment = (Fragment)ARouterUtil.build("/ralrito/crm/meeting/meetingPlayerDetailList")
    			  .withString("selectEmpList",array.toString()).navigation();
    	  push(fragment);
      }
    }
    
    private void loadData(String orgUnitId) {
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // With no unit, "orgUnitsOne" is queried; with a unit, "unitAndEmp" is used.
        String url = "/api/orgs/orgUnitsOne";
        if (!StringUtils.isEmpty(orgUnitId)) {
            params.put("orgUnitId", orgUnitId);
            url = "/api/orgs/unitAndEmp";
        }
        
        params.put("orgUnitId", orgUnitId);
        client.postCache(Config.getUrlHost() + url, params, new CacheAsyncHttpResponseHandler() {
            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] bytes) {
                super.onCustomSuccess(statusCode, headers, bytes);
                
                try{
                	String result = new String(bytes);
                    LogUtil.d("result:" + result);

                    // A response that fails to parse, lacks "code" or "message", or has a code
                    // other than 200 never reaches the clear below, so the previous rows stay;
                    // getString throws on a missing "message" and the catch handles it.
                    JSONObject json = new JSONObject(result);
                    long code = json.getLong("code");
                    json.getString("message");

                    if (code == 200) {
                    	JSONArray unitArray = json.optJSONArray("unit");
                    	// Clearing before both loops makes each load replace the rows instead of
                    	// appending to them. Units are added first and employees after, so child
                    	// units always appear above people.
                    	mData.clear();
                    	if(unitArray!=null){
                    		for(int index = 0;index < unitArray.length();index++){
                    			JSONObject item = unitArray.getJSONObject(index);
                    			item.put("__type", "unit");
                    			mData.add(item);
                    		}
                    	} 
                        JSONArray empArray = json.optJSONArray("emp");
                        if(empArray!=null){
                             
                            for(int index = 0;index < empArray.length();index++){
                                JSONObject item = empArray.getJSONObject(index);
                                item.put("__type", "emp");
                                // Rows for people already in the shared selection start ticked, so
                                // going back into a unit shows earlier choices. Other rows get no
                                // "checkBox" entry, which reads as unticked.
                                if(MeetingCreateActivity.selectEmpMap.containsKey(item.optString("EMPID"))){
                                    item.put("checkBox", true);
                                }
                                mData.add(item);
                            }
                        }
                        
                        // The adapter is set again on the UI thread so the ListView redraws with
                        // the refilled rows.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {                     
                                adapter.setAdapterData(mData);
                                listView.setAdapter(adapter);                         
                            }
                        });
                    } 
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
              
            }
        }, Config.COMMON_NO_CACHE);
    }
    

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

        // 部门行与员工行使用不同布局，分开复用
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Any type other than "unit" maps to 1, so employee rows share one recycling pool and
            // always get back a view built from the employee layout, whose holder has the checkbox
            // and the extra text fields.
            return "unit".equals(mDataList.get(position).optString("__type")) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                final JSONObject item = mDataList.get(position);
                // getString, not optString: every row from loadData has "__type", and the type
                // picks both the layout when inflating and which fields are filled.
                final String type = item.getString("__type");
                
                SubjectViewHolder holder;
                
                if (convertView == null) {
                    holder = new SubjectViewHolder();
                    
                    if(type.equals("unit")){
                    	 convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_crm_meet_player_item_unit, null);
                         holder.name = (TextView) convertView.findViewById(R.id.name);
                    }else{
                    	 convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_crm_meet_player_item, null);
                         
                         holder.name = (TextView) convertView.findViewById(R.id.name);
                         holder.empDepartment = (TextView) convertView.findViewById(R.id.empDepartment);
                         holder.empPosition = (TextView) convertView.findViewById(R.id.empPosition);
                         holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                    }
                    
                   
                    convertView.setTag(holder);
                } else {
                    holder = (SubjectViewHolder) convertView.getTag();
                }
               
                if(type.equals("unit")){
                	// Unit rows show only the name, and their holder has no checkbox, so the tick
                	// logic below runs only for employee rows.
                	holder.name.setText(item.optString("ORGUNITNAME"));
                }else{
                	
                	holder.name.setText(StringUtils.filteEmpty(item.optString("NICKNAME")));
                    holder.empDepartment.setText(StringUtils.filteEmpty(item.optString("ORGUNITNAME")));
                    holder.empPosition.setText(StringUtils.filteEmpty(item.optString("POSITIONNAME")));
                    
                    
                    
                    // 复用的行先解除旧监听，避免改动上一条数据
                    holder.checkBox.setOnCheckedChangeListener(null);
                    // Flags come from row clicks, this listener, loadData or onActivityResult, and
                    // all of them store a Boolean, which optString renders as "true".
                    if("true".equals(item.optString("checkBox"))){
                        holder.checkBox.setChecked(true);
                    }else{
                        holder.checkBox.setChecked(false);
                    }
                    
                    
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                item.put("checkBox", isChecked);
                                
                                // Mirrors the row-click handler: unticking removes the EMPID from
                                // the shared map and ticking stores a fresh Contact under it, so
                                // both ways of selecting keep the map and the flags in step.
                                if(!isChecked){
                                	if(type.equals("emp")){
                                		
                                		MeetingCreateActivity.selectEmpMap.remove(item.optString("EMPID"));
                                	}
                                }else{
                                	Contact contact = obj2Contact(item);
                                	if(type.equals("emp")){
                                		MeetingCreateActivity.selectEmpMap.put(item.optString("EMPID"),contact);
                                	}
                                }
                                
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }finally{
                                refreshFooterPersonList();
                            }
                        }
                    });
                }
                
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
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUESET_ADD_PLAYER && resultCode == 100020){
            if(null!= data){
                // The add screen returns one person as a JSON string under "personel", read here
                // with upper-case keys.
                String personel = data.getStringExtra("personel");
                try{
                    if(!StringUtil.isBlank(personel)){
                        
                        JSONObject item = new JSONObject(personel);
                        Contact contact = new Contact();
                        // The contact's map key is a random UUID rather than an EMPID, so it never
                        // matches a list row: the footer count grows by one but no checkbox
                        // changes. Each add gets a new key, so adding the same person twice gives
                        // two entries.
                        contact.setId(UUID.randomUUID().toString());
                        contact.setNickName(item.optString("NICKNAME"));
                        contact.setPositionName(item.optString("POSITIONNAME"));
                        contact.setOrgUnitName(item.optString("ORGUNITNAME"));
                        contact.setOrgName(item.optString("ORGNAME"));
                        MeetingCreateActivity.selectEmpMap.put(contact.getId(), contact);
                        refreshFooterPersonList();
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }

            }
        }else if(requestCode == REQUESET_UNIT_PLAYER && resultCode == 100020){
        	// 从下级部门返回时不做处理
        	
        }else if(requestCode == REQUESET_PLAYER_FINDLIST && resultCode == 100020){
        	// Rebuilds the whole selection from the returned camelCase list, keyed by "id", and
        	// replaces the shared map rather than merging into it.
        	String selectEmpListStr = data.getStringExtra("selectEmpList");
        	 try {
 	            if (!StringUtils.isEmpty(selectEmpListStr)) {
 	            	JSONArray array = new  JSONArray(selectEmpListStr);
	            	
	            	Map<String, Contact> map = new HashMap<String, Contact>();
	            	for(int i=0;i<array.length();i++){
	 	                JSONObject m = array.getJSONObject(i);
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
	            	
	            	
	            	MeetingCreateActivity.selectEmpMap = map;
	            	
	            	List<JSONObject> exsitlist = adapter.getData();
	            	
	            	
	            	// Re-syncs the visible rows with the new selection. Contacts made by
	            	// obj2Contact have an id equal to EMPID, so a row with EMPID "e1" stays ticked
	            	// only if "e1" is still in the returned list; rows whose person was dropped
	            	// get false.
	            	for(JSONObject m : exsitlist){
	            		if(map.containsKey(m.optString("EMPID"))){
	            			m.put("checkBox", true);
	            		}else{
	            			m.put("checkBox", false);
	            		}
	            	}
	            	
	            	adapter.notifyDataSetChanged();
 	            }
        	 }catch(Exception e){
        		 e.printStackTrace();
        	 }
        }
    }
    
    
    /**
     * Reads the upper-case keys of a server employee row. id and empId both take EMPID, which lets
     * selections made here be matched back to rows by EMPID after the detail list rebuilds the map
     * keyed by "id".
     */
    private Contact obj2Contact(JSONObject item){
    	Contact contact = new Contact();
        contact.setId(item.optString("EMPID"));
        contact.setEmpId(item.optString("EMPID"));
        contact.setNickName(item.optString("NICKNAME"));
        contact.setOrgUnitId(item.optString("ORGUNITID"));
        contact.setOrgUnitName(item.optString("ORGUNITNAME"));
        contact.setPositionId(item.optString("POSITIONID"));
        contact.setPositionName(item.optString("POSITIONNAME"));
        contact.setOrgId(item.optString("ORGID"));
        contact.setOrgName(item.optString("ORGNAME"));
        return contact;
    }
    /**
     * Shows one footer image per selected person, up to three, and the full count in the text:
     * with 5 selected all three images show and the text reads "查看(5)"; with 0 all are hidden. All
     * three are hidden first so that a shrinking selection hides the extra images. It uses
     * getView(), so it must run only while the fragment has a view.
     */
    private void refreshFooterPersonList(){
       
        int size = MeetingCreateActivity.selectEmpMap.size();
       
        getView().findViewById(R.id.select_emp_img1).setVisibility(View.GONE);
        getView().findViewById(R.id.select_emp_img2).setVisibility(View.GONE);
        getView().findViewById(R.id.select_emp_img3).setVisibility(View.GONE);
        
       
        if(size >= 1){
            getView().findViewById(R.id.select_emp_img1).setVisibility(View.VISIBLE);
        }
        if(size >= 2){
            getView().findViewById(R.id.select_emp_img2).setVisibility(View.VISIBLE);
        }
        if(size >= 3){
            getView().findViewById(R.id.select_emp_img3).setVisibility(View.VISIBLE);
        }
       
        findEmpList.setText("查看("+size+")");
    }

    
    
}
