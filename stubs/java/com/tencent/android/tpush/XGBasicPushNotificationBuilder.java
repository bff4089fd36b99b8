// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush;

/** The system's standard notification layout. */
public class XGBasicPushNotificationBuilder extends XGPushNotificationBuilder {
}
