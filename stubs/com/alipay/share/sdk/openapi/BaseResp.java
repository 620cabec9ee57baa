// Stand-in for Alipay's share API: the Alipay app's answer, errCode 0 on success.
package com.alipay.share.sdk.openapi;

public class BaseResp {

    public int errCode;
    public String errStr;
    public String transaction;
}
