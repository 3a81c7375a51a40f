package com.mivorio.dev842139.app1005919;

/**
 * Stand-in for the ad network's configuration: the placements the screens ask for.
 */
final class AdConfig {
    enum Placement {
        CONTENT
    }
}
