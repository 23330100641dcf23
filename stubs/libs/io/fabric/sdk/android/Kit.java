// Stand-in for Fabric's Kit: a service Fabric would start.
package io.fabric.sdk.android;

public abstract class Kit {
}
