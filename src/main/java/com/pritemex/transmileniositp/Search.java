package com.pritemex.transmileniositp;

import base.activity.BaseIxrivikSearch;

/**
 * The place search screen: current location, a point on the map, home, work, saved places and
 * stations by name, each returned to the caller.
 */
public class Search extends BaseIxrivikSearch {
}
