// Stands in for the ShareSDK share service: it shares nowhere and records every share for tests to read.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ShareSDK {

    /** One share handed to the service: the platform's name and what was shared. */
    public static class Shared {
        public final String platform;
        public final Platform.ShareParams params;

        Shared(String platform, Platform.ShareParams params) {
            this.platform = platform;
            this.params = params;
        }
    }

    private static final List<Shared> shared = new ArrayList<Shared>();

    /** The stand-in needs no set-up: no app keys, no platform clients. */
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    /** Every share so far, oldest first. */
    public static List<Shared> getShared() {
        synchronized (shared) {
            return new ArrayList<Shared>(shared);
        }
    }

    static void record(String platform, Platform.ShareParams params) {
        synchronized (shared) {
            shared.add(new Shared(platform, params));
        }
    }
}
