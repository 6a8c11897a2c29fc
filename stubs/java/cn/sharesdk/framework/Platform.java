// Stands in for a ShareSDK share platform (Wechat, QQ, ...): sharing hands the content to the recording ShareSDK stand-in.
package cn.sharesdk.framework;

public class Platform {

    /** The content of one share. */
    public static class ShareParams {
        private String title, text, url, imageUrl;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    private final String name;

    Platform(String name) {
        this.name = name;
    }

    /**
     * Records synchronously. ShareSDK shares asynchronously and reports to a listener.
     */
    public void share(ShareParams params) {
        ShareSDK.record(name, params);
    }
}
