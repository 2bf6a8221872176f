package util;

/** A row of the settings list: a title and a drawable resource. */
public class ItemConfig {
    private final String title;
    private final int imgConfig;

    public ItemConfig(String title, int imgConfig) {
        this.title = title;
        this.imgConfig = imgConfig;
    }

    public String getTitle() {
        return title;
    }

    public int getImgConfig() {
        return imgConfig;
    }
}
