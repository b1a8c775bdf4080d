/*
 * Advances a card layout, but first asks the visible card's leave hook whether it may move on, and
 * afterwards runs the enter hook of the newly visible card.
 */
package net.welnoria.jweter

import java.awt.CardLayout
import java.awt.Component
import java.awt.Container

class BetterCardLayout extends CardLayout {

    @Override
    void next(Container parent) {
        // If no card is visible this is null, and the switch goes ahead without any check.
        def current = parent.components.find {it.visible}
        if (current instanceof HooksPanel && current.leaveHook) {
            // Check if change is allowed (if false, the change is vetoed, else it should return true or null)
            def allowed = current.leaveHook.call()
            if (allowed != null && allowed == false) {
                return
            }
        }

        super.next(parent)

        // This runs after super.next, so it sees the new visibility state.
        for (int i = 0; i < parent.getComponentCount();i++) {
            Component comp = parent.getComponent(i)
            if (comp.isVisible()) {
                if (comp instanceof HooksPanel && comp.enterHook) {
                    comp.enterHook.call()
                }
            }
        }
    }

}
