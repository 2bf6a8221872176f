package com.pritemex.transmileniositp;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixrivik.application.IxrivikApp;

import base.BaseAboutActivity;

import tools.AdIds;

public class AboutUs extends BaseAboutActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app ID is found by resource name at runtime; if no integer resource named appID
        // exists, getInteger throws Resources.NotFoundException.
        int nAppID = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));
        IxrivikApp mApp = (IxrivikApp) getApplication();
        // Native ads are set up only while the application holds none, so opening several screens
        // does not create them twice.
        if (mApp.getNativeAds() == null) {
            mApp.initNativeAds(getResources().getString(R.string.admobBannerNative),
                    getResources().getString(R.string.admobAppId), AdIds.getAdmobId(this, nAppID), AdIds.getFacebookId(this, nAppID), getResources().getString(R.string.fbAppId));
        }

        /*  Set logo resource Id  */
        setLogo(R.drawable.logo_login);

        /*  Set app name String */
        setAppName(getString(R.string.app_name));

        /*  Set department or independent String */
        setIndependentText(getString(R.string.independent));

        /*  Set section developed */
        setDevelopedText(getString(R.string.developed));

        /*  Sets the url to the site  */
        setUrl(getString(R.string.url));

        /*  Set share string */
        setShareText(getString(R.string.share));

        /*  Set projects string */
        setProjectsText(getString(R.string.projects));

        /*  Set rate us string */
        setRateUsText(getString(R.string.rateUs));

        /*  Set close string */
        setCloseText(getString(R.string.close));

        /*  Set company name string */
        setCompanyText(getString(R.string.ixrivik));

        /*  Set application version */
        String strVersion = getString(R.string.version);
        // If the package lookup fails, the label shows only the version text, without a number.
        try {
            strVersion += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setVersionText(strVersion);

        /*  Set share using string */
        setShareUsingText(getString(R.string.share_using));

        /*  Set share subject */
        setShareSubject(getString(R.string.share_app_subject));

        /* Set share message */
        setShareMessage(getString(R.string.share_app_msg));

        /* Set store page name */
        setStorePage(getString(R.string.store_page));

        /* Set store page start */
        setStorePagePrefix(getString(R.string.store_page_in));

        // The base onCreate runs after every setter, so all values are in place before the base
        // screen is built.
        super.onCreate(savedInstanceState);
    }
}
