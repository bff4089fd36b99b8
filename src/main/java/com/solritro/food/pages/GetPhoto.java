/*
 * Activity that lets the user either take a camera photo or pick an existing .jpg or .png under
 * PictureInfo.getPictureSrc(), then returns the chosen name with RESULT_OK under the PHOTO_PATH
 * extra. Picking from the list starts GetImageFilePathThread. That thread fills imageMap with
 * paths and decodes thumbnails into ImageMemoryCache off the main thread, then posts to handler,
 * which builds one row per image on the main thread. isDestroy, set in destroy_2, keeps the
 * worker, the handler and the click listener from touching views after teardown. In both ways of
 * choosing, the returned name is relative to the picture directory.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ScreenSize;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.ImageMemoryCache;
import com.solritro.food.pages.lib.LSToast;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.sql.PictureInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class GetPhoto extends Activity {
	/**
	 * Source code that prefixes new photo names, which getPhotoTitle later maps back to a label.
	 */
	private int mFrom;
	/**
	 * Extra key used both for the name returned to the caller and for the full path passed to
	 * ViewPhoto.
	 */
	public static  String PHOTO_PATH = "com.solritro.food.pages.GetPhoto.picname";
	public static  String PHOTO_FROM = "com.solritro.food.pages.GetPhoto.from";
	private String mPicName;
	public static  final int _RESULT_PHOTOS = 0;
	/**
	 * Request code for the camera intent, checked in onActivityResult.
	 */
	private static final int RESULT_PHOTO_GRAPH = 1;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, String> imageMap = new HashMap<Integer, String>();
	private LinearLayout vSelect;
	private ScrollView vListScroll;
	private RelativeLayout vProgress;
	private Button vTakePhoto;
	private Button vPhotos;
	private Button vBack;
	private TextView vCenterTitle;
	private LinearLayout vList;
	private LSToast mToast;
	/**
	 * Cached screen density; 0 means it has not been read yet.
	 */
	private int mDensity = 0;
	private ImageMemoryCache memoryCache;
	private Boolean isDestroy = false;
	private Loading mLoading = null;
	/**
	 * True from the start of a scan until the handler gets its message. A tap on the list button
	 * while it is true only shows the progress view.
	 */
	private boolean isScanning = false;
	public static  final int ASYNCTASK_KEY_SAVEPHOTO = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.get_photo);
		
		UserAuth.validToLogin(this);//验证登录
		this.initView();
		if(getIntent().getExtras()!=null){
			// The source is read under SelectPhoto's key; without extras or without that key, the
			// product source is used.
			mFrom = getIntent()
					.getExtras()
					.containsKey(SelectPhoto.PHOTO_FROM) ? getIntent()
					.getExtras().getInt(SelectPhoto.PHOTO_FROM) : PictureInfo.VALUES_PICFROM_PRODUCT;
		}else{
			mFrom = PictureInfo.VALUES_PICFROM_PRODUCT;
		}
	}
	
	private void initView(){
		vSelect = (LinearLayout)findViewById(R.id.getPhoto_select);
		vList = (LinearLayout)findViewById(R.id.getPhoto_list);
		vListScroll = (ScrollView)findViewById(R.id.getPhoto_scroll_list);
		vProgress = (RelativeLayout)findViewById(R.id.getPhoto_progress);
		vTakePhoto = (Button)findViewById(R.id.getPhoto_takephoto);
		vPhotos = (Button)findViewById(R.id.getPhoto_photos);
		vBack = (Button)findViewById(R.id.windowTop_back);
		vCenterTitle = (TextView)findViewById(R.id.windowTop_center);
		vCenterTitle.setText(getResources().getString(R.string.getPhoto_title));
		
		vBack.setVisibility(View.VISIBLE);
		vCenterTitle.setVisibility(View.VISIBLE);
		
		vBack.setOnClickListener(new Clicks());
		vTakePhoto.setOnClickListener(new Clicks());
		vPhotos.setOnClickListener(new Clicks());

		vSelect.setVisibility(View.VISIBLE);
		vListScroll.setVisibility(View.GONE);
		vProgress.setVisibility(View.GONE);
	}
	

	
	private void showTips(String mesg) {
		// Kept in mToast so destroy_2 can cancel it.
		mToast = new LSToast(GetPhoto.this, mesg, 0);
	}
	
	private void removeLoading() {
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private void takePhoto() {
		// If the picture directory can't be created, nothing happens and no tip is shown.
		if (!PictureInfo.createDirSDCard()) {
			return;
		}
		String time = Function.getDateTime(3, null);
		// The name is the source code, an underscore, the time string from Function.getDateTime(3,
		// null) and .jpg. It is stored so onActivityResult can return it after the camera
		// finishes.
		mPicName = mFrom + "_" + time + ".jpg";
		Intent intenPhotoGraph = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定调用相机拍照后照片的储存路径
		intenPhotoGraph.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				PictureInfo.getPictureSrc(), mPicName)));
		intenPhotoGraph.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intenPhotoGraph, RESULT_PHOTO_GRAPH);
		overridePendingTransition(R.anim.goin_right, 0);
	}
	
	private Bitmap bitmapFactory(String imagePath){
		  // Decodes the whole file, then scales and centre-crops it to 113 by 112 dp converted to
		  // pixels.
		  return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath), getPixels(113), getPixels(112));
	}
	
	private void setBitmap(String imagePath) {
		if(imagePath!=null&&imagePath.trim().length()!=0){
			 Bitmap bitmap = bitmapFactory(imagePath);
			 if(bitmap!=null){
				// Only non-null bitmaps are cached; this runs on the scan thread so the rows can
				// be built from the cache.
				memoryCache.addBitmapToCache(imagePath, bitmap); 
			 }
		 }
	}

	private Bitmap getBitmap(String imagePath) {
		 Bitmap bitmap = memoryCache.getBitmapFromCache(imagePath); 
		 // On a cache miss, the file is decoded on the calling thread and the result is stored for
		 // later rows.
		 if(bitmap==null && imagePath!=null&&imagePath.trim().length()>0){  
			 bitmap = bitmapFactory(imagePath);  
			 memoryCache.addBitmapToCache(imagePath, bitmap); 
		 } 
		 return bitmap; 
	}
	
	
	private String getPhotoTitle(String imagePath){
		String name = getFileName(imagePath);
		// Only names longer than five characters are checked. Their first five characters, when
		// ValidData.validInt accepts them, are compared with the PictureInfo source codes, and any
		// other name gets an empty title.
		String _from = name.length()>5 ? name.substring(0, 5) : "";
		if(ValidData.validInt(_from)){
			int iFrom = Integer.valueOf(_from);
			if(iFrom==PictureInfo.VALUES_PICFROM_PURCHASE){
				return "采购清单拍照图片";
			}else if(iFrom==PictureInfo.VALUES_PICFROM_PRODUCT){
				return "商品拍照图片";
			}else if(iFrom==PictureInfo.VALUES_PICFROM_SUPPLIER){
				return "供应商名片拍照图片";
			}else if(iFrom==PictureInfo.VALUES_PICFROM_BARCODERULE){
				return "条码拍照图片";
			}else if(iFrom==PictureInfo.VALUES_PICFROM_PRESALE_LIKE){
				return "预售商品相似图片";
			}
		}
		return "";
	}
	
	
	private int getPixels(int dipValue) {
		if(mDensity==0){
			mDensity = ScreenSize.getIntDensity(this);
		}
		// Converts dp to pixels with 160 as the base density, in integer maths. At density 240,
		// 113 dp gives 240 * 113 / 160 = 27120 / 160 = 169.5, truncated to 169.
		return mDensity * dipValue / 160;
	}
	
	private void setPhotoList(final String imagePath,int position) {
		if(imagePath!=null&&imagePath.length()>0){
			Bitmap bitmap = getBitmap(imagePath);
			// A path whose bitmap is null adds no row, but eachList still advances the row index.
			if(bitmap!=null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.get_photo_item, null);
				// Even indexes get the window background colour, which gives alternating row
				// shading.
				if(position%2==0){
					//是否是双行
					layout.setBackgroundColor(getResources().getColor(R.color.bgcolor_windowbg));
				}
				TextView vTitle = (TextView) layout.findViewById(R.id.getPhotoItem_title);
				vTitle.setText(getPhotoTitle(imagePath));
				ImageView vImage = (ImageView)layout.findViewById(R.id.getPhotoItem_image);
				vImage.setImageBitmap(bitmap);
				vImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent viewIntent = new Intent(GetPhoto.this,ViewPhoto.class);
						viewIntent.putExtra(PHOTO_PATH, imagePath);
						startActivity(viewIntent);
					}
				});
				LinearLayout vItem = (LinearLayout)layout.findViewById(R.id.getPhotoItem_main);
				vItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picture directory plus a slash is removed, so an image in a
						// subfolder returns as subfolder/name and one at the top level as its bare
						// name, the same form the camera path returns.
						goResult(imagePath.replace(PictureInfo.getPictureSrc()+"/", ""));
					}
				});
				
				vList.addView(layout);
				
			}
		}
	}
	
	/**
	 * Sends the name back under PHOTO_PATH with RESULT_OK and closes with the goout_right exit
	 * animation.
	 */
	private void goResult(String picname){
		Intent intent = new Intent();
		intent.putExtra(PHOTO_PATH, picname);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(0, R.anim.goout_right);
	}

	private void eachList() {
		// i counts rows so setPhotoList can alternate the background by parity.
		int i = 0;
		Iterator<Entry<Integer, String>> iterator = imageMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Entry<Integer, String> entry =  iterator.next();
			String bitmapPath = entry.getValue();
			setPhotoList(bitmapPath, i);
			i++;
		}
	}

	private void getFileList(File file) {
		File[] files = file.listFiles();
		if(files!=null){
			for (File f : files) {
				if (f.isFile()) {
					String fileEx = getFileEx(f);
					if (".jpg".equals(fileEx) || ".png".equals(fileEx)) {
						// Extensions are compared case-sensitively, so a name ending in .JPG is
						// not listed.
						imageMap.put(imageMap.size(), f.getAbsolutePath());
					}
				} else {
					// Anything that is not a file is scanned recursively, so images in nested
					// folders are found. A null from listFiles, as for an unreadable folder, is
					// skipped.
					getFileList(f);
				}
			}
		}
	}
	
	public String getFileEx(File file) {
		String fileEx = "";
		fileEx = file.getName();
		// Takes everything from the first '.' (code 46) to the end, so photo.jpg gives .jpg, but
		// a.b.jpg gives .b.jpg, which getFileList does not accept.
		int dotIndex = fileEx.indexOf(46);
		if (dotIndex != -1) {
			int nameLength = fileEx.length();
			fileEx = fileEx.substring(dotIndex, nameLength);
		} else {
			fileEx = "";
		}
		return fileEx;
	}
	
	private String getFileName(String filePath){
		// The last piece after splitting on '/' is the file name.
		String[] arr = filePath.split("\\/");
		return arr.length>0 ? arr[arr.length-1] : "";
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is ignored; a successful camera capture (RESULT_PHOTO_GRAPH) returns the
		// new name to the caller.
		if(resultCode==RESULT_CANCELED){
			return;
		}
		if(requestCode==RESULT_PHOTO_GRAPH){
			if(resultCode==RESULT_OK){
				goResult(mPicName);
			}
		}
	}
	
	private void destroy_2(){
		// isDestroy is set first so the handler and later clicks leave this activity's views
		// alone.
		isDestroy = true;
		if(mToast!=null){
			mToast.cancel();
		}
		removeLoading();
		if(imageMap!=null&&imageMap.size()>0){
			imageMap.clear();
		}
		if(memoryCache!=null)
			memoryCache.clearCache();
	}
	
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}

	private class GetImageFilePathThread implements Runnable{
		@Override
		public void run() {
			// The flag is checked only once, at the start; a teardown during the scan is caught by
			// the handler's own check.
			if(!isDestroy){
				File sdcard = new File(PictureInfo.getPictureSrc());
				getFileList(sdcard);
				
				Iterator<Entry<Integer, String>> iterator = imageMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<Integer, String> entry =  iterator.next();
					
					String bitmapPath = entry.getValue();
				    setBitmap(bitmapPath);
				}


				// The message carries no data. Its arrival alone tells the main thread that
				// imageMap and the cache are filled.
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
			}
		}
	}
	

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the isDestroy check, so each delivered message ends the scanning
			// state.
			isScanning = false;
			if(!isDestroy){
				vListScroll.setVisibility(View.VISIBLE);
				vProgress.setVisibility(View.GONE);
				
				// When the scan finds nothing, imageMap stays empty, so the next tap on the list
				// button scans again.
				if (imageMap == null||imageMap.size()==0){
					showTips("没有图片");
				}else
					eachList();
				
				super.handleMessage(msg);
			}
		}
	};
	
	private class Clicks implements OnClickListener{
		@Override
		public void onClick(View v) {
			removeLoading();
			if(!isDestroy){
				switch(v.getId()){
					case R.id.getPhoto_takephoto:
						if(Camera.getNumberOfCameras()>0){
							takePhoto();
						}else{
							// With no camera reported, a tip is shown instead of starting the
							// capture.
							showTips("没有可用摄像头");
						}
						break;
					case R.id.getPhoto_photos:
						vSelect.setVisibility(View.GONE);
						vCenterTitle.setText(getResources().getString(R.string.getPhoto_photos));
						// The cache is created on first use of the list, before any scan fills it.
						if(memoryCache==null)
							memoryCache = new ImageMemoryCache(v.getContext());
						if(isScanning){
							vListScroll.setVisibility(View.GONE);
							vProgress.setVisibility(View.VISIBLE);
						}else if(imageMap == null||imageMap.size()==0){
							isScanning = true;
							vListScroll.setVisibility(View.GONE);
							vProgress.setVisibility(View.VISIBLE);
							new Thread(new GetImageFilePathThread()).start();
						}else{
							// When the map is already filled from an earlier scan, the list is
							// cleared and the rows are added again.
							vList.removeAllViews();
							eachList();
							
							vListScroll.setVisibility(View.VISIBLE);
							vProgress.setVisibility(View.GONE);
						}
						break;
					case R.id.windowTop_back:
						// Back leaves the activity only from the choice screen. From the list or
						// the progress view, it returns to the choice screen and restores its
						// title.
						if(vSelect.getVisibility()==View.VISIBLE){
							finish();
							overridePendingTransition(0, R.anim.goout_right);
						}else{
							vSelect.setVisibility(View.VISIBLE);
							vListScroll.setVisibility(View.GONE);
							vProgress.setVisibility(View.GONE);
							vCenterTitle.setText(getResources().getString(R.string.getPhoto_title));
						}
						break;
				}
			}
		}
	}
}
