/*
 * Shows a Baidu map around the device's position and marks the customers near the map centre for a
 * chosen visit date, so a visit record can be opened from a marker. The location listener stores
 * each fix in currLocation and currLotLng, recentres the map on the first fix and triggers the
 * first customer query. After that, each finished pan or zoom queries again around the new centre
 * through loadMarkerTask, and picking a date in the title clears the map and reloads for that
 * date. Responses are parsed in the HTTP callback, and markers are redrawn on the UI thread, each
 * carrying its HospitalVo in a Bundle. Tapping a marker's info window compares the device's
 * distance with the server-sent mRice to choose how the visit detail opens.
 */
package com.ralrito.crm.amap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.alibaba.android.arouter.facade.annotation.Route;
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
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.TLog;
import com.ralrito.crm.amap.vo.HospitalVo;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.AnimationUtil;
import com.ralrito.crm.widget.ActionItem;
import com.ralrito.crm.widget.MenuPopup;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/crm/map/visit")
public class BaiduPageActivity extends IBaseActivity {
    private static  String TAG = "BaiduPageActivity";
    //定位相关
    private LocationClient mLocClient;
    private RadioGroup.OnCheckedChangeListener radioButtonListener;
    private BaiduMap mBaiduMap;
    private UiSettings mUiSettings;
    private Activity activity;

    private MapView mMapView;

    /**
     * Latest device position, set by the location listener. It stays null until the first fix, and
     * loadMarkerTask and the popup menu return early while it is null.
     */
    private LatLng currLotLng;

    /**
     * Keeps the whole fix, including its accuracy radius, so backPostion can rebuild the location
     * dot without waiting for a new fix.
     */
    private BDLocation currLocation = null;

    /**
     * Only the first fix moves the map. Later fixes update the dot without recentring, so they
     * don't undo the user's panning every few seconds.
     */
    private boolean isFirstLoc = true; // 是否首次定位
    private List<LatLng> historyMarkerLatLngList = new ArrayList<>();
    private Set<String> historyMarkerGeo = new HashSet<>();
    private final double DISTANCE = 2000;
    /**
     * Static, so the date is shared by every instance of this activity. It holds a yyyy-MM-dd
     * string and defaults to today in onCreate.
     */
    private static String visitTime = "";
    private static String VISITTYPE;
    private ProgressBar location_load;
    /**
     * Distance limit sent by the server with each customer list and compared with the metres from
     * DistanceUtil when an info window is tapped. It is 0 until the first successful response, so
     * before then no distance passes the distance < mRice test.
     */
    private long mRice = 0;

    /**
     * Map centre after the last finished map move. The list menu entry sends it as the search
     * centre.
     */
    private LatLng lastLotLng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setSwipeBackEnable(false);
        try {
            LogUtil.d("打开地图了");

            activity = this;
            Intent intent = getIntent();
            // Either extra may be missing. The blank check below replaces a missing date with
            // today, so the parse calls later always get a yyyy-MM-dd value.
            visitTime = intent.getStringExtra("visitTime");
            VISITTYPE = intent.getStringExtra("VISITTYPE");

            // The layout must be set before initMapView, which looks its views up with
            // findViewById.
            setContentView(R.layout.baidumap);

            if (StringUtil.isBlank(visitTime)) {
                visitTime = DateFormatUtil.format(new Date(),"yyyy-MM-dd");
            }

            // initMapView creates mMapView, and initMapConfig calls getMap on it, so this order is
            // required.
            initMapView();

            initMapConfig();

            menuPopup = new MenuPopup(mActivity, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final View head = findViewById(R.id.webpage_layout_title);
            findViewById(R.id.btn_text_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuPopup.show(head);
                }
            });
            initPopup();
        }catch (Exception ex) {
            LogUtil.d("打开地图异常：" + ex.getMessage());
            ex.printStackTrace();
        }

    }

    MenuPopup menuPopup;

    private void initPopup() {
        menuPopup.addAction(new ActionItem(mActivity, "记录当前位置", R.drawable.visit_curr_location));
        menuPopup.addAction(new ActionItem(mActivity, "列表", R.drawable.visit_list));
        menuPopup.setItemOnClickListener(new MenuPopup.OnItemOnClickListener() {
            @Override
            public void onItemClick(ActionItem item, int position) {
                // Both entries send the current position, so they do nothing before the first fix.
                if (currLotLng == null) {
                    return;
                }
                // Position 0 is the first action added, "记录当前位置", which sends only the device
                // position. The list entry sends both the map centre (lastLotLng) and the device
                // position.
                switch (position) {
                    case 0:
                        ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/visit/nearAddress")
                                .withDouble("lon", currLotLng.longitude).withDouble("lat", currLotLng.latitude)
                                .withString("visitTime", visitTime)
                                .navigation();
                        break;
                    default:
                        ARouterUtil.build(ARouterUtil.Fragment + "/ralrito/fragment/visit/scopeAccList")
                                .withString("visitTime", visitTime)
                                .withString("VISITTYPE", VISITTYPE)
                                .withDouble("lon", lastLotLng.longitude)
                                .withDouble("lat", lastLotLng.latitude)
                                .withDouble("currLon", currLotLng.longitude)
                                .withDouble("currLat", currLotLng.latitude)
                                .navigation();
                        break;
                }
            }
        });
    }

    /**
     * Wires the back button, puts a code-created MapView into bmapviewLayout, makes the title open
     * a date picker, and makes the back_postion view recentre the map.
     */
    private void initMapView() {
        findViewById(R.id.webpage_layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                AnimationUtil.popActivityAnimation(activity);
            }
        });

        LinearLayout bmapviewLayout = (LinearLayout) findViewById(R.id.bmapviewLayout);
        mMapView = new MapView(this);
        ViewGroup.LayoutParams mapViewLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mMapView.setLayoutParams(mapViewLayoutParams);
        bmapviewLayout.addView(mMapView);
        location_load = (ProgressBar) findViewById(R.id.location_load);
        final TextView txtTitle = (TextView) findViewById(R.id.webpage_txt_title);
        // The title starts in this format; after a date is picked it is rewritten as "<date>
        // 拜访活动".
        txtTitle.setText("面访 (" + visitTime + ")");

        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DateFormatUtil.parse(visitTime, "yyyy-MM-dd"));

                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.show();
                DatePicker picker = new DatePicker(activity);
                // Calendar.MONTH is zero-based and the picker takes a one-based month, so March
                // arrives as 2 and is passed as 3.
                picker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DATE));
                picker.setMode(DPMode.SINGLE);
                picker.setDeferredDisplay(false);
                picker.setHolidayDisplay(false);

                picker.setOnDateSelectedListener(new DatePicker.OnDateSelectedListener() {

                    @Override
                    public void onDateSelected(List<String> list) {
                        // An empty selection changes nothing and only closes the dialog.
                        if (list.size() > 0) {
                            visitTime = list.get(0);
                            txtTitle.setText(visitTime + " 拜访活动");

                            // Recentres on the device, removes all overlays and the history
                            // collections, then queries around the device position for the new
                            // date.
                            backPostion();
                            mBaiduMap.clear();
                            historyMarkerGeo.clear();
                            historyMarkerLatLngList.clear();

                            loadMarkerTask(currLotLng, visitTime);
                        }
                        dialog.dismiss();
                    }
                });
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setContentView(picker, params);
                dialog.getWindow().setGravity(Gravity.CENTER);
            }
        });

        View back_postion = findViewById(R.id.back_postion);
        back_postion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPostion();
            }
        });

    }

    /**
     * Redraws the location dot from the stored fix and animates the map to it. Before the first
     * fix it does nothing.
     */
    public void backPostion() {
        // 定位图层
        if (currLocation != null) {
            MyLocationData locData = new MyLocationData.Builder().accuracy(currLocation.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(currLocation.getLatitude()).longitude(currLocation.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            LatLng ll = new LatLng(currLocation.getLatitude(), currLocation.getLongitude());
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
            mBaiduMap.animateMapStatus(u);
        }
    }

    // 设置中心点，缩放，定位
    private void initMapConfig() {
        // Enables the location layer and registers listeners, zooms to 16, then starts the
        // location client with GPS on, bd09ll coordinates and a 3000 ms scan span.
        mBaiduMap = mMapView.getMap();
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 地图状态改变时的回调
        mBaiduMap.setOnMapStatusChangeListener(new MyOnMapStatusChangeListener());
        // 地图Marker覆盖物点击事件监听接口，点击地图Marker时回调此方法。
        mBaiduMap.setOnMarkerClickListener(new MyOnMarkerClickListener());

        mLocClient = new LocationClient(activity);
        // 注册定位监听函数（实现了onReceiveLocation()的类）
        mLocClient.registerLocationListener(myListener);
        mMapView.showZoomControls(true);

        // 隐藏地图自带的缩放控件
        View child = mMapView.getChildAt(1);
        // Child 1 is taken to be the built-in zoom control. The type check means no other kind of
        // view gets hidden if the child order differs.
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        mUiSettings = mBaiduMap.getUiSettings();
        mUiSettings.setCompassEnabled(true);
        mUiSettings.setOverlookingGesturesEnabled(false);
        // Zoom level 16 is applied before any fix, so the first recentre keeps this zoom.
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(16);
        mBaiduMap.setMapStatus(u);
        // 创建定位参数对象
        LocationClientOption option = new LocationClientOption();
        option.setPriority(2);
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型 "bd09ll"
        // 设置定位间隔
        option.setScanSpan(3000);
        // With a 3000 ms scan span the client reports fixes repeatedly while started, so
        // currLotLng is refreshed about every three seconds.
        mLocClient.setLocOption(option);

        // onResume starts the client again after onPause has stopped it.
        mLocClient.start(); // 启动 定位服务并发起定位的请求

        // A second MyLocationListenner, with its own isLoad flag, gets the same fixes as
        // myListener.
        mLocClient.registerLocationListener(new MyLocationListenner());
        // 地图点击事件监听接口，点击地图时隐藏InfoWindow
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // Returning false leaves POI taps to the map's default handling.
                return false;
            }

            @Override
            public void onMapClick(LatLng latLng) {
                mBaiduMap.hideInfoWindow();
            }
        });
    }

    /**
     * Queries customers around latLng for the given date. It also sends the device position
     * separately, so the server can report distances from the user rather than from the map
     * center. Before the first fix (currLotLng null) it does nothing; the first fix loads.
     */
    public void loadMarkerTask(LatLng latLng, final String visitTime) {
        if (currLotLng == null) {
            return;
        }
        // A new client is made per call. Each successful response clears the map and redraws, so
        // the markers shown are those of the last response to arrive.
        CacheAsyncHttpClient client = new CacheAsyncHttpClient();
        RequestParams params = new CustomRequestParams();
        // lat/lon are the search centre (map centre or device); currLat/currLon below are always
        // the device.
        params.put("time", visitTime);
        params.put("lat", String.valueOf(latLng.latitude));
        params.put("lon", String.valueOf(latLng.longitude));

        // 保存当前lat, lng(做当前距离计算)
        params.put("currLat", String.valueOf(currLotLng.latitude));
        params.put("currLon", String.valueOf(currLotLng.longitude));

        // The trailing COMMON_NO_CACHE is passed straight to postCache as given.
        client.postCache(Config.getUrlHost() + "/a/customerList", params, new CacheAsyncHttpResponseHandler() {

            @Override
            public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onCustomSuccess(statusCode, headers, responseBody);
                try {
                    // Decoded with the platform default charset.
                    String result = new String(responseBody);
                    LogUtil.d("result:" + result);

                    JSONObject json = new JSONObject(result);
                    final List<HospitalVo> hospitalVoList = new ArrayList<HospitalVo>();

                    // For any other code, the markers and mRice stay as they were.
                    if (json.getLong("code") == 200) {
                        JSONArray array = json.getJSONObject("data").getJSONArray("list");

                        // mRice is updated before the list is parsed. A malformed entry then
                        // throws into the catch, which leaves the new mRice but the old markers.
                        mRice = json.getJSONObject("data").getLong("mRice");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            HospitalVo vo = new HospitalVo();
                            vo.setAccountId(obj.getString("accountId"));
                            vo.setAccountName(obj.getString("accountName"));
                            vo.setAddress(obj.getString("address"));

                            // getLong and getString throw when a key is missing, so one bad entry
                            // drops the whole list.
                            vo.setDistance(obj.getLong("distance"));
                            vo.setEdit(obj.getString("edit"));
                            vo.setLat(obj.getString("lat"));
                            vo.setLon(obj.getString("lon"));
                            vo.setVisit(obj.getString("visit"));
                            hospitalVoList.add(vo);
                        }
                        // Parsing runs in the response callback; map changes are posted to the UI
                        // thread.
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mBaiduMap.clear(); //清除之前的覆盖物

                                for (HospitalVo vo : hospitalVoList) {
                                    loadMarker(vo);
                                }
                            }
                        });
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                // The spinner shows when the request starts, and onFinish hides it whatever the
                // outcome.
                location_load.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                location_load.setVisibility(View.GONE);
            }

        }, Config.COMMON_NO_CACHE);
    }

    /**
     * Turns one customer into a map marker. The lat and lon strings are parsed with
     * Double.valueOf, and the HospitalVo is attached for onMarkerClick to read back.
     */
    private void loadMarker(HospitalVo vo) {
        LatLng latLng = new LatLng(Double.valueOf(vo.getLat()), Double.valueOf(vo.getLon()));

        int icon_visit;
        // A visit value of "1" picks the edit icon; any other value, including null, picks the
        // detail icon.
        if ("1".equals(vo.getVisit())) {
            icon_visit = R.drawable.icon_visit_edit;
        } else {
            icon_visit = R.drawable.icon_visit_detail;
        }

        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(icon_visit);
        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(bitmap)
                .position(latLng);
        markerOptions.title(vo.getAccountName());
        Bundle bundle = new Bundle();
        // Stored under the key "hospitalVo", the same key onMarkerClick reads back.
        bundle.putSerializable("hospitalVo",vo);
        markerOptions.extraInfo(bundle);
        //在地图上添加Marker，并显示
        Marker marker = (Marker) mBaiduMap.addOverlay(markerOptions);
    }

    /**
     * Stops location updates while the activity is hidden; onResume restarts them.
     */
    @Override
    protected void onPause() {
        // MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
        mMapView.onPause();
        if (mLocClient != null) {
            mLocClient.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
        if (mMapView != null) {
            mMapView.onResume();
        }
        if (mLocClient != null) {
            mLocClient.start();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed last, after the location client has stopped, so the listener
        // gets no fixes after mMapView's teardown.
        super.onDestroy();

        LogUtil.d("返回到上一页，地图对象需要销毁。");
        historyMarkerGeo.clear();
        historyMarkerLatLngList.clear();
        if (mLocClient != null) {
            mLocClient.stop();
        }
        mMapView.onDestroy();
    }

    /**
     * Made when the activity is constructed, so it already exists when initMapConfig registers it.
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    private MyLocationConfiguration.LocationMode mCurrentMode;

    // 自定义一个实现 BDLocationListener的 类
    //为了获取手机的经纬度
    private class MyLocationListenner implements BDLocationListener {

        /**
         * Per-instance flag: this listener's first usable fix triggers a customer load, and later
         * fixes only update the position.
         */
        boolean isLoad = false; //只发起一次请求

        @Override
        public void onReceiveLocation(BDLocation location) {

            LogUtil.d("定位了：" + location);
            // A null fix is ignored, so currLotLng keeps its previous value.
            if (location == null) {
                return;
            }

            try {
                // map view 销毁后不在处理新接收的位置
                if (mMapView != null) {

                    currLocation = location;
                    // 定位图层
                    MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                            .direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
                    mBaiduMap.setMyLocationData(locData);
                    if (isFirstLoc) {
                        isFirstLoc = false;
                        LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
                        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                        mBaiduMap.animateMapStatus(u);
                    }
                    //将当前的经纬度值，赋值给currLotLng
                    currLotLng = new LatLng(location.getLatitude(), location.getLongitude());

                    if (!isLoad) {
                        loadMarkerTask(currLotLng, visitTime);
                        isLoad = true;
                    }
                }
            } catch (Exception ex) {
                TLog.e("异常了:" + ex.getMessage());
                ex.printStackTrace();
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }

    }

    private class MyOnMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {

        public void onMapStatusChange(MapStatus status) {
        }

        // 地图状态改变结束后，按新的中心点重新加载标记
        public void onMapStatusChangeFinish(MapStatus mapstatus) {
            // The query uses the new centre, and lastLotLng is recorded for the list menu entry.
            loadMarkerTask(mapstatus.target, visitTime);
            lastLotLng = mapstatus.target;
        }

        public void onMapStatusChangeStart(MapStatus status) {
        }

        @Override
        public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

        }
    }

    private class MyOnMarkerClickListener implements BaiduMap.OnMarkerClickListener{
        @Override
        public boolean onMarkerClick(final Marker marker) {
            Bundle extraInfo = marker.getExtraInfo();
            // Every marker here comes from loadMarker, which always attaches this Bundle.
            final HospitalVo vo = (HospitalVo)extraInfo.get("hospitalVo");
            TextView button = new TextView(activity);

            //创建InfoWindow展示的view
            View layout = LayoutInflater.from(activity).inflate(R.layout.activity_mapalert, null);
            TextView maptitle = (TextView) layout.findViewById(R.id.map_title);
            maptitle.setText(vo.getAccountName());
            TextView mapcontent = (TextView) layout.findViewById(R.id.map_content);
            mapcontent.setText(StringUtil.doEmpty(vo.getAddress(),""));
            ImageView mapadd = (ImageView)layout.findViewById(R.id.map_add);
            mapadd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            LatLng  ll = marker.getPosition();
            // 将标记位置在屏幕上右移一点作为InfoWindow的位置
            Point p = mBaiduMap.getProjection().toScreenLocation(ll);
            // Moves the anchor 20 screen pixels right, then converts it back to a LatLng so the
            // window stays with the marker as the map moves.
            p.x+=20;
            LatLng llInfo =  mBaiduMap.getProjection().fromScreenLocation(p);

            //最后的参数（-70）为InfoWindow的纵向偏移
            InfoWindow mInfoWindow = new InfoWindow(layout, llInfo, -70);
            // The tag carries the customer to the click handler, which reads it from the clicked
            // view.
            layout.setTag(vo);
            layout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"visitTime:" + visitTime);
                    HospitalVo vom = (HospitalVo)v.getTag();
                    // Straight-line metres between the device and the customer.
                    double distance = DistanceUtil.getDistance(
                            currLotLng, new LatLng(Double.valueOf(vom.getLat()), Double.valueOf(vom.getLon())));
                    Log.d(TAG,"marker distance:" + distance + ",mRice:" + mRice);
                    try {
                        String st = "保存";
                        st = URLEncoder.encode(st,"utf-8");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // If the date is today and the device is within mRice, the detail opens with
                    // edit "0" and the device coordinates. Otherwise it opens with edit "1" and no
                    // coordinates. For example, with mRice 500 today, a distance of 320 takes the
                    // first branch, and a distance of 800 or any other date takes the second.
                    if (DateFormatUtil.isToDay(DateFormatUtil.parse(visitTime, "yyyy-MM-dd")) &&
                            distance < mRice) {
                        ARouterUtil.build("/ralrito/crm/Visitativity/visitDetail")
                                .withDouble("lon",currLotLng.longitude).withDouble("lat",currLotLng.latitude)
                                .withString("time",visitTime).withString("accountid",vom.getAccountId()).withString("edit","0")
                                .navigation();
                    } else {
                        ARouterUtil.build("/ralrito/crm/Visitativity/visitDetail")
                                .withString("time",visitTime).withString("accountid",vom.getAccountId()).withString("edit","1")
                                .navigation();
                    }

                }
            });
            mBaiduMap.showInfoWindow(mInfoWindow);
            // Returning true marks the click as handled.
            return true;
        }
    }

    /**
     * Finishes with the same exit animation as the title bar's back button.
     */
    @Override
    public void onBackPressed() {
        finish();
        AnimationUtil.popActivityAnimation(this);
    }
}
