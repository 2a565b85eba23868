package com.pellaTia.apptc20.interfaces;

/**
 * Host activity owning the sponsor banner and the drawer, which full-screen fragments hide.
 */
public interface BannerActivity {
    void setSponsorVisibility(int visibility);

    int getSponsorVisibility();

    void setDrawerVisibility(int visibility);
}
