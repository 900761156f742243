/*
 * Stand-in for the Weex runtime's component (a host program, not rebuilt): the Weex host hands in
 * its own component, whose fireEvent sends the event to the page.
 */
package com.taobao.weex.ui.component;

public class WXComponent {
    /**
     * Empty in this stub, so no event reaches any page, unlike Weex, whose component sends the
     * event on to the page.
     */
    public void fireEvent(String type) {
    }
}
