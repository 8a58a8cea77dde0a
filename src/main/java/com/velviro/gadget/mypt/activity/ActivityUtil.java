/*
 * An empty final class with no members, so it holds no behavior.
 */
package com.velviro.gadget.mypt.activity;

public final class ActivityUtil {}
