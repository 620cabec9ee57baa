// Stand-in for Rong's push SDK: the push settings handed to IPush.register; nothing here reads them.
package io.rong.push.pushconfig;

public class PushConfig {
}
