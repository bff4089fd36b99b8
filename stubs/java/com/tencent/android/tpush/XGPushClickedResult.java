// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush;

/** A notification the user clicked, as handed to XGPushBaseReceiver.onNotifactionClickedResult. */
public class XGPushClickedResult {
}
