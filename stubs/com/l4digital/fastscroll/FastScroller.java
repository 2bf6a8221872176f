// Stand-in for the L4 Digital FastScroll library (com.l4digital.fastscroll), which is not served:
// the section interface its scroller asks the list's adapter for.
package com.l4digital.fastscroll;

/**
 * Holds the interface through which FastScrollRecyclerView asks the adapter for the label of the
 * section a position belongs to.
 */
public class FastScroller {

    public interface SectionIndexer {
        /** The label shown in the bubble while the handle is at this position, e.g. "A". */
        String getSectionText(int position);
    }
}
