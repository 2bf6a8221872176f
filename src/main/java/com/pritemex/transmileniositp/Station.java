package com.pritemex.transmileniositp;

import android.os.Bundle;

import base.activity.BaseIxrivikStation;

/**
 * Station detail: the routes that stop at the station today, with their times.
 */
public class Station extends BaseIxrivikStation {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*  Set the live arrival-times service; the station's external id is appended to it  */
        setWsTimeArrive(getString(R.string.ws_time_arrive));

        super.onCreate(savedInstanceState);
    }
}
