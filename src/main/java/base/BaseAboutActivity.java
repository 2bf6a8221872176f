/*
 * Shows an about screen whose logo, texts and button labels come from fields that a subclass fills
 * through the setters before calling super.onCreate. onCreate reads every field once, after the
 * layout is set, so a setter called later does not change what is shown. Four of the buttons go
 * through action() of BaseActivityAdMob, which labels a button and starts a fixed intent when it
 * is tapped. The close button only ends the screen.
 */
package base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrivik.shared.R;

/**
 * About screen: logo, app name, texts and version, and the actions site, share, rate, projects
 * and close. Subclasses set every value before calling super.onCreate, which shows them.
 */
public class BaseAboutActivity extends BaseActivityAdMob {
    /**
     * A drawable resource id for setImageResource; it stays 0 when setLogo is never called.
     */
    private int logo;
    private String appName, independentText, developedText, url, shareText, projectsText, rateUsText,
            closeText, companyText, versionText, shareUsingText, shareSubject, shareMessage, storePage,
            storePagePrefix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs its own setup first; the fields must already hold their values by
        // this point.
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups find no views.
        setContentView(R.layout.activity_about);

        ((ImageView) findViewById(R.id.imgLogo)).setImageResource(logo);
        ((TextView) findViewById(R.id.txtAppName)).setText(appName);
        ((TextView) findViewById(R.id.txtIndependent)).setText(independentText);
        ((TextView) findViewById(R.id.txtDeveloped)).setText(developedText);
        ((TextView) findViewById(R.id.txtCompany)).setText(companyText);
        ((TextView) findViewById(R.id.txtVersion)).setText(versionText);

        // The site, in the browser
        action(R.id.btnUrl, url, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        // The app's message, through the app the user picks
        Intent share = new Intent(Intent.ACTION_SEND);
        // The plain text type is the one text-sharing apps match, so they appear in the chooser.
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        share.putExtra(Intent.EXTRA_TEXT, shareMessage);
        // The button starts a chooser titled shareUsingText rather than the bare send intent, so
        // the user picks the target app on every tap.
        action(R.id.btnShare, shareText, Intent.createChooser(share, shareUsingText));

        // The app's page in the store, to rate it
        action(R.id.btnRate, rateUsText, new Intent(Intent.ACTION_VIEW, Uri.parse(storePagePrefix + getPackageName())));

        // The developer's other apps in the store
        action(R.id.btnProjects, projectsText, new Intent(Intent.ACTION_VIEW, Uri.parse(storePage)));

        // Closing is handled here instead of through action(), because it ends this screen and
        // does not start an intent.
        Button close = (Button) findViewById(R.id.btnClose);
        close.setText(closeText);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Set before super.onCreate, like every setter here, or the value is never shown.
     */
    public void setLogo(int logo) {
        this.logo = logo;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIndependentText(String independentText) {
        this.independentText = independentText;
    }

    public void setDevelopedText(String developedText) {
        this.developedText = developedText;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public void setProjectsText(String projectsText) {
        this.projectsText = projectsText;
    }

    public void setRateUsText(String rateUsText) {
        this.rateUsText = rateUsText;
    }

    public void setCloseText(String closeText) {
        this.closeText = closeText;
    }

    public void setCompanyText(String companyText) {
        this.companyText = companyText;
    }

    public void setVersionText(String versionText) {
        this.versionText = versionText;
    }

    public void setShareUsingText(String shareUsingText) {
        this.shareUsingText = shareUsingText;
    }

    public void setShareSubject(String shareSubject) {
        this.shareSubject = shareSubject;
    }

    public void setShareMessage(String shareMessage) {
        this.shareMessage = shareMessage;
    }

    public void setStorePage(String storePage) {
        this.storePage = storePage;
    }

    public void setStorePagePrefix(String storePagePrefix) {
        this.storePagePrefix = storePagePrefix;
    }
}
