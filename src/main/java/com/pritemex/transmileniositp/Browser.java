package com.pritemex.transmileniositp;

import com.ixrivik.base.activity.BaseIxrivikBrowserBus;

/**
 * The system map image, zoomable.
 */
public class Browser extends BaseIxrivikBrowserBus {
}
