/*
 * Contact screen set up entirely through setters: official and city phone numbers, area code, and
 * two labelled contact pages, all from string resources. They are set before super.onCreate, so
 * the base screen's onCreate runs with every value in place.
 */
package com.pritemex.transmileniositp;

import android.os.Bundle;

import base.screens.BaseContactActivity;

public class ContactSystem extends BaseContactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setIndependentText(getString(R.string.independent));
        setOfficialNumber(getString(R.string.official_number));
        setCityNumber(getString(R.string.city_number));
        setAreaCode(getString(R.string.indicative));
        setSecondaryCityNumber(getString(R.string.city_number_secondary));
        setContactUrl(getString(R.string.url_transport_contact));
        setSecondaryContactUrl(getString(R.string.url_transport_contac_secondary));
        setContactText(getString(R.string.str_transport_contact));
        setSecondaryContactText(getString(R.string.str_transport_contac_secondary));
        super.onCreate(savedInstanceState);
    }
}
