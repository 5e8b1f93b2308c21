package com.netease.book.model;

/**
 * One app on the more-apps screen: its icon, display name and package.
 */
public class AppInfo {
    /**
     * The icon as an int id; no image data is kept here.
     */
    private int img;
    private String name;
    private String packagename;

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }
}
