// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush.service.b;

import com.tencent.android.tpush.service.channel.a_2;

import java.util.ArrayList;

/** A pending send of the service: its items and channel (read by c). */
class b {
   a d;
   ArrayList b_3;
   a_2 c;
}
