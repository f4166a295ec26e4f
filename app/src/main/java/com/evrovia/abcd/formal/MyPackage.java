/*
 * Registers MyModule with React Native as this package's only native module and supplies no view
 * managers, so the package adds no native UI components.
 */
package com.evrovia.abcd.formal;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MyPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new MyModule, which replaces the static reactContext that the
        // module's methods use.
        return Arrays.asList(new NativeModule[]{new MyModule(reactContext)});
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Returns an empty list because the package provides no custom native views.
        return Collections.emptyList();
    }
}
