// Stand-in for Rong's push SDK: the push vendors.
package io.rong.push;

public enum PushType {
    /**
     * Only HUAWEI here; the real enum lists further push vendors.
     */
    HUAWEI
}
