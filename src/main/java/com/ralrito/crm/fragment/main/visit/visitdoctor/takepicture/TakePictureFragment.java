/*
 * Lists the photos attached to one visit, and lets the user add photos on the visit's own day and
 * delete them with a long press, keeping the list in step with the server. imgList backs the
 * adapter and is refilled by loadUpdatePhoto, which runs on creation, on each resume, on either
 * pull gesture and after a save. Adding is a chain: onRightPressed stamps imageRandom and opens
 * the picker, onActivityResult passes the photo path to updatePhoto, a successful upload triggers
 * updatePhotoSave, and its success reloads the list. Deleting removes the row locally, then calls
 * delUpdatePhoto. Each request is posted with Config.COMMON_NO_CACHE.
 */
package com.ralrito.crm.fragment.main.visit.visitdoctor.takepicture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.AppContext;
import com.ralrito.crm.R;
import com.ralrito.crm.adapter.CommonAdapter;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.dialog.CustomListDialog;
import com.ralrito.crm.entity.TakePicture;
import com.ralrito.crm.fragment.main.BaseFragment;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.CommonView;
import com.ralrito.crm.util.DateFormatUtil;
import com.ralrito.crm.util.LogUtil;
import com.ralrito.crm.utils.StringUtils;
import com.ralrito.crm.view.ViewHolder;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Route(path = "/ralrito/fragment/takePicture")
public class TakePictureFragment extends BaseFragment {
	/**
	 * Backing list shared by the adapter, the loader that refills it and the long-press delete
	 * that removes from it, so each change must be followed by notifyDataSetChanged.
	 */
	private List<TakePicture> imgList=new ArrayList<TakePicture>();
	/**
	 * Both values come from the launching intent, and time is a day string in yyyy-MM-dd form.
	 */
	private String visitId,time;
	private ListView listView;
	private PullToRefreshListView mPullListView;
	private ImageView picture_image;
	/**
	 * Upload stamp in seconds, set when the upload button is pressed and read later to name the
	 * uploaded file.
	 */
	private long imageRandom;
	private String operator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_crm_picture_list, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHeaderTitle("拍照上传");
		Intent intent = getActivity().getIntent();
		visitId=intent.getStringExtra("visitId");
		time=intent.getStringExtra("time");
		
		//时间为当天时，才可点右边的上传照片
		if (DateFormatUtil.isToDay(DateFormatUtil.parse(time, "yyyy-MM-dd"))){
			setRightText("上传");
		}
		
		mPullListView=(PullToRefreshListView) getView().findViewById(R.id.pull_refresh);
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            	 // No paging parameters are sent, so a pull in either direction reloads every
            	 // image of the visit.
            	 loadUpdatePhoto(visitId);
     
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            	try{
            		
            		loadUpdatePhoto(visitId);
            		
           		 }catch(Exception ex){
           			ex.printStackTrace();
           		 }
    
            }
        });


		mPullListView.setPullLoadEnabled(true);
		listView=mPullListView.getRefreshableView();
		CommonView.setListEmptyView(listView);
		listView.setAdapter(new CommonAdapter<TakePicture>(getActivity(),imgList) {
			@Override
			public int getLayoutId(TakePicture item) {
				return R.layout.list_item_image;
			}
			
			@Override
			public void convert(ViewHolder holder, TakePicture item) {
				picture_image = (ImageView)holder.getView(R.id.picture_image);
				// Picasso loads the URL held in objName and shows the default picture until the
				// image arrives.
				if(!StringUtils.isEmpty(item.getObjName())){
					Picasso.with(getActivity()).load(item.getObjName()).placeholder(R.drawable.picture_default_avatar).into(picture_image);
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			}
			
		});
		
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
            @Override  
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,  
                    long id) {  
            	final TakePicture item=(TakePicture) parent.getItemAtPosition(position);
            	
            	//类型不为1的图片才可以长按删除
            	if(!"1".equals(item.getObjType())){
            		// The dialog's single entry is the confirmation, so tapping it (position 0)
            		// deletes, and the dialog closes on any tap.
            		final String[] items={"确定要删除吗，删除后无法恢复？"};
    				final CustomListDialog pictureDialog = new CustomListDialog(getActivity(), items);
    				pictureDialog.setOnDialogItemClickListener(new CustomListDialog.OnDialogItemClickListener() {
    					@Override
    					public void onItemClick(View view, int position, long id) {
    						if(position==0){
    							//点了确定
    							imgList.remove(item);
    							((CommonAdapter<TakePicture>)listView.getAdapter()).notifyDataSetChanged();

    							// The row leaves the list before the server answers, and
    							// delUpdatePhoto only redraws the list or shows the server
    							// message.
    							delUpdatePhoto(item.getObjId());
    							
    						}
    						pictureDialog.dismiss();
    							
    						}
    					});
    				pictureDialog.show();
            		
            	}
                // Returning true consumes the long press, type 1 images included, so no click
                // follows it.
                return true;  
            }  
        });

		// This is the first load, and onResume below loads again each time the fragment returns to
		// the foreground.
		loadUpdatePhoto(visitId);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadUpdatePhoto(visitId);
	}
	
	@Override
	protected void onRightPressed() {
		// Seconds since the epoch: 1234567 ms becomes 1234, so the file is later named IMG1234.
		// The stamp is fixed here, before the picker opens, and updatePhoto reads it after the
		// result comes back.
		imageRandom=System.currentTimeMillis()/1000;
		if(StringUtils.isEmpty(visitId)){
			ToastUtil.showToast(getActivity(), "拜访id不能为空");
		}else{
			// Request code 3 is matched in onActivityResult so the chosen photo is routed back
			// here.
			ARouterUtil.build("/ralrito/crm/image/uploadPicture").navigation(getActivity(), 3);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled picks and other request codes are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode ==3) {
			data.getStringExtra("url"); 
			String picPath = data.getStringExtra("photo_path");
			// Starts the two-step chain: upload the file, then register its name with the visit.
			updatePhoto(picPath,AppContext.getInstance().getToken());
		}
	}
	
	  //上传图片
    public void updatePhoto(String picPath,final String token) {
    	// The name is built once here and captured by the callback, so the name registered in
    	// updatePhotoSave matches the uploaded file.
    	final String imageName="IMG"+imageRandom;
    	CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		File myFile = new File(picPath);

		try {
			 params.put("imageFile", myFile);
			 params.put("__token__", token);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// imageName travels as a query parameter, while the file and token go in the request body.
		client.postCache(Config.getUrlHost() + "/upload/headImg?imageName="+imageName,params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("login result:" + result);
					JSONObject json = new JSONObject(result);
					LogUtil.d("a==ttva1=json" + json);
					// The response body must carry a numeric code and a message, and code 200
					// means success; a missing field lands in the catch block and ends the chain
					// silently.
					long code = json.getLong("code");
					String message = json.getString("message");

					if (code == 200) {
						//如果上传图片成功，保存图片名
						updatePhotoSave(visitId,imageName);
					} else {
						// A failure shows the server's message as a toast and stops the chain
						// before the name is saved.
						ToastUtil.showToast(getActivity(), message);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}, Config.COMMON_NO_CACHE);
    	
    }
    
    //上传保存
    public void updatePhotoSave(final String vid,final String imageName) {
    	CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			// With no visit id known, the return inside the try block skips the request
			// altogether.
			if(StringUtils.isEmpty(vid)){
				ToastUtil.showToast(getActivity(), "拜访id不能为空");
				return;
			}
			params.put("visitId", vid);
			params.put("name", imageName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		client.postCache(Config.getUrlHost() + "/api/activity/addVisitorImage",params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("login result:" + result);
					JSONObject json = new JSONObject(result);
					LogUtil.d("a==ttva1=json" + json);
					long code = json.getLong("code");
					String message = json.getString("message");

					if (code == 200) {
						// Reloads so the newly saved image appears in the list.
						loadUpdatePhoto(vid);
					} else {
						ToastUtil.showToast(getActivity(), message);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}, Config.COMMON_NO_CACHE);

    }
    
    //获取拜访上传图片
    public void loadUpdatePhoto(final String vid) {
    	final CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		try {
			if(StringUtils.isEmpty(vid)){
				ToastUtil.showToast(getActivity(), "拜访id不能为空");
				return;
			}
			params.put("visitId", visitId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
			
		client.postCache(Config.getUrlHost() + "/api/activity/uploadImage",params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// The loading indicator spans the request: it is shown in onStart and hidden in
				// onFinish.
				showLoading("加载中，请稍后...");
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				hideLoading();
			}
			
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("login result:" + result);
					JSONObject json = new JSONObject(result);
					LogUtil.d("a==ttva1=json" + json);
					// data is read with getJSONObject before code is checked, so a response
					// without a data object goes to the catch block.
					JSONObject data = json.getJSONObject("data");
					LogUtil.d("a==ttva1=data" + data);

					long code = json.getLong("code");
					String message = json.getString("message");

					if (code == 200) {
						operator= data.optString("operator");
						JSONArray imagesList = data.optJSONArray("images");
						// The list is cleared and refilled only when at least one image comes
						// back. ACTIVITYIMAGEID becomes the id used for deletion, and PICTURESURL
						// becomes the URL that is shown.
						if(imagesList.length()>0){
							imgList.clear();
							for (int h = 0; h < imagesList.length(); h++) {
								JSONObject obj = imagesList.optJSONObject(h);
								 TakePicture mod = new TakePicture();
								 mod.setObjId(obj.optString("ACTIVITYIMAGEID"));
								 mod.setObjName(obj.optString("PICTURESURL"));
								 imgList.add(mod);
							}
						}
						((CommonAdapter<TakePicture>)listView.getAdapter()).notifyDataSetChanged();
					} else {
						ToastUtil.showToast(getActivity(), message);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// Runs after success or after a parse error, ending both pull animations and
					// stamping the refresh time.
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					// Update the LastUpdateTime
					setLastUpdateTime();
				}

			}
		}, Config.COMMON_NO_CACHE);

    }
    
  //删除上传图片
    public void delUpdatePhoto(final String imgId) {
    	final CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		final RequestParams params = new CustomRequestParams();
		try {
			if(StringUtils.isEmpty(imgId)){
				ToastUtil.showToast(getActivity(), "图片id不能为空");
				return;
			}
			params.put("ACTIVITYIMAGEID", imgId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
			
		client.postCache(Config.getUrlHost() + "/api/activity/delVisitorImage",params, new CacheAsyncHttpResponseHandler() {
			@Override
			public void onCustomSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				super.onCustomSuccess(statusCode, headers, responseBody);
				try {
					String result = new String(responseBody);
					LogUtil.d("login result:" + result);
					JSONObject json = new JSONObject(result);
					LogUtil.d("a==ttva1=json" + json);
					// Here too, a response without a data object skips straight to the catch
					// block.
					JSONObject data = json.getJSONObject("data");
					LogUtil.d("a==ttva1=data" + data);

					long code = json.getLong("code");
					String message = json.getString("message");

					// The row was already taken out of imgList before this call, so success only
					// redraws the list.
					if (code == 200) {
						((CommonAdapter<TakePicture>)listView.getAdapter()).notifyDataSetChanged();
					} else {
						ToastUtil.showToast(getActivity(), message);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					mPullListView.onPullDownRefreshComplete();
					mPullListView.onPullUpRefreshComplete();
					// Update the LastUpdateTime
					setLastUpdateTime();
				}

			}
		}, Config.COMMON_NO_CACHE);

    }
    
    /**
	 * 设置刷新时间
	 */
	private void setLastUpdateTime() {
		// Always passes the current time, so the label is never empty here.
		String text = formatDateTime(System.currentTimeMillis());
		mPullListView.setLastUpdatedLabel(text);
	}

	@SuppressLint("SimpleDateFormat")
	private String formatDateTime(long time) {
		// A time of zero is shown as an empty label.
		if (0 == time) {
			return "";
		}

		// A new formatter is built on each call, so no SimpleDateFormat instance is shared.
		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

		return mDateFormat.format(new Date(time));
	}
}
