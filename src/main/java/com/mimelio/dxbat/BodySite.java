/*
 * Lists body sites by ordinal; forIndex maps zero and any out-of-range index to NONE.
 */
package com.mimelio.dxbat;

enum  BodySite{
    NONE, STERNAL_NOTCH, CERVICAL_ANT, CERVICAL_POS, HIP_ANT, HIP_POS, HIP_RIGHT, HIP_LEFT, ARM_RIGHT, ARM_LEFT;
    private static final  BodySite[] SITES =  BodySite.values();
    static BodySite forIndex(int i){
        return (i > 0 && i < SITES.length) ? SITES[i] : SITES[0];
    }
}
