package com.pritemex.transmileniositp;

import com.ixrivik.taxi.activity.BaseIxrivikTaxiRequest;

/**
 * The taxi request screen; TaxiService's notification opens it by name.
 */
public class RequestService extends BaseIxrivikTaxiRequest {
}
