package com.facebook.react.bridge;

/**
 * Stand-in for React Native's C++-backed map, which cannot be built on a JVM: a plain Java map.
 */
public class WritableNativeMap extends JavaOnlyMap { }
