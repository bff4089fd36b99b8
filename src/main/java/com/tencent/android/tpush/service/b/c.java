/*
 * Runnable that, when run, passes the captured b's d, b_3 and c fields to a.access$1200.
 */
package com.tencent.android.tpush.service.b;

class c implements Runnable {
   final b a_3;

   c(b outer) {
      this.a_3 = outer;
   }

   @Override
   public void run() {
      a.access$1200(this.a_3.d, this.a_3.b_3, this.a_3.c);
   }
}
