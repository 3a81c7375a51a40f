package com.mivorio.dev842139.app1005919;

import android.app.Application;

/**
 * Stand-in for the push-notification registration service's application class: nothing is
 * registered.
 */
public class AirBopApplication extends Application {
}
