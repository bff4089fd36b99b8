// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush.service.channel;

/** A channel to the push server (there is none here). */
public class a_2 {
}
