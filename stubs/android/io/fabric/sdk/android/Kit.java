package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (not served here): a library that Fabric.with starts. Does nothing.
 */
public abstract class Kit {
}
