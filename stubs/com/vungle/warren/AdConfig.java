/* Stand-in for the Vungle SDK's AdConfig: the settings of one playAd call. */
package com.vungle.warren;

public class AdConfig {
    int adOrientation = 0;

    public void setAdOrientation(int adOrientation) {
        this.adOrientation = adOrientation;
    }
}
