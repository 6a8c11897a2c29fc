/*
 * Shows a list of weekly plan entries fetched from the weeklyPlanList API, each with a visit date,
 * start time and account name. Date and time slider dialogs write the picked value into dateText.
 * onCreate wires the header, two dialog buttons and the pull-to-refresh list, then makes the first
 * load; pull-down and pull-up repeat the same request. loadData parses the reply into WeeklyPlan
 * objects and hands them to WeeklyPlanAdapter on the UI thread. Its finally block ends both
 * refresh states and stamps the last-update label, and the adapter renders each entry as a
 * three-cell TableRow.
 */
package com.ralrito.crm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.entity.WeeklyPlan;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.selectDataTime.DateSlider;
import com.ralrito.crm.selectDataTime.DateTimeSlider;
import com.ralrito.crm.selectDataTime.DefaultDateSlider;
import com.ralrito.crm.selectDataTime.TimeSlider;
import com.ralrito.crm.selectDataTime.labeler.TimeLabeler;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeeklyPlanActivity extends Activity {
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; in this class only
     * TIMESELECTOR_ID and DEFAULTDATESELECTOR_WITHLIMIT_ID are opened by buttons.
     */
    static final int DEFAULTDATESELECTOR_ID = 0;
    static final int TIMESELECTOR_ID = 4;
    static final int DATETIMESELECTOR_ID = 5;
    static final int DEFAULTDATESELECTOR_WITHLIMIT_ID = 6;
    private TextView dateText;
  //列表适配器
  	private WeeklyPlanAdapter weeklyPlanAdapter;
  //listview
  	private ListView listView;
  	//上拉刷新
  	private PullToRefreshListView mPullListView;
  	private LinearLayout mLayt;
  	private TextView loginTip;
  	private TextView text;
  	/**
  	 * mLayout and row, like mLayt and text, are reassigned by the adapter's getView on each call,
  	 * so they hold only the last views built.
  	 */
  	private TableLayout mLayout;
  	private TableRow row; 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_main);
        CommonView.setHeaderContent(this, getResources().getString(R.string.weeklyplan_title));
		CommonView.showHeaderButtonRight(this, getResources().getString(R.string.weeklyplan_save), R.id.id_schedule_header_right);
		CommonView.showHeaderButtonLeft(this, getResources().getString(R.string.back), R.id.id_schedule_header_left);
        dateText = (TextView) findViewById(R.id.selectedDateLabel);
        //登陆提示
		loginTip = (TextView) findViewById(R.id.login_tip);

        Button defaultLimitButton = (Button)findViewById(R.id.defaultDateLimitSelectButton);
        defaultLimitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
				WeeklyPlanActivity.this.showDialog(DEFAULTDATESELECTOR_WITHLIMIT_ID);
            }
        });
        
        mPullListView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				try{
					// Pull-down and pull-up send the same fixed arguments as the first load in
					// onCreate, so each reloads and replaces the whole list instead of paging.
					loadData("EMP000457", "2017-03-27", "2017-04-02", "OU087", "POS0045");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		        try{
		        	loadData("EMP000457", "2017-03-27", "2017-04-02", "OU087", "POS0045");
		        }catch(Exception e){
		            e.printStackTrace();
		        }
			}
		});
		
		// Pull-up loading has to be enabled for onPullUpToRefresh above to fire.
		mPullListView.setPullLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setCacheColorHint(getApplicationContext().getResources().getColor(R.color.color_bg));
		listView.setDividerHeight(0);
		// 设置顶部固定内容
		View headerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_crm_header, listView,false);
		// The header is added inside the list, above the adapter's rows, so it scrolls with them.
		listView.addHeaderView(headerView);
		
		weeklyPlanAdapter = new WeeklyPlanAdapter(getApplicationContext());
		listView.setAdapter(weeklyPlanAdapter);
		// Stamps the label with the current time before any data has arrived.
		setLastUpdateTime();
        // 获取时间 
        Button timeButton = (Button)findViewById(R.id.timeSelectButton);
        timeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	WeeklyPlanActivity.this.showDialog(TIMESELECTOR_ID);
            }
        });
        loadData("EMP000457", "2017-03-27", "2017-04-02", "OU087", "POS0045");
    }

    /**
     * Called by the framework for showDialog ids. Every dialog starts at the current time held in
     * c, and an id matching no case returns null.
     */
    protected Dialog onCreateDialog(int id) {

        final Calendar c = Calendar.getInstance();

        Dialog d = null;
        switch (id) {
            case DEFAULTDATESELECTOR_ID:
                d = new DefaultDateSlider(this,
                        mDateSetListener,
                        c);
                break;
            case TIMESELECTOR_ID:
                d = new TimeSlider(this,
                        mTimeSetListener,
                        c,
                        15);
                break;
            case DATETIMESELECTOR_ID:
                d = new DateTimeSlider(this,
                        mDateTimeSetListener,
                        c);
                break;
            case DEFAULTDATESELECTOR_WITHLIMIT_ID:
                //Limit the date for 2 weeks from now.
                Calendar c2 = Calendar.getInstance();
                // The limited dialog opens at now, with now as the earliest choice and now plus 14
                // days as the latest. Calendar.add rolls into the next month when needed, so from
                // the 20th of a 30-day month the limit is the 4th of the next.
                c2.add(Calendar.DAY_OF_MONTH, 14);
                d = new DefaultDateSlider(this,
                        mDateSetListener,
                        c,
                        c,
                        c2);
                break;
        }
        return d;
    }
    
    private DateSlider.OnDateSetListener mDateSetListener =
            new DateSlider.OnDateSetListener() {
                public void onDateSet(DateSlider view, Calendar selectedDate) {
                    // update the dateText view with the corresponding date
                    dateText.setText(String.format("The chosen date:%n%te. %tB %tY", selectedDate, selectedDate, selectedDate));
                }
            };

    private DateSlider.OnDateSetListener mMonthYearSetListener =
            new DateSlider.OnDateSetListener() {
                public void onDateSet(DateSlider view, Calendar selectedDate) {
                    // update the dateText view with the corresponding date
                    dateText.setText(String.format("The chosen date:%n%tB %tY", selectedDate, selectedDate));
                }
            };

    private DateSlider.OnDateSetListener mTimeSetListener =
            new DateSlider.OnDateSetListener() {
                public void onDateSet(DateSlider view, Calendar selectedDate) {
                    // update the dateText view with the corresponding time
                    dateText.setText(String.format("The chosen time:%n%tR", selectedDate));
                }
            };

    private DateSlider.OnDateSetListener mDateTimeSetListener =
            new DateSlider.OnDateSetListener() {
                public void onDateSet(DateSlider view, Calendar selectedDate) {
                    // round the minute down to the slider's minute interval
                    int minute = selectedDate.get(Calendar.MINUTE);
                    // Integer division drops the remainder, so the minute becomes the largest
                    // multiple of MINUTEINTERVAL not above it. %02d then pads a single-digit
                    // result with a leading zero.
                    minute = (minute / TimeLabeler.MINUTEINTERVAL) * TimeLabeler.MINUTEINTERVAL;
                    dateText.setText(String.format("The chosen date and time:%n%te. %tB %tY%n%tH:%02d", selectedDate, selectedDate, selectedDate, selectedDate, minute));

                }
            };
   
    /**
     * Owns its list of entries. Callers replace or append data through the methods below and must
     * call notifyDataSetChanged themselves, as loadData does.
     */
    class WeeklyPlanAdapter extends BaseAdapter {
		//上下文
		private Context mContext;
		//列表集合
		List<WeeklyPlan> mWeeklyPlanList;
	
		public WeeklyPlanAdapter(Context context) {
			mContext = context;
			mWeeklyPlanList = new ArrayList<WeeklyPlan>();
		}
		/**
		 * Clears, then copies the given list's elements, so later changes to the caller's list do
		 * not reach the adapter.
		 */
		public void setAdapterData(List<WeeklyPlan> weeklyPlanList) {
			mWeeklyPlanList.clear();
			mWeeklyPlanList.addAll(weeklyPlanList);
		}
	
		public void clearAdapterData() {
			mWeeklyPlanList.clear();
		}

		public void addAdapterData(List<WeeklyPlan> weeklyPlanList) {
			mWeeklyPlanList.addAll(weeklyPlanList);
		}
		
	
		public int getCount() {
			return mWeeklyPlanList.size();
		}
	
		public Object getItem(int position) {
			return mWeeklyPlanList.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				WeeklyPlan weeklyPlan = mWeeklyPlanList.get(position);
				// A new date_table_main view is inflated on every call in place of the passed
				// convertView, so each returned view holds exactly one TableRow.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.date_table_main, null);
		        mLayout = (TableLayout)convertView.findViewById(R.id.table);
		        
		        // one row: this position's plan
	                 row=new TableRow(convertView.getContext());
	                 row.setGravity(Gravity.CENTER);
	                 
	                 // Three cells are added in order: j 0 holds the date, 1 the start time and 2
	                 // the account name. Each is a centered, black, 450 by 150 TextView inside its
	                 // own LinearLayout.
	                 for(int j=0; j<3; j++){
	                	 mLayt=new LinearLayout(convertView.getContext());
	                	 text=new TextView(convertView.getContext());
	                	 mLayt.setGravity(Gravity.CENTER); 
		                 text.setWidth(450);
		                 text.setGravity(Gravity.CENTER);
		                 text.setTextColor(Color.BLACK);
		                 text.setHeight(150);
		                  
		                 if(j==0){
		                         text.setText(weeklyPlan.getDate());
		                 } 
		                 if(j==1){
		                         text.setText(weeklyPlan.getTime());
		                 }
		                 
		                 if(j==2){
		                         text.setText(weeklyPlan.getAcc());
		                 }
		                 mLayt.setPadding(0, 0, 1, 1);
			             mLayt.addView(text);
						 row.addView(mLayt);
					}
					mLayout.addView(row);
			}catch(Exception e){
				// On failure, convertView is returned as it stands at that point, which may still
				// be the view passed in.
				e.printStackTrace();
			}
			return convertView;
			
		}
	
	}
    
    /**
     * Posts the employee, date range, org unit and position to the weeklyPlanList endpoint with
     * Config.COMMON_NO_CACHE, and a successful reply replaces the adapter's whole list.
     */
    public void loadData(String empId, String startDate, String endDate, String orgUnitId, String positionId){
    	
    	CacheAsyncHttpClient mClient = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			params.put("empId", empId);
			params.put("startDate", startDate);
			params.put("endDate", endDate);
			params.put("orgUnitId", orgUnitId);
			params.put("positionId", positionId);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		mClient.postCache(Config.getUrlHost() + "/api/schedule/weeklyPlanList", params, new CacheAsyncHttpResponseHandler() {

			@Override
			public void onCustomSuccess(int arg0, Header[] headers, byte[] responseBody) {
				super.onCustomSuccess(arg0, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("WeeklyPlan-result:" + result);
					
					JSONObject json = new JSONObject(result);
					LogUtil.d("WeeklyPlan-json:" + json);
					
					
					long code = json.getLong("code");
					LogUtil.d("WeeklyPlan-code:" + code);
					
					final String message = json.getString("message");
					LogUtil.d("WeeklyPlan-message:" + message);
					
					// list is read before the code check, so a reply without a list array goes to
					// the catch block and leaves the adapter unchanged.
					JSONArray arr = json.getJSONArray("list");
					LogUtil.d("WeeklyPlan-arr:" + arr);

					
					if (code == 200) {
						final List<WeeklyPlan> weeklyplenList = new ArrayList<WeeklyPlan>();
				    	// getString throws for any item missing VISITDATE, STARTTIME or
				    	// ACCOUNTNAME, which drops the whole batch and not just that item.
				    	for (int k = 0; k < arr.length(); k++) {
							JSONObject objs = arr.getJSONObject(k);
							WeeklyPlan weeklyPlan = new WeeklyPlan();
							weeklyPlan.setDate(objs.getString("VISITDATE"));	
							weeklyPlan.setTime(objs.getString("STARTTIME"));
							weeklyPlan.setAcc(objs.getString("ACCOUNTNAME"));	
							weeklyplenList.add(weeklyPlan);
							
						}
				    	runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LogUtil.d("result crmList:" + weeklyplenList);
								// The adapter is replaced and notified together inside the
								// UI-thread runnable.
								weeklyPlanAdapter.setAdapterData(weeklyplenList);
								weeklyPlanAdapter.notifyDataSetChanged();
							}
					     });
					}else {
                        runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}catch (Exception e) {	
					e.printStackTrace();
				}finally{
					// This block runs after a success, a non-200 code or a parse failure alike, so
					// both refresh indicators always stop and the label is restamped.
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
		        	setLastUpdateTime();
				}
			}
		}, Config.COMMON_NO_CACHE);
    
    }
    
    private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}
	
	/**
	 * Zero gives an empty string. Any other time is formatted as month-day and 24-hour hour:minute
	 * by a new SimpleDateFormat per call, using the default time zone.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		return mDateFormat.format(new Date(time));
	}
	
    /**
     * Finishes the activity, then runs AnimationUtil's pop animation on it.
     */
    public void back(View v ){
    	finish();
    	AnimationUtil.popActivityAnimation(this);
    }
	
}
