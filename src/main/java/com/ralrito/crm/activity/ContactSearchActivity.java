/*
 * Lets the user type a name and see matching contacts found through DbHelper, then open a friend
 * page for a chosen one. Each text change calls search, which either replaces or clears the rows
 * held by the inner ContactAdapter, and the adapter then redraws the ListView through
 * notifyDataSetChanged. A tap on a row reads the Contact back from the list and starts
 * PageChildActivity with a path carrying that contact's empId. The cancel view only finishes the
 * activity.
 */
package com.ralrito.crm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.core.lib.util.StringUtils;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.PageChildActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.db.DbHelper;
import com.ralrito.crm.entity.Contact;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchActivity extends IBaseActivity implements View.OnClickListener{
	
	/**
	 * Set to this activity in onCreate and used both for the adapter and for the click intent.
	 */
	Context context;
	private EditText searchView;

    private ListView contactListView;

    private ContactAdapter contactAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.layout_contact_searchbar);
		findViewById(R.id.cancel).setOnClickListener(this);
		this.searchView = (EditText) findViewById(R.id.searchview);
		this.searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
         	   LogUtil.d("onTextChanged:"+s);
         	   // Any non-empty text, even one character or only spaces, runs a query on every
         	   // keystroke; deleting all text empties the list instead of querying.
         	   if(s!=null && s.toString().length()>0){
	         	   search(s.toString());
         	   }else{
         		  LogUtil.d("clearAdapterData:"+s);
         		  // contactAdapter is assigned further down in onCreate, which finishes before any
         		  // typing can fire this callback.
         		  contactAdapter.clearAdapterData();
         	   }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
		contactListView = (ListView) findViewById(R.id.contactListView);
		contactListView.setDividerHeight(0);
		// The header is added before setAdapter, which ListView requires on older platform
		// versions; it also shifts every row position by one.
		contactListView.addHeaderView(LayoutInflater.from(ContactSearchActivity.this).inflate(R.layout.layout_contact_searchbar_header, null));
		
		contactAdapter = new ContactAdapter(context);
		contactListView.setAdapter(contactAdapter);
		contactListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        try {
                            // getItemAtPosition goes through the header-aware adapter, so pos
                            // already accounts for the header row; pos 1 maps to the first
                            // contact.
                            Contact contactVo = (Contact) parent.getItemAtPosition
                                    (pos);
                            Intent intent = new Intent(context, PageChildActivity.class);
                            intent.putExtra("url",  "/add/friend?empId="+contactVo.getEmpId());
                            startActivity(intent);
                            AnimationUtil.pushActivityAnimation((Activity)context);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
	}
	

	@Override
	public void onClick(View v) {
		if(v.getId()== R.id.cancel){
			finish();
		}
	}
	
	/**
	 * Called from onTextChanged on the UI thread; an empty result takes the clear path, which has
	 * the same effect as setting an empty list.
	 */
	private synchronized void search(String search){
		List<Contact> contactVoList = DbHelper.findContactByName(search);
		if(contactVoList.size()==0){
			contactAdapter.clearAdapterData();
		}else{
			contactAdapter.setAdapterData(contactVoList);
		}
	}
	
	/**
	 * Holds its own list of contacts and renders each one as a name, an 'org | position' line and
	 * an avatar.
	 */
	class ContactAdapter extends BaseAdapter {

        List<Contact> mContactVoList;

        private Context mContext;

        /**
         * Starts with an empty list that this adapter owns.
         */
        public ContactAdapter(Context context) {
            this.mContext = context;
            mContactVoList = new ArrayList<>();
        }

        /**
         * Keeps the caller's list itself, so setAdapterData and clearAdapterData would then change
         * that caller's list too.
         */
        public ContactAdapter(Context context, List<Contact> contactVoList) {
            this.mContext = context;
            mContactVoList = contactVoList;
        }

        public void setAdapterData(List<Contact> contactVoList) {
            // Clears and then copies, so later changes to the list passed in do not reach the
            // adapter.
            this.mContactVoList.clear();
            this.mContactVoList.addAll(contactVoList);
            notifyDataSetChanged();
        }

        public void clearAdapterData() {
            this.mContactVoList.clear();
            notifyDataSetChanged();
        }

        public void addAdapterData(List<Contact> contactVoList) {
            this.mContactVoList.addAll(contactVoList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mContactVoList.size();
        }

        @Override
        public Object getItem(int position) {
            return mContactVoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the id, so an id does not follow a contact across searches.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                LogUtil.d("position:"+position);
                LogUtil.d("getView:"+mContactVoList.size());
                Contact contactVo = mContactVoList.get(position);
                ContactViewHolder contactViewHolder;
                // View holder pattern: the child lookups run once per inflated row, and recycled
                // rows reuse the holder stored in the tag.
                if (convertView == null) {
                    contactViewHolder = new ContactViewHolder();
                    convertView = LayoutInflater.from(mContext)
                            .inflate(R.layout.layout_contact_listview_item_search, null);
                    contactViewHolder.name = (TextView) convertView.findViewById(R.id.name);
                    contactViewHolder.header_image = (ImageView) convertView
                            .findViewById(R.id.header_image);
                    contactViewHolder.content = (TextView) convertView.findViewById(R.id.content);
                    convertView.setTag(contactViewHolder);
                } else {
                    contactViewHolder = (ContactViewHolder) convertView.getTag();
                }

                contactViewHolder.contactVo = contactVo;

                contactViewHolder.name.setText(contactVo.getNickName());
                // Joins org unit and position with ' | ', each passed through empty2Nothing first;
                // for example org 'Sales' and position 'Manager' give 'Sales | Manager'.
                contactViewHolder.content.setText(com.android.core.lib.util.StringUtils.empty2Nothing(contactVo.getOrgUnitName())+" | "+com.android.core.lib.util.StringUtils.empty2Nothing(contactVo.getPositionName()));

                // Picasso shows default_avatar until the image arrives, and loading into a
                // recycled row's ImageView replaces that view's earlier request.
                Picasso.with(ContactSearchActivity.this).load(contactVo.getAvatar())
                        .placeholder(R.drawable.default_avatar).into(contactViewHolder.header_image);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Cached child views of one row; contactVo records which contact the row currently shows.
     */
    private static class ContactViewHolder {
        Contact contactVo;

        TextView name;

        ImageView header_image;

        TextView content;

    }
}
