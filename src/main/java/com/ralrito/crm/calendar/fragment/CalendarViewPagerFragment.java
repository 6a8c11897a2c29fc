/*
 * Shows a horizontally swipeable run of 1201 month pages centred on the current month. Each page
 * is a CalendarViewFragment built for the year and 1-based month that monthOf derives from the
 * page index. The choice mode travels from newInstance through the arguments bundle to every page.
 * The host Activity becomes the page-change listener in onAttach. It is told the year and month of
 * the opening page as soon as the view is made, and then of every page the user settles on.
 */
package com.ralrito.crm.calendar.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrito.crm.R;

import java.util.Calendar;

/**
 * 左右翻页的月历，每页一个CalendarViewFragment，从本月开始；翻页时通知宿主Activity（OnPageChangeListener）
 */
public class CalendarViewPagerFragment extends Fragment {

    private static final String CHOICE_MODE_SINGLE = "choice_mode_single";
    /** 本月前后各可翻600个月 */
    private static final int MONTH_COUNT = 1201;

    public interface OnPageChangeListener {
        void onPageChange(int year, int month);
    }

    private OnPageChangeListener onPageChangeListener;

    /**
     * @param isChoiceModelSingle true为单选，false为多选（再点已选日期取消）
     */
    public static CalendarViewPagerFragment newInstance(boolean isChoiceModelSingle) {
        // Build the fragment only through this factory: onViewCreated calls getArguments() without
        // a null check, so it needs the bundle set here.
        CalendarViewPagerFragment fragment = new CalendarViewPagerFragment();
        Bundle args = new Bundle();
        args.putBoolean(CHOICE_MODE_SINGLE, isChoiceModelSingle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context has to implement OnPageChangeListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        onPageChangeListener = (OnPageChangeListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cal_view_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final boolean isChoiceModelSingle = getArguments().getBoolean(CHOICE_MODE_SINGLE, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.cal_view_pager);
        // Pages are fragments nested in this one, so they go through the child fragment manager.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Calendar c = monthOf(position);
                return CalendarViewFragment.newInstance(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, isChoiceModelSingle);
            }

            @Override
            public int getCount() {
                return MONTH_COUNT;
            }
        });
        // 1201 / 2 = 600, so the pager opens on the current month with 600 months reachable on
        // each side.
        viewPager.setCurrentItem(MONTH_COUNT / 2, false);
        // The page listener is only added on the next line, so the opening page is reported here
        // by hand.
        notifyPageChange(MONTH_COUNT / 2);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                notifyPageChange(position);
            }
        });
    }

    private static Calendar monthOf(int position) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The offset is taken from the middle page: position 600 is this month, 601 is next month
        // and 0 is 600 months back. The day is set to 1 first, and only year and month are read
        // afterwards.
        c.add(Calendar.MONTH, position - MONTH_COUNT / 2);
        return c;
    }

    private void notifyPageChange(int position) {
        Calendar c = monthOf(position);
        // Calendar.MONTH is zero-based, so 1 is added to give the listener months 1–12, the same
        // numbering passed to CalendarViewFragment.
        onPageChangeListener.onPageChange(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }
}
