// Stand-in for Huawei's HMS agent as Rong ships it: the result of connecting, 0 on success.
package io.rong.push.platform.hms.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
