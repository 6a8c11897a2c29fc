/*
 * Shows a comma-separated list of image URLs as swipeable, zoomable pages and records how long
 * each page was viewed. A background thread fills parallel URL and view lists. It builds real
 * images only near the start page and blank placeholders elsewhere, then a handler on the main
 * thread attaches the adapter. Each page change closes a timing segment for the previous page and
 * reloads images within three pages of the new one, swapping views through setPage on the UI
 * thread. On destroy the last segment is closed and all segments are posted to the server with the
 * visit and material ids.
 */
package com.ralrito.crm.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrito.crm.AppContext;
import com.ralrito.crm.IBaseActivity;
import com.ralrito.crm.R;
import com.ralrito.crm.TLog;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.image.ImageFileCache;
import com.ralrito.crm.image.ImageGetFromHttp;
import com.ralrito.crm.image.ImageMemoryCache;
import com.ralrito.crm.image.ZoomImage;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.HttpRequest;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.utils.AnimationUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 图片浏览
 */
public class ImagesPageActivity extends IBaseActivity {

    private static String TAG = "ImagesPageActivity";
    private List<View> imageViewList;// 图片组件列表
    private List<String> imageURLList;// 图片URL列表
    /**
     * Zero-based start page. initData turns the one-based "indexPage" extra into this value, so
     * "3" becomes 2, while "0" or an absent extra stays 0.
     */
    private int indexPage = 0;
    private ViewPager viewPager;// 滑动页面
    /**
     * Page of the segment now being timed. It is static, so it is shared by every instance and
     * reset by each MyOnPageChangeListener constructor.
     */
    private static int currPosition = 0;
    private static final int PAGE_BITMAP_LOAD_SUCCESS = 0;
    private static final int PAGE_BITMAP_LOAD_ERROR = -1;
    private TextView loading;
    private TextView pageOffest;
    private ImagePageHandler imagePageHandler;
    private String filename;
    private String images;
    /**
     * Start of the segment now being timed. It is replaced at each counted page change, so
     * segments never overlap.
     */
    private static Date currPageStartTime = new Date();
    /**
     * Closed segments in viewing order. pushData appends the last one and sends them all.
     */
    private List<PageTime> readerData = new ArrayList<>();
    /**
     * Whole-session start, captured when the instance is created and sent as startTime.
     */
    private Date startTime = new Date();
    private Date endTime;
    private String visitId;
    private String usrmaterialId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        // Created on the main thread, so messages sent from MyThread are handled there and may
        // touch views.
        imagePageHandler = new ImagePageHandler();
        imageViewList = new ArrayList<>();
        imageURLList = new ArrayList<>();
        // Must run before the listener is built below, since the listener and MyThread both read
        // indexPage.
        initData();
        View view = LayoutInflater.from(this).inflate(R.layout.images_page, null);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        loading = (TextView) view.findViewById(R.id.loading);
        pageOffest = (TextView) view.findViewById(R.id.page_offest);
        // 添加返回按钮事件
        View view_back = view.findViewById(R.id.webpage_layout_back);
        view_back.setOnClickListener(new BackOnClickListener());
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener(indexPage));
        // 初始化页面
        setContentView(view);
        // Loading runs off the main thread because getBitmap may download. The adapter is attached
        // only after this thread reports success.
        MyThread myThread = new MyThread();
        myThread.start();
    }

    //初始化数据
    private void initData() {
        Intent intent = this.getIntent();
        visitId = intent.getStringExtra("visitId");
        usrmaterialId = intent.getStringExtra("usrmaterialId");
        filename = intent.getStringExtra("filename");
        images = intent.getStringExtra("images");
        String indexPageStr = intent.getStringExtra("indexPage");
        // A non-numeric extra makes Integer.parseInt throw here.
        if (!StringUtil.empty(indexPageStr)) {
            indexPage = Integer.parseInt(indexPageStr);
            indexPage = indexPage > 0 ? indexPage - 1 : indexPage;
        }
        Log.d(TAG, "visitId{}:" + visitId + ",indexPage:" + indexPage + "," + !StringUtil.empty(indexPageStr));
    }

    private void pushData() {
        // Closes the segment of the page still open at destroy time; a page opened 2500 ms ago
        // gets time 2500.
        long currPageTime = System.currentTimeMillis() - currPageStartTime.getTime();
        PageTime pageVo = new PageTime();
        pageVo.setPage(currPosition);
        pageVo.setTime(currPageTime);
        pageVo.setStartDate(currPageStartTime);
        readerData.add(pageVo);

        endTime = new Date();
        try {
            new Thread() {
                @Override
                public void run() {
                    // Builds entries "page^seconds^start" joined by commas. Pages are one-based
                    // and milliseconds are divided by 1000, so page 0 shown for 2500 ms becomes
                    // "1^2.5^" followed by its start time.
                    String data = "";
                    for (PageTime p : readerData) {
                        data += (p.getPage() + 1) + "^" + ((double) p.getTime()) / 1000 + "^" + DateFormatUtil.format(p.getStartDate(), "yyyy-MM-dd HH:mm:ss") + ",";
                    }
                    // Drops the trailing comma. The list is never empty here because pushData
                    // added an entry just before starting this thread.
                    data = data.substring(0, data.length() - 1);
                    // The session bounds use the same time format as the entries, and the current
                    // token from AppContext is sent as __token__.
                    String params = "visitId=" + visitId + "&usrmaterialId=" + usrmaterialId + "&data=" + data + "&startTime=" + DateFormatUtil.format(startTime, "yyyy-MM-dd HH:mm:ss") + "&endTime=" + DateFormatUtil.format(endTime, "yyyy-MM-dd HH:mm:ss") + "&__token__=" + AppContext.getInstance().getToken();
                    // Runs on this worker thread because sendPost performs network I/O; the result
                    // is only logged.
                    String result = HttpRequest.sendPost(Config.getUrlHost() + "/a/postUserReaderPDF", params);
                    Log.d(TAG, "result:" + result);
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whether the back button or the system ended the screen, so each
        // instance sends its reading data once.
        pushData();
        Log.d(TAG, "on onDestroy");
    }

    // 获取远程网络图片
    public Bitmap getBitmap(String imageUrl) {
        // Looks up the image in three tiers: memory cache, then file cache, then network. A
        // network hit is written to both caches, and a file hit is copied into memory, so the next
        // call for the same URL is served from memory. Returns null when all tiers miss or the
        // download fails. Callers run this on background threads because it can block on the
        // network.
        ImageMemoryCache imageCache = new ImageMemoryCache(this);// 缓存
        ImageFileCache fileCache = new ImageFileCache();// 图片存储
        Bitmap map = imageCache.getBitmapFromCache(imageUrl);
        // 判断图片是否存在
        if (map == null) {
            // 判断sd中图片是否存在
            map = fileCache.getImage(imageUrl);
            if (map == null) {
                // 从网络上获取图片
                Log.d(TAG, "图片未缓存,从网络下载");
                map = ImageGetFromHttp.downloadBitmap(imageUrl);
                if (map != null) {
                    // 存入sd卡
                    fileCache.saveBitmap(map, imageUrl);
                    // 存入缓存
                    imageCache.addBitmapToCache(imageUrl, map);
                }
            } else {
                Log.d(TAG, "文件图片已缓存");
                // 存入缓存
                imageCache.addBitmapToCache(imageUrl, map);
            }
        } else {
            Log.d(TAG, "内存图片已缓存");
        }
        return map;
    }

    // 替换页面：在UI线程里改列表，并刷新已显示的页面
    private void setPage(final int i, final View page) {
        // Posted to the UI thread because the adapter reads imageViewList there. The list entry is
        // replaced first, so getItemPosition no longer finds the old view and notifyDataSetChanged
        // rebuilds that page with the new one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageViewList.set(i, page);
                viewPager.getAdapter().notifyDataSetChanged();
            }
        });
    }

    // 适配器
    private class MyPagerAdapter extends PagerAdapter {
        public int getCount() {
            // The count follows the list, which MyThread fills completely before the adapter is
            // attached.
            return imageViewList.size();

        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes only the view that instantiateItem added; the view itself stays in
            // imageViewList for reuse.
            container.removeView((View) object);
        }

        public int getItemPosition(Object object) {
            // a page whose view was replaced is built again from the list
            return imageViewList.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        /**
         * Adds the list's view for this position and returns that same view as the key, which
         * isViewFromObject matches by identity.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(imageViewList.get(position), 0);
            return imageViewList.get(position);
        }
    }

    // 返回按钮点击事件
    class BackOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            finish();
            AnimationUtil.popActivityAnimation(ImagesPageActivity.this);
        }
    }

    // 图片滑动事件
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * True while the next onPageSelected still belongs to the initial setCurrentItem. That
         * call then neither closes a segment nor reloads images.
         */
        boolean firstReader;

        public MyOnPageChangeListener(int startPage) {
            // setCurrentItem reports the start page as selected only when it is not page 0
            firstReader = startPage > 0;
            // Starts timing the start page now; a later page change records its segment.
            currPosition = startPage;
            currPageStartTime = new Date();
        }

        @Override
        public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int selectedPosition) {
            // The counter is one-based over the total; selecting index 4 of 10 shows "5/10".
            pageOffest.setText((selectedPosition + 1) + "/" + imageViewList.size());
            final int position = selectedPosition;
            Log.d("MyOnPageChangeListener", "onPageSelected position=" + selectedPosition);
            //只记第二次滑动分页时
            if (firstReader) {
                firstReader = false;
            } else {
                Log.d("MyOnPageChangeListener", "onPageScrolled position=" + position + ",currPosition=" + currPosition);
                // Closes the previous page's segment. currPosition and currPageStartTime still
                // describe that page here and move to the new page only after the entry is stored.
                Date currTime = new Date();
                long pageTime = currTime.getTime() - currPageStartTime.getTime();
                PageTime pageVo = new PageTime();
                pageVo.setPage(currPosition);
                pageVo.setTime(pageTime);
                pageVo.setStartDate(currPageStartTime);
                readerData.add(pageVo);
                currPosition = position;
                currPageStartTime = currTime;
                Log.d("BackOnClickListener", "currPosition:" + currPosition + "," + pageTime);
                try {
                    // Runs on a new thread because getBitmap may download; each counted page
                    // change starts its own thread.
                    new Thread() {
                        @Override
                        public void run() {
                            // 重置view
                            int len = imageViewList.size();
                            for (int i = 0; i < len; i++) {
                                View view = imageViewList.get(i);
                                // Keeps a window of seven pages around the new position. For
                                // position 10, indices 7 to 13 get images, and any ZoomImage
                                // outside that range is swapped for a blank View, dropping the
                                // list's reference to it.
                                if (i < position - 3 || i > position + 3) {
                                    if (view instanceof ZoomImage) {
                                        Log.d(TAG, "view instanceof ZoomImage delete");
                                        setPage(i, new View(ImagesPageActivity.this));
                                    }
                                } else {
                                    if (!(view instanceof ZoomImage)) {
                                        Log.d(TAG, "!(view instanceof ZoomImage) add");
                                        Bitmap bitmap = getBitmap(imageURLList.get(i));
                                        // 生成页面所需要的bitmap
                                        Log.d(TAG, "bitmap : " + bitmap);
                                        // A failed load leaves the placeholder, so the page stays
                                        // blank until a later change that includes it tries again.
                                        if (bitmap != null) {
                                            ZoomImage imageView = new ZoomImage(ImagesPageActivity.this, bitmap);
                                            imageView.setScaleType(ImageView.ScaleType.MATRIX);
                                            setPage(i, imageView);
                                        }
                                    }
                                }

                            }
                        }
                    }.start();
                } catch (Exception ex) {
                    TLog.e("下载图片出现异常:" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class ImagePageHandler extends Handler {
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PAGE_BITMAP_LOAD_SUCCESS:
                    // Runs after MyThread has filled both lists, so the adapter attached next sees
                    // every page, and setCurrentItem then shows indexPage.
                    loading.setVisibility(View.GONE);
                    // 设置ViewPager适配器
                    viewPager.setAdapter(new MyPagerAdapter());
                    // 设置ViewPage当前页
                    viewPager.setCurrentItem(indexPage);
                    // The counter is set directly because the listener is not called when the
                    // start page is 0.
                    pageOffest.setText((indexPage + 1) + "/" + imageViewList.size());
                    break;
                case PAGE_BITMAP_LOAD_ERROR: {
                    // Only the text changes; the loading view stays visible and no adapter is
                    // attached.
                    loading.setText("图片预览错误");
                }
                break;
                default:
                    break;
            }
        }
    }

    // 线程,加载图片
    private class MyThread extends Thread {
        @Override
        public void run() {
            try {
                // A blank list sends no message, so the loading text stays and the pager never
                // gets an adapter.
                if (!StringUtil.isBlank(images)) {
                    // Splits on commas; each piece is used unchanged as a URL and cache key.
                    String[] imagesList = images.split("\\,");
                    for (int i = 0; i < imagesList.length; i++) {
                        String url = imagesList[i];
                        //全部都以网络图片地址存储
                        imageURLList.add(i, url);
                        // Only pages within two of the start page are loaded now; start page 4
                        // loads indices 2 to 6. Other pages get a blank View that onPageSelected
                        // replaces later.
                        if (i < indexPage - 2 || i > indexPage + 2) {
                            imageViewList.add(i, new View(ImagesPageActivity.this));
                        } else {
                            Bitmap bitmap = getBitmap(url);
                            // 生成页面所需要的bitmap
                            ZoomImage imageView = new ZoomImage(ImagesPageActivity.this, bitmap);
                            imageView.setScaleType(ImageView.ScaleType.MATRIX); // 方便放大缩小
                            imageViewList.add(i, imageView);
                        }
                    }
                    // Delivered to imagePageHandler on the main thread, where the adapter is
                    // attached.
                    Message msg = new Message();
                    msg.what = PAGE_BITMAP_LOAD_SUCCESS;
                    imagePageHandler.sendMessage(msg);
                }
            } catch (Exception ex) {
                // Any exception stops the rest of the list and shows the error text instead of the
                // pager.
                TLog.e("下载图片出现异常:" + ex.getMessage());
                ex.printStackTrace();
                imagePageHandler.sendEmptyMessage(PAGE_BITMAP_LOAD_ERROR);
            }
        }
    }

    /**
     * One reading segment: the zero-based page, the milliseconds spent on it and when it began.
     */
    private class PageTime {
        private long time;
        private Date startDate;
        private int page;

        public PageTime() {
        }

        public PageTime(int page, long time, Date startDate) {
            this.page = page;
            this.time = time;
            this.startDate = startDate;

        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }
    }

}
