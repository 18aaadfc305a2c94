package com.zenderex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Arguments.createMap() builds a JNI-backed map; the JS side of the tests takes RN's own JavaOnlyMap. */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
