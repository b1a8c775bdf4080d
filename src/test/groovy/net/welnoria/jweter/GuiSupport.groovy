/*
 * Test helpers: .jtl files written from strings, the JWeter script run with its arguments, and
 * polling for the windows it opens.
 */
package net.welnoria.jweter

import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

class GuiSupport {
    // Three labels; home has a 500, login a non-HTTP code and a 500, search a failed assertion and
    // a 404 with a nested sample.
    static final String MIXED = '''
<httpSample t="120" ts="1700000000000" s="true" lb="home" rc="200"/>
<httpSample t="300" ts="1700000001000" s="true" lb="home" rc="200"/>
<httpSample t="900" ts="1700000002000" s="false" lb="home" rc="500"/>
<httpSample t="80" ts="1700000001500" s="true" lb="login" rc="200"/>
<httpSample t="2000" ts="1700000003000" s="false" lb="login" rc="Non HTTP response code: java.net.SocketTimeoutException"/>
<httpSample t="400" ts="1700000003500" s="false" lb="login" rc="500"/>
<httpSample t="150" ts="1700000004000" s="false" lb="search" rc="200">
  <assertionResult><name>check</name><failure>true</failure><error>false</error></assertionResult>
</httpSample>
<httpSample t="60" ts="1700000006000" s="false" lb="search" rc="404">
  <httpSample t="30" ts="1700000006000" s="false" lb="search-sub" rc="404"/>
</httpSample>'''

    static File jtl(String samples = MIXED, String version = '1.2') {
        File file = File.createTempFile('results', '.jtl')
        file.deleteOnExit()
        file.text = "<?xml version=\"1.0\"?>\n<testResults version=\"$version\">$samples\n</testResults>\n"
        return file
    }

    /** Runs the JWeter script and returns what it printed and its result. */
    static Map runJWeter(String... args) {
        def out = System.out
        def buffer = new ByteArrayOutputStream()
        System.out = new PrintStream(buffer, true)
        try {
            def result = new JWeter(new Binding(args)).run()
            return [output: buffer.toString(), result: result]
        } finally {
            System.out = out
        }
    }

    /** The id of the wizard's visible card. */
    static String card(frame) {
        frame.contentPane.components.find { it.visible }?.id
    }

    static def waitFor(Closure condition) {
        for (int i = 0; i < 100; i++) {
            def value
            SwingUtilities.invokeAndWait { value = condition() }
            if (value)
                return value
            sleep 100
        }
        throw new IllegalStateException('timed out')
    }

    static Window window(String title) {
        waitFor { Window.windows.find { it.visible && it.title == title } }
    }

    /** The message of the option pane that is showing, after which it is closed. */
    static def dialogMessage() {
        JDialog dialog = waitFor { Window.windows.find { it instanceof JDialog && it.visible } }
        def message = all(dialog).find { it instanceof JOptionPane }.message
        SwingUtilities.invokeAndWait { dialog.dispose() }
        return message
    }

    static List<Component> all(Component component) {
        [component] + (component instanceof Container ? component.components.collectMany { all(it) } : [])
    }

    static void click(Closure button) {
        SwingUtilities.invokeAndWait { button().doClick() }
    }

    static void disposeAll() {
        SwingUtilities.invokeAndWait { Window.windows*.dispose() }
    }
}
