package com.pritemex.transmileniositp;

import com.ixrivik.base.activity.BaseIxrivikHelp;

/**
 * Help screen: the topics of assets/help.json (help_en.json in other languages).
 */
public class Help extends BaseIxrivikHelp {
}
