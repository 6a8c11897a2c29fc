/*
 * Shows a Baidu map of customers for one visit date, held in the static visitTime and changed
 * through the title's date picker. Location fixes from LocationClient and finished map moves both
 * start LoadMarkerTask. The task asks the server for customers around a point and adds one marker
 * for each result. The five-character Geohash prefix of each requested point goes into
 * historyMarkerGeo, so that key is not requested again until a date change or onDestroy clears the
 * set. Tapping a marker opens an info window, and clicking the window, like the list and
 * current-position buttons, sends the page's handler message 7 with a page URL as obj.
 */
package com.ralrito.crm.amap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.TLog;
import com.ralrito.crm.amap.vo.HospitalVo;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.Geohash;
import com.ralrito.crm.util.HttpRequest;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.view.IPage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduPage extends IPage {

    private MapView mMapView;
    /**
     * Latest fix as a LatLng, null until the first location callback; every request sends it as
     * currLat/currLon, and the marker window measures its distance from it.
     */
    private LatLng currLotLng;
    private LatLng mapCenterLotLng;
    private RadioGroup.OnCheckedChangeListener radioButtonListener;

    //定位相关
    private BaiduMap mBaiduMap;
    private LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();
    private UiSettings mUiSettings;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private BitmapDescriptor mCurrentMarker;
    private boolean isFirstLoc = true;// 是否首次定位
    private Button requestLocButton;
    /**
     * Full latest fix; backPostion reads its radius and coordinates from here.
     */
    private BDLocation currLocation;
    private static String TAG = "BaiduPage";
    /**
     * Static, so every instance shares one date string in yyyy-MM-dd form; each LoadMarkerTask
     * copies it at creation and compares its copy with this field to spot a date change.
     */
    private static String visitTime = "";
    private Activity mainActivity;

    private List<LatLng> historyMarkerLatLngList = new ArrayList<LatLng>();
    /**
     * Geohash prefixes whose request has finished for the current date; LoadMarkerTask adds to it
     * in its finally block.
     */
    private Set<String> historyMarkerGeo = new HashSet<String>();
    /**
     * Threshold that the deprecated isLoadMarker compares DistanceUtil results against.
     */
    private final double DISTANCE = 2000d;

    /**
     * Radius from the latest code 200 response's data.mRice, shared by all markers; it stays 0
     * before any such response, so no distance is below it and marker clicks open the edit=1 URL.
     */
    private long mRice = 0;

    /**
     * data is cast to String in initView, so it must be a date String or null; blank falls back to
     * today.
     */
    public BaiduPage(Context context, Handler handler, Object data) {
        super(context, handler, "", data);
    }

    @Override
    protected void initView() {
        LogUtil.d("打开地图了");
        // The page's context must be an Activity or this cast throws.
        mainActivity = (Activity) context;
        visitTime = (String) data;
        view = LayoutInflater.from(context).inflate(R.layout.baidumap, null);
        if (StringUtil.isBlank(visitTime)) {
            visitTime = DateFormatUtil.format(new Date(), "yyyy-MM-dd");
        }
        // initMapView must run first because initMapConfig reads the mMapView it assigns.
        initMapView();
        initMapConfig();
    }

    private void initMapView() {
        mMapView = (MapView) view.findViewById(R.id.bmapView);
        view.findViewById(R.id.webpage_layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GPS is switched off in the client's option and the client stopped before the
                // handler gets message 11.
                mLocClient.getLocOption().setOpenGps(false);
                mLocClient.stop();
                handler.sendEmptyMessage(11);
            }
        });
        final TextView txtTitle = (TextView) view.findViewById(R.id.webpage_txt_title);
        txtTitle.setText(visitTime + " 拜访活动");

        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateFormatUtil.parse(visitTime, "yyyy-MM-dd"));
                final AlertDialog dialog = new AlertDialog.Builder(context).create();
                // The dialog is shown before its window content is replaced, so the picker set
                // below takes the place of the default AlertDialog content.
                dialog.show();

                DatePicker picker = new DatePicker(context);
                // Calendar.MONTH is zero-based and the picker takes a one-based month, so a March
                // date gives 2 + 1 = 3.
                picker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
                picker.setMode(DPMode.SINGLE);
                picker.setDeferredDisplay(false);
                picker.setHolidayDisplay(false);
                picker.setOnDateSelectedListener(new DatePicker.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(List<String> list) {
                        // An empty selection leaves the date as it was but still closes the
                        // dialog.
                        if (list.size() > 0) {
                            visitTime = list.get(0);
                            txtTitle.setText(visitTime + " 拜访活动");
                            // The camera returns to the user, then overlays and loaded keys are
                            // cleared so the new date's markers load from scratch; if currLotLng
                            // is still null the task returns at once, and the next fix reloads
                            // because its key is no longer in the set.
                            backPostion();
                            //刷新地图
                            mBaiduMap.clear();
                            historyMarkerGeo.clear();
                            historyMarkerLatLngList.clear();
                            new LoadMarkerTask(currLotLng, visitTime).execute();
                        }
                        dialog.dismiss();
                    }
                });

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setContentView(picker, params);
                //设置居中
                dialog.getWindow().setGravity(Gravity.CENTER);
            }
        });

        view.findViewById(R.id.btn_text_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu has a single entry, so only position 0 sends a message; the dialog is
                // cancelled either way.
                String[] nameList = {"列表"};
                final CustomListDialog dialog = new CustomListDialog(context, nameList);
                dialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, long id) {
                        Message msg = Message.obtain();
                        switch (position) {
                            case 0:
                                msg.obj = Config.getUrlHost() + "/activity/visitDoctorList?type=fact&time=" + visitTime;
                                msg.what = 7;
                                handler.sendMessage(msg);
                                break;
                        }
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        View back_postion = view.findViewById(R.id.back_postion);
        back_postion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPostion();
            }
        });

        view.findViewById(R.id.curr_postion_visit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the last received fix, so it does nothing before the first location callback.
                if (currLotLng == null) {
                    return;
                }
                Message msg = Message.obtain();
                // The URL carries the latest fix's longitude and latitude and the selected date as
                // query parameters.
                msg.obj = Config.getUrlHost() + "/activity/currAddressAccount?lon=" + currLotLng.longitude
                        + "&lat=" + currLotLng.latitude + "&visitTime=" + visitTime + "&_m_btn_r_type=1&_m_btn_r_name=添加&_m_btn_r_handler=_open_page()";
                msg.what = 7;
                handler.sendMessage(msg);
            }
        });
        LogUtil.i("测试打印日志");
    }

    /**
     * Shared by the back_postion button and the date change; returns without moving while no fix
     * has arrived yet.
     */
    public void backPostion() {
        // 尚未定位时无位置可回
        if (currLocation == null) {
            return;
        }
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(currLocation.getRadius()) // 此处设置定位数据
                .direction(100).latitude(currLocation.getLatitude())
                .longitude(currLocation.getLongitude()).build();
        mBaiduMap.setMyLocationData(locData);// 把自定位点加入到地图里面
        // 移动到某经纬度
        LatLng ll = new LatLng(currLocation.getLatitude(), currLocation.getLongitude());
        // newLatLng changes only the map centre, so the zoom the user set is kept.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
        mBaiduMap.animateMapStatus(u);
    }

    private void initMapConfig() {
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        mBaiduMap.setOnMapStatusChangeListener(new MyOnMapStatusChangeListener());
        mBaiduMap.setOnMarkerClickListener(new MyOnMarkerClickListener());

        mLocClient = new LocationClient(context); // 声明LocationClient类
        // 注册监听函数
        mLocClient.registerLocationListener(myListener);

        // 隐藏缩放控件
        mMapView.showZoomControls(false);
        // 隐藏百度地图logo
        View child = mMapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }

        mUiSettings = mBaiduMap.getUiSettings();
        mUiSettings.setCompassEnabled(true);//显示指南针
        mUiSettings.setOverlookingGesturesEnabled(false);//不支持俯视角度
        // Zoom is set to 16 before any fix, so the first fix's animateMapStatus only moves the
        // centre.
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(16);
        mBaiduMap.setMapStatus(u);

        // 定位初始化
        LocationClientOption option = new LocationClientOption();
        option.setPriority(2);
        option.setOpenGps(true);
        // bd09ll coordinates come back in the system the map's LatLng uses, so fixes can be drawn
        // without conversion.
        option.setCoorType("bd09ll");
        // Asks for a fix every 5000 ms; each one may start a load if it lands in a new key.
        option.setScanSpan(5000);
        mLocClient.setLocOption(option);
        // Options are set before start so the first request already uses them.
        mLocClient.start();
        mLocClient.registerLocationListener(new MyLocationListenner());

        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }

            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map closes any open marker window; POI taps return false and are
                // not consumed.
                mBaiduMap.hideInfoWindow();
            }
        });
    }

    /**
     * 定位SDK监听函数
     */
    private class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(final BDLocation location) {
            try {
                // map view 销毁后不在处理新接收的位置
                if (location == null || mMapView == null)
                    return;
                currLocation = location;
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius()) // 此处设置定位数据
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                mBaiduMap.setMyLocationData(locData);// 把自定位点加入到地图里面

                if (isFirstLoc) {
                    isFirstLoc = false;
                    // 移动到某经纬度
                    LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                    mBaiduMap.animateMapStatus(u);
                }
                currLotLng = new LatLng(location.getLatitude(), location.getLongitude());
                if (isLoadMarkerByGeo(currLotLng)) {
                    new LoadMarkerTask(currLotLng, visitTime).execute();
                }

            } catch (Exception ex) {
                // Exceptions are caught and logged here so a bad fix is not thrown back into the
                // location client.
                TLog.e("异常了:" + ex.getMessage());
                ex.printStackTrace();
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    private class MyOnMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

        }

        @Override
        public void onMapStatusChange(MapStatus mapStatus) {

        }

        @Override
        public void onMapStatusChangeFinish(MapStatus mapStatus) {
            // Stores the centre of the map once a pan or zoom ends, then loads around it if its
            // key is new.
            mapCenterLotLng = mapStatus.target;

            if (isLoadMarkerByGeo(mapStatus.target)) {
                new LoadMarkerTask(mapStatus.target, visitTime).execute();
            }
        }
    }

    /**
     * geo是否尚未加载
     */
    private boolean isLoadMarkerByGeo(LatLng latLng) {
        // The key is the first five characters of the encoded position; two points whose encodings
        // share those five characters map to one key, so the second returns false once the first
        // is stored.
        String geoHash = new Geohash().encode(latLng.latitude, latLng.longitude).substring(0, 5);
        if (historyMarkerGeo.contains(geoHash)) {
            return false;
        }
        return true;
    }

    /**
     * 计算是否需要加载
     */
    @Deprecated
    private boolean isLoadMarker(LatLng latLng) {
        //取两点之间的距离
        for (int i = 0; i < historyMarkerLatLngList.size(); i++) {
            // Returns false as soon as any stored point lies closer than DISTANCE, true for an
            // empty list.
            if (DistanceUtil.getDistance(latLng, historyMarkerLatLngList.get(i)) < DISTANCE) {
                return false;
            }
        }
        return true;
    }

    /**
     * 加载标记
     */
    private class LoadMarkerTask extends AsyncTask {

        private LatLng latLng;
        /**
         * Shadows the static field; the code below names BaiduPage.visitTime explicitly to read
         * the shared one.
         */
        private String visitTime;

        public LoadMarkerTask(LatLng latLng, String visitTime) {
            this.latLng = latLng;
            this.visitTime = visitTime;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Before the first fix there is no position to load around; the first fix loads its cell.
            if (latLng == null || currLotLng == null) {
                return null;
            }
            // Computed before the request so the finally block can store it whatever the outcome.
            String geoHash = new Geohash().encode(latLng.latitude, latLng.longitude).substring(0, 5);
            // Checked again because keys are stored only when a task finishes, so a fix and a map
            // move in the same area can both queue tasks; with execute() running tasks one at a
            // time, the later task sees the stored key and skips the request.
            if (isLoadMarkerByGeo(latLng)) {
                try {
                    String reqUrl = Config.getUrlHost() + "/a/customerList";
                    String locationParams = "time=" + visitTime + "&lat=" + latLng.latitude + "&lon=" + latLng.longitude
                            + "&currLat=" + currLotLng.latitude + "&currLon=" + currLotLng.longitude;
                    // The token is appended after locationParams, which is the part logged on the
                    // next line.
                    String reqParams = locationParams + "&__token__=" + AppContext.getInstance().getToken();
                    LogUtil.d("加载医院：" + locationParams);
                    // sendGet blocks on the task's background thread until the server replies.
                    String result = HttpRequest.sendGet(reqUrl, reqParams);
                    // A reply for a date the user has since left is dropped, and its cell stays
                    // unloaded for the new date.
                    if (!StringUtil.isBlank(result) && visitTime.equals(BaiduPage.visitTime)) {
                        List<HospitalVo> hospitalVoList = new ArrayList<HospitalVo>();
                        JSONObject json = new JSONObject(result);
                        if (json.getLong("code") == 200) {
                            JSONArray array = json.getJSONObject("data").getJSONArray("list");
                            // Overwritten by every code 200 reply, so the latest reply's radius
                            // applies to all markers.
                            mRice = json.getJSONObject("data").getLong("mRice");
                            JSONObject obj = null;
                            for (int i = 0; i < array.length(); i++) {
                                obj = array.getJSONObject(i);
                                HospitalVo vo = new HospitalVo();
                                vo.setAccountId(obj.getString("accountId"));
                                vo.setAccountName(obj.getString("accountName"));
                                vo.setAddress(obj.getString("address"));
                                // distance is read as a long and the other fields as strings; a
                                // missing key throws JSONException, the catch below logs it, and
                                // no markers from this reply are added.
                                vo.setDistance(obj.getLong("distance"));
                                vo.setEdit(obj.getString("edit"));
                                vo.setLat(obj.getString("lat"));
                                vo.setLon(obj.getString("lon"));
                                vo.setVisit(obj.getString("visit"));
                                hospitalVoList.add(vo);
                            }
                        } else if (json.getLong("code") == -1) {
                            LogUtil.i(TAG + "," + result);
                            handler.sendEmptyMessage(100);
                            return null;
                        }
                        // Codes other than 200 and -1 leave the list empty, so nothing is drawn
                        // but the key is still stored.
                        for (HospitalVo vo : hospitalVoList) {
                            loadMarker(vo);
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.e("加载医院标注异常：" + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    // The key is stored after success, failure or an exception alike, so a failed
                    // area is not asked again until the set is cleared.
                    if (latLng != null && visitTime.equals(BaiduPage.visitTime)) {
                        LogUtil.d("加载医院geoHash:" + geoHash);
                        historyMarkerGeo.add(geoHash);
                    }
                }
            }
            return null;
        }

    }

    private void loadMarker(HospitalVo vo) {
        // A non-numeric lat or lon throws here, which ends the loop in doInBackground, so later
        // entries from the same reply get no marker.
        LatLng latLng = new LatLng(Double.valueOf(vo.getLat()), Double.valueOf(vo.getLon()));
        int icon_visit = 0;
        // Only the string "1" selects the edit icon; any other value, null included, selects the
        // detail icon.
        if ("1".equals(vo.getVisit())) {
            icon_visit = R.drawable.icon_visit_edit;
        } else {
            icon_visit = R.drawable.icon_visit_detail;
        }

        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(icon_visit);
        OverlayOptions option = new MarkerOptions().icon(bitmap).position(latLng);
        ((MarkerOptions) option).title(vo.getAccountName());
        Bundle bundle = new Bundle();
        // Stored under "hospitalVo" so MyOnMarkerClickListener can read the customer back from the
        // clicked marker.
        bundle.putSerializable("hospitalVo", vo);
        ((MarkerOptions) option).extraInfo(bundle);
        Marker marker = (Marker) mBaiduMap.addOverlay(option);
    }

    private class MyOnMarkerClickListener implements BaiduMap.OnMarkerClickListener {
        TextView tv;
        InfoWindow mInfoWindow;

        public boolean onMarkerClick(final Marker marker) {

            // Reads back the HospitalVo that loadMarker stored under this key.
            HospitalVo vo = (HospitalVo) marker.getExtraInfo().get("hospitalVo");


            tv = new TextView(context);
            View layout = LayoutInflater.from(context).inflate(R.layout.activity_mapalert, null);
            TextView maptitle = (TextView) layout.findViewById(R.id.map_title);
            maptitle.setText(vo.getAccountName());
            TextView mapcontent = (TextView) layout.findViewById(R.id.map_content);
            mapcontent.setText(StringUtil.doEmpty(vo.getAddress(), ""));
            ImageView mapadd = (ImageView) layout.findViewById(R.id.map_add);
            mapadd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            LatLng ll = marker.getPosition();
            // The marker's screen point is moved 20 px right and turned back into a LatLng, so the
            // window sits beside the marker at any zoom; a marker drawn at (300, 500) anchors the
            // window at (320, 500), raised by the -70 offset.
            Point p = mBaiduMap.getProjection().toScreenLocation(ll);
            p.x += 20;
            LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
            mInfoWindow = new InfoWindow(layout, llInfo, -70);
            // The customer travels on the view's tag, and the click handler reads it from there.
            layout.setTag(vo);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // visitTime here is the static field, so the date selected at click time is
                    // used.
                    Log.d(TAG, "visitTime:" + visitTime);
                    HospitalVo vom = (HospitalVo) v.getTag();
                    double distance = DistanceUtil.getDistance(currLotLng, new LatLng(Double.valueOf(vom.getLat()), Double.valueOf(vom.getLon())));
                    Log.d(TAG, "marker distance:" + distance + ",mRice:" + mRice);
                    Message msg = Message.obtain();
                    // The form opens editable with a save button only when the selected date is
                    // today and the user is within mRice: with mRice 300, a customer 150 away
                    // gives edit=0, one 500 away gives edit=1, and any other date gives edit=1.
                    if (DateFormatUtil.isToDay(DateFormatUtil.parse(visitTime, "yyyy-MM-dd")) && distance < mRice) {
                        msg.obj = Config.getUrlHost() + "/activity/visitDetail?type=fact&time=" + visitTime + "&accountId=" + vom.getAccountId() + "&edit=0&_m_btn_r_type=1&_m_btn_r_name=保存&_m_btn_r_handler=EY.H5.submitFormFun()";
                    } else {
                        msg.obj = Config.getUrlHost() + "/activity/visitDetail?type=fact&time=" + visitTime + "&accountId=" + vom.getAccountId() + "&edit=1";
                    }
                    msg.what = 7;
                    handler.sendMessage(msg);
                }
            });

            mBaiduMap.showInfoWindow(mInfoWindow);

            // Returning true consumes the tap, so the map click listener does not also hide the
            // window.
            return true;
        }
    }

    /**
     * The IPage callbacks from here to setUrl and showCodeBtn have empty bodies on this page.
     */
    @Override
    public void viewDidLoad() {

    }

    @Override
    public void viewDidUnload() {

    }

    @Override
    public void showCloseBtn() {

    }

    @Override
    public void hideCloseBtn() {

    }

    @Override
    public void hideBackBtn() {

    }

    @Override
    public void setNeedReload(boolean needReload) {

    }

    @Override
    public void setUrl(String url) {

    }

    @Override
    public void showCodeBtn() {

    }

    @Override
    public void onDestroy() {
        // Clears the loaded keys and stops location updates before destroying the map view, so the
        // 5000 ms fixes no longer start LoadMarkerTask.
        LogUtil.d("返回到上一页，地图对象需要销毁。");
        historyMarkerGeo.clear();
        historyMarkerLatLngList.clear();
        if (mLocClient != null) {
            mLocClient.stop();
        }

        mMapView.onDestroy();
    }
}
