/*
 * Shows a calendar schedule screen that hosts CalendarViewPagerFragment in fl_content and
 * implements that fragment family's page-change, date-click and date-cancel listener interfaces.
 * Page changes and date clicks write the year and month into tv_date with a zero-padded month, and
 * a date click also stores the day in selectDate. The right header button opens a four-item list
 * dialog. Each item starts either PageChildActivity with a path in its "url" extra or
 * BaiduPageActivity with selectDate as "visitTime".
 */
package com.ralrito.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ralrito.crm.PageChildActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.amap.BaiduPageActivity;
import com.ralrito.crm.calendar.data.CalendarDate;
import com.ralrito.crm.calendar.fragment.CalendarViewFragment;
import com.ralrito.crm.calendar.fragment.CalendarViewPagerFragment;
import com.ralrito.crm.calendar.utils.DateUtils;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.AnimationUtil;

import java.util.ArrayList;
import java.util.List;

public class ScheduleActivity extends AppCompatActivity  implements CalendarViewPagerFragment.OnPageChangeListener,
        CalendarViewFragment.OnDateClickListener, CalendarViewFragment.OnDateCancelListener{
    /**
     * Only ever cleared, in onPageChange.
     */
    private List<CalendarDate> mListDate = new ArrayList<>();
    private TextView tv_date_left,tv_date,tv_date_right,header_right;
    /**
     * Empty until a day is clicked, and then an unpadded "year-month-day" string, for example
     * "2024-3-5".
     */
    String selectDate = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_view);
        CommonView.setHeaderContent(this, getResources().getString(R.string.schedule_title));
        CommonView.showHeaderButtonRight(this, this.getResources().getString(R.string.more), R.id.id_schedule_header_right);
        CommonView.showHeaderButtonLeft(this, this.getResources().getString(R.string.back), R.id.id_schedule_header_left);
        tv_date = (TextView) findViewById(R.id.tv_date);
        header_right= (TextView) findViewById(R.id.id_schedule_header_right);
        findViewById(R.id.id_schedule_header_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d("onClick--0324:");
                // The dialog's item position selects the matching case in the switch below, from 0
                // to 3 in this order.
                String[] nameList = new String[]{"我管理的","拜访活动","协访列表","推广活动"};
                final CustomListDialog dialog = new CustomListDialog(ScheduleActivity.this,nameList);
                dialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, long id) {
                        switch (position){
                            case 0:
                                Intent intent = new Intent(ScheduleActivity.this, PageChildActivity.class);
                                intent.putExtra("url","/activity/managerSchedule");
                                startActivity(intent);
                                AnimationUtil.pushActivityAnimation(ScheduleActivity.this);
                                break;
                            case 1:
                                Intent visitIntent=new Intent(ScheduleActivity.this, BaiduPageActivity.class);
                                // Holds whatever the last date click stored, or an empty string if
                                // no day has been clicked yet.
                                visitIntent.putExtra("visitTime",selectDate);
                                startActivity(visitIntent);
                                AnimationUtil.pushActivityAnimation(ScheduleActivity.this);
                                break;
                            case 2:
                                Intent inithelpActivityList = new Intent(ScheduleActivity.this, PageChildActivity.class);
                                inithelpActivityList.putExtra("url","/activity/helpActivityList?time="+"EY.H5.getActivityVisitTime()");
                                startActivity(inithelpActivityList);
                                AnimationUtil.pushActivityAnimation(ScheduleActivity.this);
                                break;
                            case 3:
                                Intent promActivityGroup = new Intent(ScheduleActivity.this, PageChildActivity.class);
                                promActivityGroup.putExtra("url","/activity/promActivityGroup");
                                startActivity(promActivityGroup);
                                AnimationUtil.pushActivityAnimation(ScheduleActivity.this);
                                break;
                        }
                        // The dialog is dismissed after any item click, including a position that
                        // matches no case.
                        dialog.cancel();
                    }
                });
                dialog.show();
                dialog.show();
            }
        });
        initFragment();
    }

    /**
     * initFragment is called from every onCreate, so after recreation replace swaps any restored
     * fragment in fl_content for a new instance.
     */
    private void initFragment(){
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        Fragment fragment = CalendarViewPagerFragment.newInstance(true);
        tx.replace(R.id.fl_content, fragment);
        tx.commit();
    }

    @Override
    public void onDateClick(CalendarDate calendarDate) {
        int year=calendarDate.getSolar().solarYear;
        int month=calendarDate.getSolar().solarMonth;
        int day=calendarDate.getSolar().solarDay;
        // For 2024, month 3 and day 5, selectDate becomes "2024-3-5" and tv_date shows "2024-03".
        selectDate=year+"-"+month+"-"+day;
        if(month < 10){
            DateUtils.getWeekday(year+"-"+month+"-0"+day);
            tv_date.setText(year+"-0"+month);
        }else{
            DateUtils.getWeekday(year+"-"+month+"-"+day);
            tv_date.setText(year+"-"+month);
        }
    }

    @Override
    public void onDateCancel(CalendarDate calendarDate) {

    }

    @Override
    public void onPageChange(int year, int month) {
        // Pads single-digit months, so June 2024 shows "2024-06" and November shows "2024-11";
        // both branches clear mListDate.
        if(month < 10){
            tv_date.setText(year+"-0"+month);
            mListDate.clear();
        }else{
            tv_date.setText(year+"-"+month);
            mListDate.clear();
        }
    }



    /**
     * Its View parameter gives the signature Android requires for a handler named in a layout's
     * onClick attribute.
     */
    public void back(View view){
        this.finish();
        AnimationUtil.popActivityAnimation(ScheduleActivity.this);
    }
}
