package app.core;

/**
 * One row of the settings list: an icon (a drawable id that also tells the rows apart), a title,
 * a value and the extra text some rows show below the value (storage info, price).
 */
public class SettingItem {
    public int iconRes;
    public String title;
    public String value;
    public String info = "";

    public SettingItem(int iconRes, String title, String value) {
        this.iconRes = iconRes;
        this.title = title;
        this.value = value;
    }
}
