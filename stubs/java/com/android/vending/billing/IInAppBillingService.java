// Stand-in for Google Play's in-app billing interface. The app only declares a field of this
// type and calls nothing on it; billing is not rebuilt.
package com.android.vending.billing;

public interface IInAppBillingService {
}
