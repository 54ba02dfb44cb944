// Stand-in for the Xiaomi ad SDK (not served): an ad event, passed to AdListener.
package com.xiaomi.ad.common.pojo;

public class AdEvent {
}
