// Stand-in for Fabric's Kit type (crash reporting is not rebuilt).
package io.fabric.sdk.android;

public abstract class Kit {
}
