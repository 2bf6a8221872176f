package com.pritemex.transmileniositp;

import com.ixrivik.base.activity.BaseIxrivikTroncal;

/**
 * Trip by trunk line: a trunk, its origin station, the destination station, the route.
 */
public class Troncal extends BaseIxrivikTroncal {
}
