// Stand-in for Fabric (io.fabric.sdk.android): the base type of the kits given to Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}
