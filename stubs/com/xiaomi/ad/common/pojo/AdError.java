// Stand-in for the Xiaomi ad SDK (not served): an ad error, passed to AdListener.
package com.xiaomi.ad.common.pojo;

public class AdError {
}
