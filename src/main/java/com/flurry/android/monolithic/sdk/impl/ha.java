/*
 * Holds a gz, a string and a long; when given an fq it first passes the fq and string to a static
 * gz method, then calls the gz's a with the string and the boxed long.
 */
package com.flurry.android.monolithic.sdk.impl;

class ha implements fr {
    final gz c;
    final String a;
    final long b;

    ha(gz gz1, String s, long l) {
        this.c = gz1;
        this.a = s;
        this.b = l;
    }

    @Override
    public void a(fq fq) throws Exception {
        gz.access$4800(c, fq, a);
        c.a(a, Long.valueOf(b));
    }

}
