// Stand-in for Huawei's HMS agent as Rong ships it: the result of a token request, 0 on success.
package io.rong.push.platform.hms.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}
