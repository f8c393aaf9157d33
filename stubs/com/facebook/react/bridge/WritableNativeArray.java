package com.facebook.react.bridge;

/**
 * Stand-in for React Native's C++-backed array, which cannot be built on a JVM: a plain Java list.
 */
public class WritableNativeArray extends JavaOnlyArray { }
