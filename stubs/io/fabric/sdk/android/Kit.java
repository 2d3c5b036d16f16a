// Stand-in for Fabric's Kit (io.fabric.sdk.android:fabric, not served by any registry):
// the base type of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
