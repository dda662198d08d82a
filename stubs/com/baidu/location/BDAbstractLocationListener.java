/*
 * Stand-in for Baidu's location SDK (not served by any registry). A location device, so a plain
 * stand-in: it reads Android's last known position and no more.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
