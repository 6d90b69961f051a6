// Stand-in for the push-notification service's Application base class: a plain Application, since
// that service can't be had here.
package com.mivorio.dev137436.app236640;

import android.app.Application;

public class AirBopApplication extends Application {
}
