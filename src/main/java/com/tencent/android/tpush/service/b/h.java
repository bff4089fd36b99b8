/*
 * Captures an a, a list, a long and a channel, then passes them to a.access$1400 when run.
 */
package com.tencent.android.tpush.service.b;

import com.tencent.android.tpush.logging.TLog;
import com.tencent.android.tpush.service.channel.a_2;

import java.util.ArrayList;

class h implements Runnable {
   final a d;
   final ArrayList a_3;
   final long b;
   final a_2 c;

   h(a service, ArrayList items, long time, a_2 channel) {
      this.d = service;
      this.a_3 = items;
      this.b = time;
      this.c = channel;
   }

   @Override
   public void run() {
      // Any Exception is logged under the XGService tag and swallowed rather than escaping run.
      try {
         a.access$1400(this.d, this.a_3, this.b, this.c);
      } catch (Exception e) {
         TLog.e("XGService", "", e);
      }

   }
}
