package P4;

import android.app.Application;

/**
 * Base Application class of the app: it adds nothing to android.app.Application.
 */
public class H0_2 extends Application {
}
