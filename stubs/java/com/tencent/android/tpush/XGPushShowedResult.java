// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush;

/** A notification that was shown, as handed to XGPushBaseReceiver.onNotifactionShowedResult. */
public class XGPushShowedResult {
}
