package com.pritemex.transmileniositp;

import com.ixrivik.base.activity.BaseIxrivikRoute;

/**
 * The route between two stations or points, leg by leg.
 */
public class Route extends BaseIxrivikRoute {
}
