/* Stand-in for the location SDK's listener type (not served by any registry). */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
