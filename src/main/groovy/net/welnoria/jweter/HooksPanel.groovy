package net.welnoria.jweter

import groovy.swing.SwingBuilder
import javax.swing.JPanel

/**
 * Panel with an enter hook and a leave hook. Each hook closure gets this panel as its delegate.
 */
class HooksPanel extends JPanel {
    /**
     * Groovy properties that hook closures can reach through their delegate, as long as the
     * closure's owner has no member with the same name.
     */
    String id
    SwingBuilder builder

    private Closure enterHook
    private Closure leaveHook

    void setEnterHook(Closure clos) {
        enterHook = clos
        // This changes the delegate of the passed closure object itself, not a copy. Under
        // Groovy's default owner-first resolution, names the owner lacks then resolve against this
        // panel.
        enterHook.delegate = this
    }

    void setLeaveHook(Closure clos) {
        // Same delegate rebinding as the enter hook.
        leaveHook = clos
        leaveHook.delegate = this
    }

    Closure getEnterHook() {
        return enterHook
    }

    Closure getLeaveHook() {
        return leaveHook
    }
}
