/*
 * Shows a swipeable gallery of images whose URLs arrive as one comma-separated string, and records
 * how long each page is viewed. initView reads the parameters, then starts a background thread
 * that builds one View per URL: loaded images near the start page, blank placeholders elsewhere.
 * ImagePageHandler then attaches the adapter and jumps to the start page. Each page change stores
 * the time spent on the previous page and starts a thread that loads images within three pages of
 * the new one and swaps farther ones back to blanks through setPage. onDestroy closes the last
 * page's timing and posts all records to the server.
 */
package com.ralrito.crm.image;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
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
import com.ralrito.crm.R;
import com.ralrito.crm.TLog;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.HttpRequest;
import com.ralrito.crm.util.StringUtil;
import com.ralrito.crm.view.IPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ImagesPage extends IPage {
	private static String TAG = "ImagesPage";
	private ViewPager viewPager;
	
	private TextView loading;
	private TextView pageOffest;
	
	/**
	 * Zero-based start page after initData; the parameter "3" becomes 2, while "0" and "1" both
	 * give 0.
	 */
	private int indexPage = 0;
	private String images;
	private static final int PAGE_BITMAP_LOAD_SUCCESS = 0;
	private static final int PAGE_BITMAP_LOAD_ERROR = -1;
	
	/**
	 * Entries line up by index with imageURLList; a ZoomImage entry holds a loaded bitmap and a
	 * plain View is an unloaded placeholder, which is what the instanceof checks rely on.
	 */
	private List<View> imageViewList  = new ArrayList<View>();  
	private List<String> imageURLList = new ArrayList<String>();
	
	private ImagePageHandler imagePageHandler = new ImagePageHandler();
	
	//pdf专用start
    private String visitId;
    private String usrmaterialId;
    private String filename;
    private Date startTime = new Date();
    private Date endTime;
    /**
     * Static, so this and currPageStartTime are shared by every ImagesPage instance; each new
     * page-change listener resets both.
     */
    private static int currPosition = 0;
    private static Date currPageStartTime = new Date();
    /**
     * One PageTime per finished page visit, in viewing order, with the page zero-based and the
     * time in milliseconds.
     */
    private List<PageTime> readerData = new ArrayList<PageTime>();
    private class PageTime{
    	private int page;
    	private long time;
    	private Date startDate;
    	
    	public PageTime(){
    		
    	}
    	
    	public PageTime(int page,long time,Date startDate){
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
    //pdf专用end
    
	public ImagesPage(Context context, Handler handler,Object data) {
		super(context, handler, "",data);
	}
	
	@Override
	protected void initView() {
        // Must run first, because the listener and MyThread below read indexPage and images set
        // here.
        initData();
        
		view = LayoutInflater.from(context).inflate(R.layout.images_page, null);
		this.viewPager = (ViewPager)view.findViewById(R.id.viewpager);
		this.loading = (TextView)view.findViewById(R.id.loading);
		this.pageOffest = (TextView)view.findViewById(R.id.page_offest);
		
		//返回按钮
		view.findViewById(R.id.webpage_layout_back).setOnClickListener(new BackOnClickListener());
		
		// Registered before the adapter exists, so the setCurrentItem call in ImagePageHandler
		// also reaches onPageSelected.
		this.viewPager.addOnPageChangeListener(new MyOnPageChangeListener(indexPage));
		MyThread thread = new MyThread();
		thread.start();
	}
	
	@SuppressWarnings("unchecked")
	private void initData(){
		// Expects a Map whose values are Strings; a non-numeric indexPage makes parseInt throw.
		Map<String,Object> params = (Map<String,Object>)data;
		visitId = (String)params.get("visitId");
		usrmaterialId = (String)params.get("usrmaterialId");
		filename = (String)params.get("filename");
		images = (String)params.get("images");
		String indexPageStr = (String)params.get("indexPage");
		if(!StringUtil.empty(indexPageStr)){
			indexPage = Integer.parseInt(indexPageStr);
			indexPage = indexPage > 0 ? indexPage-1 : indexPage;
		}
		
		Log.d(TAG, "visitId{}:" + visitId + ",indexPage:" + indexPage + "," + !StringUtil.empty(indexPageStr));
	}
	
    class BackOnClickListener implements View.OnClickListener {
    	@Override
		public void onClick(View v) {
			handler.sendEmptyMessage(11);
		}
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
    	//是否第一次读取
    	boolean firstReader;
    	
    	public MyOnPageChangeListener(int index){
    		// setCurrentItem reports the start page as selected only when it is not page 0.
    		firstReader = index > 0;
    		currPosition = index;
    		currPageStartTime = new Date();
    	}
    	
        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        	pageOffest.setText((position + 1) + "/" + imageViewList.size());
        	Log.d("MyOnPageChangeListener", "onPageSelected position=" + position);
        	//第一次浏览不需要计算浏览记录
        	if(firstReader){
        		firstReader = false;
        		return;
        	}
        	
        	Log.d("MyOnPageChangeListener", "onPageScrolled position=" + position + ",currPosition=" + currPosition);
        	
        	//记录上一页的浏览时长
        	Date currTime = new Date();
        	// A page shown at 10:00:00.000 and left at 10:00:04.500 is stored as 4500 ms under the
        	// old currPosition.
        	long pageTime = currTime.getTime() - currPageStartTime.getTime();
        	PageTime pageVo = new PageTime();
        	pageVo.setPage(currPosition);
        	pageVo.setTime(pageTime);
        	pageVo.setStartDate(currPageStartTime);
        	readerData.add(pageVo);
        	
        	currPosition = position;
        	currPageStartTime = currTime;
        	
        	Log.d("BackOnClickListener", "currPosition:" + currPosition + "," + pageTime);
        	//预读当前页前后3张图片
        	try{
        		// Runs off the UI thread because getBitmap may download; for position 5 it loads
        		// indexes 2 to 8 and turns every other loaded page back into a blank View to drop
        		// its bitmap.
        		Thread thread = new Thread(){
            		public void run(){
            			int len = imageViewList.size();
            			for(int i = 0 ; i < len ; i++){
            				View view = imageViewList.get(i);
            				if(i >= position - 3 && i <= position + 3){
            					if(!(view instanceof ZoomImage)){
            						//没有被缓存过，进行缓存
            						Log.d(TAG, "!(view instanceof ZoomImage) add");
            						Bitmap bitmap = getBitmap(imageURLList.get(i));
            						Log.d(TAG, "bitmap : " + bitmap);
                        			// When no bitmap is returned the placeholder stays, so a later
                        			// selection nearby tries again.
                        			if(bitmap != null){
                        				ZoomImage imageView = new ZoomImage((Activity)context,bitmap);
                    	        		imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    	        		setPage(i, imageView);
                        			}
                        		}
            				}else{
            					if(view instanceof ZoomImage){
            						//内存清除无法显示的图片
            						Log.d(TAG, "view instanceof ZoomImage delete");
            						setPage(i, new View(context));
            					}
            				}
                    	}
            		}
            		
            	};
        		thread.start();
        	} catch(Exception ex){
        		TLog.e("下载图片出现异常:" + ex.getMessage());
        		ex.printStackTrace();
        	}
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            
        }
    }

    /**
     * Replaces a page's View on the UI thread and lets the pager show the new one.
     */
    private void setPage(final int i, final View page) {
    	((Activity)context).runOnUiThread(new Runnable() {
    		public void run() {
    			// Done on the UI thread because the pager's adapter reads this list;
    			// getItemPosition then reports the old View as gone, so the page is rebuilt.
    			imageViewList.set(i, page);
    			viewPager.getAdapter().notifyDataSetChanged();
    		}
    	});
    }

    /**
     * ViewPager适配器
     *
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // This removes the View that was added for the page, even when the list entry has
            // been replaced since.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // A page whose View was replaced in the list is built again from the list.
            return imageViewList.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the list's current View, so a page rebuilt after setPage shows the replacement.
            container.addView(imageViewList.get(position),0);
            return imageViewList.get(position);
        }

    }    
	
    /**
     * 只加载起始页前后2页图片内容
     *
     */
	private class MyThread extends Thread {
		@Override
		public void run() {
			try{
				if(!StringUtil.isBlank(images)){
            		String[] imagesList = images.split("\\,");
            		for(int i = 0 ; i < imagesList.length ; i++){
            			String url = imagesList[i];
            			imageURLList.add(i, url);
            			// Only the start page and two on each side are loaded up front; with
            			// indexPage 2 that is indexes 0 to 4.
            			if(i >= (indexPage - 2) && i <= (indexPage + 2)){
            				Bitmap bitmap = getBitmap(url);
            				ZoomImage imageView = new ZoomImage((Activity)context,bitmap);
                    		imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    		imageViewList.add(i, imageView);
            			}else{
            				imageViewList.add(i, new View(context));
            			}
            		}
            		// Sent only when images is non-blank; for a blank string no message goes out
            		// and the loading text stays.
            		Message msg = new Message();
                    msg.what = PAGE_BITMAP_LOAD_SUCCESS;
                    imagePageHandler.sendMessage(msg);
            	}
			} catch(Exception ex){
				TLog.e("下载图片出现异常:" + ex.getMessage());
				ex.printStackTrace();
				// Any failure while loading leaves no adapter set and shows an error text instead.
				imagePageHandler.sendEmptyMessage(PAGE_BITMAP_LOAD_ERROR);
			}
		}
	}
	
	/**
	 * Created during field setup with the no-argument Handler constructor, so messages run on the
	 * Looper of the thread that built the page.
	 */
	private class ImagePageHandler extends Handler  {
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void handleMessage(Message msg) {
        	switch (msg.what) {
			case PAGE_BITMAP_LOAD_SUCCESS:
				loading.setVisibility(View.GONE);
				// Set only once both lists are complete, because getCount and instantiateItem read
				// them directly.
				viewPager.setAdapter(new MyPagerAdapter());
				viewPager.setCurrentItem(indexPage);
				// Set here as well, because for start page 0 the pager reports no selection and
				// onPageSelected never updates this text.
				pageOffest.setText((indexPage + 1) + "/" + imageViewList.size());
				break;
			case PAGE_BITMAP_LOAD_ERROR:
				loading.setText("图片预览错误");
				break;
			default:
				break;
			}
        }
    }

	@Override
	public void viewDidLoad() {

	}

	@Override
	public void viewDidUnload() {
	
	}

	/**
	 * These IPage callbacks only log; the page keeps no state for them.
	 */
	@Override
	public void showCloseBtn() {
		Log.d(TAG, "on showCloseBtn");
	}

	@Override
	public void hideCloseBtn() {
		Log.d(TAG, "on hideCloseBtn");
	}

	@Override
	public void hideBackBtn() {
		Log.d(TAG, "on hideBackBtn");
	}

	@Override
	public void setNeedReload(boolean needReload) {
		Log.d(TAG, "on setNeedReload");
	}

	@Override
	public void setUrl(String url) {
		Log.d(TAG, "on setUrl");
	}
	
	@Override
	public void showCodeBtn() {
		Log.d(TAG, "on showCodeBtn");
	}
	
	@Override
	public void onDestroy() {
		//更新数据
    	pushData();
		Log.d(TAG, "on onDestroy");
	}
	
	
	/**
	 * Adds the still-open last page to readerData and sends the whole history, so it belongs at
	 * the end of the page's life.
	 */
	private void pushData(){
		//获取最后停留页面数据
		long currPageTime = System.currentTimeMillis() - currPageStartTime.getTime();
    	PageTime pageVo = new PageTime();
    	pageVo.setPage(currPosition);
    	pageVo.setTime(currPageTime);
    	pageVo.setStartDate(currPageStartTime);
    	readerData.add(pageVo);
    	
    	endTime = new Date();
    	//线上传输会话操作记录
		try{
			//发送浏览数据到服务端
    		Thread thread = new Thread(){
        		public void run(){
        			//生成pdf参数
        			String data = "";
        			for(PageTime p : readerData){
        				// Each record becomes one-based page, seconds and start time joined by ^,
        				// e.g. page 0 viewed 4500 ms gives "1^4.5^" plus the timestamp.
        				data = data + (p.getPage()+1) + "^" + (p.getTime() / 1000.0) + "^" + DateFormatUtil.format(
        						p.getStartDate(), "yyyy-MM-dd HH:mm:ss") + ",";
        			}
        			// Removes the trailing comma; readerData has at least the record added above,
        			// so the string is never empty here.
        			data = data.substring(0,data.length()-1);
        			
        			String params = "visitId=" + visitId
        					+ "&usrmaterialId=" + usrmaterialId
        					+ "&data=" + data
        					+ "&startTime=" + DateFormatUtil.format(startTime, "yyyy-MM-dd HH:mm:ss")
        					+ "&endTime=" + DateFormatUtil.format(endTime, "yyyy-MM-dd HH:mm:ss")
        					+ "&__token__=" + AppContext.getInstance().getToken();
    				// Sent on its own thread since it is network I/O; the response is only logged.
    				String result = HttpRequest.sendPost(Config.getUrlHost()+"/a/postUserReaderPDF", params);
    				Log.d(TAG,"result:" + result);
        		}
        	};
    		thread.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	
	/**
	 * 根据url获取文件缓存、内存缓存的图片
	 */
	public  Bitmap getBitmap(String url)  {
		// 新建图片内存缓存
		ImageMemoryCache memoryCache = new ImageMemoryCache(context);
		// 新建文件缓存
		ImageFileCache fileCache = new ImageFileCache();
		// 从内存缓存中获取图片
		Bitmap result = memoryCache.getBitmapFromCache(url);
		//内存没有获取到
		if (result == null) {
			// 文件缓存中获取
			result = fileCache.getImage(url);
			// 文件缓存中未获取到
			if (result == null) {
				// 从网络获取并缓存
				Log.d(TAG, "图片未缓存,从网络下载");
				// Reached only when both memory and file caches miss; a null download result is
				// returned as is and cached nowhere.
				result = ImageGetFromHttp.downloadBitmap(url);
				if (result != null) {
					fileCache.saveBitmap(result, url);
					memoryCache.addBitmapToCache(url, result);
				}
			} else {
				// 添加到内存缓存
				Log.d(TAG, "文件图片已缓存");
				// A file-cache hit is copied into memory so the next lookup for this URL stops at
				// the first check.
				memoryCache.addBitmapToCache(url, result);
			}
		}else{
			Log.d(TAG, "内存图片已缓存");
		}
		return result;
	}
}
