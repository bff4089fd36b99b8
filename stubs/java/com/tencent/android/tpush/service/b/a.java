// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves.
package com.tencent.android.tpush.service.b;

import com.tencent.android.tpush.service.channel.a_2;

import java.util.ArrayList;

/** The service's sender (run by c and h). There is no push server here, so nothing is sent. */
class a {
   static void access$1200(a service, ArrayList items, a_2 channel) {
   }

   static void access$1400(a service, ArrayList items, long time, a_2 channel) {
   }
}
