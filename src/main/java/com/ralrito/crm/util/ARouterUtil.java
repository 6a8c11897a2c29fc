package com.ralrito.crm.util;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.ralrito.crm.R;

public class ARouterUtil {


    public static String H5 = "h5://";
    public static String Fragment = "fragment://";
    public static String webViewPath = "/web/webView";

    public static Postcard build(String path) {
        Postcard postcard = null;
        if (path.startsWith(H5)) {
            postcard = ARouter.getInstance().build(webViewPath)
                    .withString("url", path.replaceFirst(H5, ""));
        } else if (path.startsWith(Fragment)) {
            postcard = ARouter.getInstance().build("/ralrito/fragments")
                    .withString("url", path.replaceFirst(Fragment, ""));
        } else {
            postcard = ARouter.getInstance().build(path);
        }
        // Every postcard, whatever its prefix, gets the same left-push enter and exit animation.
        postcard.withTransition(R.anim.push_left_in, R.anim.push_left_out);
        return postcard;
    }
}
