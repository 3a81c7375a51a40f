package com.mivorio.dev842139.app1005919;

/**
 * Stand-in for the component start-up hook of the left-out ad and analytics SDKs: nothing to
 * initialize.
 */
final class ComponentInitializer {
    static void initialize() {
    }
}
