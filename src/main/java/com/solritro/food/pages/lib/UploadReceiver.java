/*
 * Listens for picking-upload progress broadcasts and brings up the PickingUpload screen when an
 * upload fails or completes. Only ACTION_PICKING_UPLOAD_CHANGE is handled. Its extras carry the
 * result flag and the finished and total counts.
 */
package com.solritro.food.pages.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solritro.food.pages.PickingUpload;

public class UploadReceiver extends BroadcastReceiver{
	
	public static final String ACTION_PICKING_UPLOAD_CHANGE = "com.solritro.food.pages.lib.UploadReceiver.ACTION_PICKING_UPLOAD_CHANGE";

	private static final String TAG = "UploadReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "UploadReceiver.onReceive");
		
		if(intent.getAction() != null){
			if(ACTION_PICKING_UPLOAD_CHANGE.equals(intent.getAction())){
				pickingUploadReceive(context, intent);
			}
		}
	}
	
	private void pickingUploadReceive(Context context, Intent intent){
		Boolean isSuccessed = intent.getBooleanExtra("com.solritro.food.pages.lib.PickingNewService.PARAM_RESULT", false);
		int finishLen = intent.getIntExtra("com.solritro.food.pages.lib.PickingNewService.PARAM_FINISH_LEN", 0);
		int totalLen = intent.getIntExtra("com.solritro.food.pages.lib.PickingNewService.PARAM_TOTAL_LEN", 0);
		Log.e(TAG, "UploadReceiver.onReceive finishLen = "+finishLen);
		Log.e(TAG, "UploadReceiver.onReceive mTotalLen = "+totalLen);

		// Opens PickingUpload on failure, or on success once finishLen reaches totalLen (5 of 5
		// opens it, 3 of 5 does not), unless it is already resumed; with a true result but no
		// counts, 0 >= 0 counts as done.
		if(!isSuccessed){
			if(!PickingUpload.isResume){
				Intent it = new Intent(context, PickingUpload.class);
				// NEW_TASK is needed to start an activity from a receiver's non-activity context.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			}
		}else{
			if(finishLen >= totalLen){
				if(!PickingUpload.isResume){
					Intent it = new Intent(context, PickingUpload.class);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(it);
				}
			}
		}
	}
	
	
}
