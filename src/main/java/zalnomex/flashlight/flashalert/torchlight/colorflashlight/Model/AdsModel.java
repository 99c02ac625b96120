/*
 * Holds three strings for an ad entry, an app URL, an image URL and a title, with a getter and
 * setter for each; getAppTitle and setAppTitle read and write the title field.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model;

public class AdsModel {

    private String urlApp;
    private String imageUrl;
    private String title;

    public String getUrlApp() {
        return urlApp;
    }

    public void setUrlApp(String urlApp) {
        this.urlApp = urlApp;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAppTitle() {
        return title;
    }

    public void setAppTitle(String title) {
        this.title = title;
    }
}
