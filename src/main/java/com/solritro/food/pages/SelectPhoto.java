/*
 * Lets the user either take a new photo with the camera or pick an existing .jpg or .png from the
 * picture directory, and hands the chosen file name back to the calling activity through the
 * PHOTO_PATH extra. Picking an existing photo runs a background thread that walks the directory
 * into imageMap and builds thumbnails in memoryCache, then posts to the handler, which builds the
 * list rows on the main thread. The camera path builds mPicName in takePhoto and returns it from
 * onActivityResult. The inherited isDestroy flag is checked throughout so the background work and
 * list building stop once destroy_2 runs.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.ImageMemoryCache;
import com.solritro.food.pages.sql.PictureInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SelectPhoto extends BasicActivity {
	public static final int _RESULT_PHOTOS = 0;
	public static final int ASYNCTASK_KEY_SAVEPHOTO = 3;
	private TextView vCenterTitle;
	private Button vBack;
	private Button vTakePhoto;
	private Button vPhotos;
	private RelativeLayout vProgress;
	private LinearLayout vSelect;
	private ScrollView vListScroll;
	private LinearLayout vList;
    private ImageMemoryCache memoryCache;//图片缓存
    /**
     * Extra key used two ways: with a full path when opening ViewPhoto, and with a path relative
     * to the picture directory in the result returned by goResult.
     */
    public static String PHOTO_PATH = "com.solritro.food.pages.SelectPhoto.picname";
    /**
     * Int extra read in onCreate into mFrom, which then becomes the second part of each new
     * photo's file name.
     */
    public static String PHOTO_FROM = "com.solritro.food.pages.SelectPhoto.from";
    private static final int RESULT_PHOTO_GRAPH = 1;
    @SuppressLint("UseSparseArrays")
	private HashMap<Integer, String> imageMap = new HashMap<Integer, String>();
    /**
     * True from the moment the scan thread starts until the handler receives its message.
     */
    private boolean scanning = false;
    private String mPicName;
    private int mFrom;
    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views that the scan thread must not.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	scanning = false;
        	if (!isDestroy) {
	       	 // If the user went back to the selection buttons while the scan ran, the results are
	       	 // dropped and the map is cleared, so opening the list again starts a fresh scan.
	       	 if (vSelect.getVisibility() == View.VISIBLE) {
	       		 if (imageMap != null) {
	       			 imageMap.clear();
	    	         System.gc();
	       		 }
	       	 } else {
	        	vListScroll.setVisibility(View.VISIBLE);
	        	vProgress.setVisibility(View.GONE);
	        	
	        	if (imageMap != null && imageMap.size() != 0) {
	        		eachList();
	        	} else {
	    	        showTips("没有图片");
	        	}
	             super.handleMessage(msg);
	       	 }
        	}
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_photo);
        isDestroy = false;
		UserAuth.validToLogin(this);
        initView();
        // The source code defaults to VALUES_PICFROM_PRODUCT when no extras, or no PHOTO_FROM key,
        // are passed. That code is titled as a product photo in getPhotoTitle.
        if (getIntent().getExtras() != null) {
        	if (getIntent().getExtras().containsKey(PHOTO_FROM)) {
        		mFrom = getIntent().getExtras().getInt(PHOTO_FROM);
        	} else {
        		mFrom = PictureInfo.VALUES_PICFROM_PRODUCT;
        	}
        } else {
            mFrom = PictureInfo.VALUES_PICFROM_PRODUCT;
        }
		return;
	}
	
    private void initView() {
    	 vSelect = (LinearLayout)findViewById(R.id.getPhoto_select);
    	 vList = (LinearLayout)findViewById(R.id.getPhoto_list);
    	 vListScroll = (ScrollView)findViewById(R.id.getPhoto_scroll_list);
    	 vProgress = (RelativeLayout)findViewById(R.id.getPhoto_progress);
    	 vTakePhoto = (Button)findViewById(R.id.getPhoto_takephoto);
    	 vPhotos = (Button)findViewById(R.id.getPhoto_photos);
    	 vBack = (Button)findViewById(R.id.windowTop_back);
    	 vCenterTitle = (TextView)findViewById(R.id.windowTop_center);
    	 
    	 vCenterTitle.setText(this.getResources().getString(R.string.getPhoto_title));
    	 vBack.setVisibility(View.VISIBLE);
    	 vCenterTitle.setVisibility(View.VISIBLE);
    	 vBack.setOnClickListener(new Clicks());
    	 vTakePhoto.setOnClickListener(new Clicks());
    	 vPhotos.setOnClickListener(new Clicks());
    	 
    	 vSelect.setVisibility(View.VISIBLE);
    	 vListScroll.setVisibility(View.GONE);
    	 vProgress.setVisibility(View.GONE);
	}
    
    public void onResume() {
		super.onResume();
    }
    
    private class Clicks implements OnClickListener {
		@Override
		public void onClick(View v) {
        	removeLoading();
        	if (!isDestroy) {
            	switch(v.getId()) {
            	    case R.id.getPhoto_takephoto:
            	    	if (Camera.getNumberOfCameras() > 0) {
            	    		takePhoto();
            	    	} else {
            		        showTips("没有可用摄像头");
            	    	}
            	    	break;
            	    case R.id.getPhoto_photos:
            	    	vSelect.setVisibility(View.GONE);
            	    	vCenterTitle.setText(getResources().getString(R.string.getPhoto_photos));
            	    	 
            	    	// The cache is created before any scan thread starts, because setBitmap
            	    	// and getBitmap dereference it without a null check.
            	    	if (memoryCache == null) {
            	    		memoryCache = new ImageMemoryCache(v.getContext());
            	    	}
            	    	
            	    	// Three cases: a scan in progress only shows the progress view and lets
            	    	// the handler fill the list; a filled map is redrawn from cached
            	    	// thumbnails; otherwise a new scan begins.
            	    	if (scanning) {
                        	vListScroll.setVisibility(View.GONE);
                        	vProgress.setVisibility(View.VISIBLE);
            	    	} else if (imageMap != null && imageMap.size() != 0) {
            	        	eachList();
                	    	
                	    	vListScroll.setVisibility(View.VISIBLE);
                	    	vProgress.setVisibility(View.GONE);
                    	} else {
                        	vListScroll.setVisibility(View.GONE);
                        	vProgress.setVisibility(View.VISIBLE);
                        	scanning = true;
                        	new Thread(new GetImageFilePathThread()).start();
                    	}
            	    	break;
            	    case R.id.windowTop_back:
            	    	 // When the list is showing, back only returns to the selection buttons
            	    	 // and keeps imageMap, so reopening the list needs no rescan.
            	    	 if (vSelect.getVisibility() == View.VISIBLE) {
            	    		 finish();
                             overridePendingTransition(0, R.anim.goout_right);
            	    	 } else {
                	    	 vSelect.setVisibility(View.VISIBLE);
                	    	 vListScroll.setVisibility(View.GONE);
                	    	 vProgress.setVisibility(View.GONE);
                 	    	vCenterTitle.setText(getResources().getString(R.string.getPhoto_title));
            	    	 }
            	    	break;
            	}
        	}
	
		}
	};
    
	private void takePhoto() {
		// Nothing happens unless PictureInfo.createDirSDCard() returns true.
		if (PictureInfo.createDirSDCard()) {
			// 创建图片名称
			String time = Function.getDateTime(3, null);
			// 取得当前门店ID
			int storeid = UserAuth.getLoginInfo().getInt("storeid");
			// The name has the form storeid_from_time.jpg; for example, store 12 gives a name
			// starting with "12_".
			mPicName = storeid + "_" + mFrom + "_" + time + ".jpg";

	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.putExtra(
	                MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(PictureInfo.getPictureSrc(), mPicName)));
	        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

	        startActivityForResult(intent, RESULT_PHOTO_GRAPH);
	        overridePendingTransition(R.anim.goin_right, 0);
		}
	}
	
	private Bitmap bitmapFactory(String bitmapPath) {
		Bitmap imageBitmap = null;
		if (!isDestroy) {
			// The thumbnail size goes through getPixels, and nothing is decoded if either result
			// is not positive.
			int WIDTH = 113;
			int HEIGHT = 112;
			int realWidth = getPixels(WIDTH);
			int realHeight = getPixels(HEIGHT);
			if (realWidth > 0 && realHeight > 0) {
				imageBitmap = BitmapFactory.decodeFile(bitmapPath);
				// extractThumbnail scales and centre-crops the decoded image to exactly realWidth
				// by realHeight.
				imageBitmap = ThumbnailUtils.extractThumbnail(
					imageBitmap, realWidth, realHeight);
			}
		}
		return imageBitmap;
	}
	
	/**
	 * Called from the scan thread to fill the cache ahead of time; paths that decode to null are
	 * not cached.
	 */
	private void setBitmap(String bitmapPath) {
		// 设置缓存
		if (!isDestroy) {
			if (bitmapPath != null && bitmapPath.trim().length() != 0) {
				Bitmap imageBitmap = bitmapFactory(bitmapPath);
				if (imageBitmap != null) {
					memoryCache.addBitmapToCache(bitmapPath, imageBitmap);
				}
			}
		}
	}
	
	/**
	 * Looks in the cache first and decodes only on a miss; called on the main thread while rows
	 * are built.
	 */
	private Bitmap getBitmap(String bitmapPath) {
		Bitmap imageBitmap = isDestroy?null:memoryCache.getBitmapFromCache(bitmapPath);
		if (!isDestroy) {
			if (imageBitmap == null && bitmapPath != null && bitmapPath.trim().length() > 0) {
				imageBitmap = bitmapFactory(bitmapPath);
				// 设置缓存
				memoryCache.addBitmapToCache(bitmapPath, imageBitmap);
			}
		}
		return imageBitmap;
	}
	
	private String getPhotoTitle(String image) {
		String title = "";
		String fn = getFileName(image);
		String f;
		// Only the first five characters of the file name are parsed, and only names longer than
		// five characters are tried, so "abc.jpg" gives "abc.j", fails ValidData.validInt and gets
		// an empty title.
		if (fn.length() > 5) {
			f = fn.substring(0, 5);
		} else {
			f = "";
		}
		// Titles are set only for the five PictureInfo source codes; any other number also leaves
		// the title empty.
		if (ValidData.validInt(f)) {
			int i = Integer.valueOf(f);
			if (i == PictureInfo.VALUES_PICFROM_PURCHASE) {
				title = "采购清单拍照图片";
			} else if (i == PictureInfo.VALUES_PICFROM_PRODUCT) {
				title = "商品拍照图片";
			} else if (i == PictureInfo.VALUES_PICFROM_SUPPLIER) {
				title = "供应商名片拍照图片";
			} else if (i == PictureInfo.VALUES_PICFROM_BARCODERULE) {
				title = "条码拍照图片";
			} else if (i == PictureInfo.VALUES_PICFROM_PRESALE_LIKE) {
				title = "预售商品相似图片";
			}
		}
		return title;
	}
	
	/**
	 * Index i sets the row shading: rows 0, 2, 4 and so on get the window background colour. A tap
	 * on the image previews the full path, while a tap elsewhere in the row selects the photo.
	 */
	private void setPhotoList(final String image, int i) {
		if (image != null && image.length() > 0) {
			Bitmap imageBitmap = getBitmap(image);
			if (imageBitmap != null) {
				 LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 LinearLayout line = (LinearLayout)inflater.inflate(R.layout.select_photo_item, null);
		            if (i % 2 == 0) {
		            	line.setBackgroundColor(getResources().getColor(R.color.bgcolor_windowbg));
		            }
                 
		        	TextView vProTitle = (TextView)line.findViewById(R.id.getPhotoItem_title);
		        	vProTitle.setText(getPhotoTitle(image));
                 
                 ImageView image_Src = ((ImageView)line.findViewById(R.id.getPhotoItem_image));
                 image_Src.setImageBitmap(imageBitmap);
                 image_Src.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 浏览照片
						Intent intent = new Intent(SelectPhoto.this, ViewPhoto.class);
						intent.putExtra(PHOTO_PATH, image);
						startActivity(intent);
					}
                 });
			        
				 LinearLayout main = (LinearLayout)line.findViewById(R.id.getPhotoItem_main);
				 main.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 选择照片
						String pic = image.replace(PictureInfo.getPictureSrc() + "/", "");
						goResult(pic);
					}
				 });
	           
				 vList.addView(line);
			}
		}
	}
	
	/**
	 * Both the camera path and the list path end here, so the caller always gets a name relative
	 * to the picture directory.
	 */
	private void goResult(String pic) {
        Intent intent = new Intent();
        intent.putExtra(PHOTO_PATH, pic);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(0, R.anim.goout_right);
	}
	
	private void eachList() {
		int i = 0;
		// Clearing first keeps repeated opens of the list from adding the same rows twice.
		vList.removeAllViews();
		Iterator<Map.Entry<Integer, String>> iterator = imageMap.entrySet().iterator();
		// The isDestroy check lets a long list stop building once the activity is being torn down.
		while (iterator.hasNext() && !isDestroy) {
			Map.Entry<Integer, String> entry = iterator.next();
			String bitmapPath = entry.getValue();
			setPhotoList(bitmapPath, i);
			i++;
	    }
	}
	
    /**
     * Runs off the main thread; it writes imageMap and the cache, and leaves all view changes to
     * the handler message.
     */
    private class GetImageFilePathThread implements Runnable {
		@Override
		public void run() {
			if (!isDestroy) {
				File file = new File(PictureInfo.getPictureSrc());
		        getFileList(file);
		        if (!isDestroy) {
			        Iterator<Map.Entry<Integer, String>> iterator = imageMap.entrySet().iterator();
			        while (iterator.hasNext() && !isDestroy) {
			        	Map.Entry<Integer, String> entry = iterator.next();
			        	String bitmapPath = entry.getValue();
			        	setBitmap(bitmapPath);
				    }
			        if (!isDestroy) {
				        Message msg = handler.obtainMessage();
				        handler.sendMessage(msg);
			        }
		        }
			}
		}
    }
  
    /**
     * Anything that is not a plain file is searched recursively; listFiles returns null for a
     * non-directory or on an I/O error, and such entries are skipped.
     */
    private void getFileList(File dir) {
    	if (!isDestroy) {
	        File[] files = dir.listFiles();
	        if (files != null) {
		        for (File file : files) {
		        	if (file.isFile()) {
			            String ext = getFileEx(file);
		        		if (".jpg".equals(ext) || ".png".equals(ext)) {
				            int size = imageMap.size();
				            imageMap.put(size, file.getAbsolutePath());
		        		}
		            } else {
		            	getFileList(file);
		            }
		        }
	        }
    	}
    }
    
    /**
     * The extension starts at the first dot and case matters, so "a.b.jpg" gives ".b.jpg" and
     * "A.JPG" gives ".JPG", and getFileList matches neither.
     */
    public String getFileEx(File file) {
    	String ext = "";
    	String fname = file.getName();
    	int i = fname.indexOf('.');
    	if (i != -1) {
    		int len = fname.length();
    		ext = fname.substring(i, len);
    	}
    	return ext;
    }
  	
    /**
     * Returns the last segment after "/"; "/x/y/12.jpg" gives "12.jpg", and an empty string gives
     * "".
     */
    private String getFileName(String fileName) {
    	String val = "";
    	String[] arr = fileName.split("\\/");
    	int a = arr.length;
    	if (a > 0) {
    		val = arr[a - 1];
    	}
    	return val;
    }
    
    /**
     * A cancelled capture does nothing and leaves the user on the selection screen; only a
     * RESULT_OK from the camera request returns mPicName.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //拍照已取消
    	if (resultCode == RESULT_CANCELED) { 
    	} else { 
            //判断请求码
            switch (requestCode) { 
            case RESULT_PHOTO_GRAPH: 
                //返回数据
                if (resultCode == RESULT_OK) { 
                	//提交照片
                	goResult(mPicName);
                } 
                break; 
            } 
    	}
    }   
    
    /**
     * isDestroy is set first so the scan thread, the handler and the list loop stop before the map
     * and cache are cleared under them.
     */
    private void destroy_2() {
    	isDestroy = true;
    	if (mToast != null) {
    		mToast.cancel();
    	}
    	removeLoading();
        if (imageMap != null && imageMap.size() > 0) {
        	imageMap.clear();
        }
        if (memoryCache != null) {
        	memoryCache.clearCache();
        }
    }

    @Override
    protected void onDestroy() {
    	// Cleanup runs before the superclass teardown so the flag is set while the activity is
    	// still being destroyed.
    	destroy_2();
    	super.onDestroy();
    }
}
