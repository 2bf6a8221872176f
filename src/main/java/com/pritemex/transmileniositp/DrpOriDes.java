package com.pritemex.transmileniositp;

import com.ixrivik.base.activity.BaseIxrivikSelectTransportNew;

/**
 * Plan a trip: TransMilenio / SITP, origin and destination, the route.
 */
public class DrpOriDes extends BaseIxrivikSelectTransportNew {
}
