/*
 * Shows a contact screen with three dial buttons and two link buttons, each made by action() of
 * BaseActivityAdMob. The official number is labelled and dialled as given. The two city numbers
 * are labelled with the area code in brackets and dialled with the code joined in front. A
 * subclass sets every field through the setters before super.onCreate, because onCreate reads them
 * once.
 */
package base.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.ixrivik.shared.R;

import base.BaseActivityAdMob;

/**
 * Contact screen: the numbers to dial and the links to open. The official number is dialled as
 * it is; the city numbers with the area code before them. Subclasses set every value before
 * calling super.onCreate.
 */
public class BaseContactActivity extends BaseActivityAdMob {
    private String independentText, officialNumber, cityNumber, areaCode, secondaryCityNumber,
            contactUrl, secondaryContactUrl, contactText, secondaryContactText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        ((TextView) findViewById(R.id.txtIndependent)).setText(independentText);
        // The same string serves as the label and as the number dialled.
        dial(R.id.btnOfficialNumber, officialNumber, officialNumber);
        // With area code "1" and number "5550000", the label is "(1) 5550000" and the dialler gets
        // "tel:15550000".
        dial(R.id.btnCityNumber, "(" + areaCode + ") " + cityNumber, areaCode + cityNumber);
        dial(R.id.btnCityNumberSecondary, "(" + areaCode + ") " + secondaryCityNumber, areaCode + secondaryCityNumber);
        open(R.id.btnContact, contactText, contactUrl);
        open(R.id.btnContactSecondary, secondaryContactText, secondaryContactUrl);
    }

    /**
     * ACTION_DIAL opens the dialler with the number filled in but does not place the call, so the
     * user still confirms it.
     */
    private void dial(int buttonId, String label, String number) {
        action(buttonId, label, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * The url is parsed as given, so it must carry its own scheme.
     */
    private void open(int buttonId, String label, String url) {
        action(buttonId, label, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void setIndependentText(String independentText) {
        this.independentText = independentText;
    }

    public void setOfficialNumber(String officialNumber) {
        this.officialNumber = officialNumber;
    }

    public void setCityNumber(String cityNumber) {
        this.cityNumber = cityNumber;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setSecondaryCityNumber(String secondaryCityNumber) {
        this.secondaryCityNumber = secondaryCityNumber;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public void setSecondaryContactUrl(String secondaryContactUrl) {
        this.secondaryContactUrl = secondaryContactUrl;
    }

    public void setContactText(String contactText) {
        this.contactText = contactText;
    }

    public void setSecondaryContactText(String secondaryContactText) {
        this.secondaryContactText = secondaryContactText;
    }
}
