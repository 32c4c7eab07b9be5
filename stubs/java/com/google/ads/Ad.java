/* Stand-in for the AdMob SDK: no ad network is reached. */
package com.google.ads;

/** An ad the listener is told about. */
public interface Ad {
}
