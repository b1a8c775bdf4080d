/*
 * Drives the wizard into its summary card on the mixed sample file, then clicks the chart buttons
 * and reads back the data each chart frame plots. Each chart frame is found by its title and
 * disposed before its plot is checked. The expected series are traced by hand from the sample
 * timestamps and times. The error view is run once in process, to check its pie and bar data, and
 * once as a separate JVM, to check its exit without an argument.
 */
package net.welnoria.jweter

import static net.welnoria.jweter.GuiSupport.*

import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JRadioButton
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.jfree.chart.ChartPanel
import org.jfree.chart.axis.DateAxis
import org.jfree.chart.axis.LogarithmicAxis
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ChartsTest {

    @AfterEach
    void closeWindows() {
        // Disposes every window so the next test starts with none left over.
        disposeAll()
    }

    static def openSummary() {
        // Passing the file loads it at once, so the test only has to wait for the card to change.
        def frame = runJWeter(jtl().path).result
        waitFor { card(frame) == 'summary' }
        // The first component is the file card, whose builder is the wizard's SwingBuilder. This
        // gives the test every widget by its id.
        return frame.contentPane.components[0].builder
    }

    static void deselect(swing, String label) {
        // The click goes through the check box's action, so the selection and the histogram fields
        // update as they would for a user.
        click { all(swing.labelsPanel).find { it instanceof JCheckBox && it.text == label } }
    }

    /** Opens the chart frame and returns its plot, after which the frame is closed. */
    static def chart(String title, Closure button) {
        click(button)
        def frame = window(title)
        // The plot stays readable after the frame is disposed.
        SwingUtilities.invokeAndWait { frame.dispose() }
        return frame.chartPanel.chart.plot
    }

    static Map series(plot) {
        // Maps each series key to its list of x and y pairs, in item order.
        def data = plot.dataset
        (0..<data.seriesCount).collectEntries { s ->
            [(data.getSeriesKey(s)): (0..<data.getItemCount(s)).collect { [data.getXValue(s, it), data.getYValue(s, it)] }]
        }
    }

    @Test
    void timeSeriesShowsTheSelectedLabels() {
        def swing = openSummary()
        def plot = chart('JWeter - time series') { swing.graphButton }
        assert plot.domainAxis instanceof DateAxis
        assert series(plot).home == [[1700000000000, 120], [1700000001000, 300], [1700000002000, 900]]

        deselect(swing, 'search')
        SwingUtilities.invokeAndWait { swing.logarithmic.selected = true; swing.relativeTime.selected = true }
        plot = chart('JWeter - time series') { swing.graphButton }
        assert plot.rangeAxis instanceof LogarithmicAxis
        // Relative time counts seconds from the first selected sample, at 1700000000000. So
        // login's first sample, 1500 ms later, plots at 1.5.
        assert series(plot) == [home : [[0, 120], [1, 300], [2, 900]], login: [[1.5, 80], [3, 2000], [3.5, 400]]]
    }

    @Test
    void histogramCountsTheSelectedLabels() {
        def swing = openSummary()
        deselect(swing, 'search')
        // Without search, the fastest is login's 80 and the slowest login's 2000.
        assert [swing.histogramMin.text, swing.histogramMax.text] == ['80', '2000']
        SwingUtilities.invokeAndWait { swing.histogramBins.text = '4'; swing.histogramMin.text = '0' }
        def plot = chart('JWeter - histogram') { swing.histogramButton }
        // Four bins from 0 to 2000 are 500 wide. Home's 120 and 300 fall in the first bin and its
        // 900 in the second. Login's 80 and 400 fall in the first bin and its 2000 in the last.
        assert series(plot).collectEntries { key, bins -> [key, bins*.get(1)] } == [home: [2, 1, 0, 0], login: [2, 0, 0, 1]]

        SwingUtilities.invokeAndWait { swing.relativeHistogram.selected = true; swing.together.selected = true }
        plot = chart('JWeter - histogram') { swing.histogramButton }
        // Together makes one series for all six selected samples, and relative turns counts into
        // fractions. Multiplying by six gives back the counts 4, 1, 0, 1.
        assert series(plot).request.collect { Math.round(it[1] * 6) } == [4, 1, 0, 1]
    }

    @Test
    void errorAnalysisGroupsTheFailures() {
        new TestErrorView(new Binding([jtl().path] as String[])).run()
        def frame = window('JWeter - error analysis')
        def charts = all(frame).findAll { it instanceof ChartPanel }
        def pies = charts.take(3).collect { panel -> panel.chart.plot.dataset.with { data -> data.keys.collectEntries { [it, data.getValue(it)] } } }
        assert pies[0] == [ok: 3, error: 5]
        // The three 200s of successful samples plus search's 200, which failed on its assertion,
        // make four.
        assert pies[1] == ['200': 4, '500': 2, 'Non HTTP response code: java.net.SocketTimeoutException': 1, '404': 1]
        // Only failures are counted. The non-HTTP prefix is cut off, and the failed assertion on a
        // 200 is named as such.
        assert pies[2] == ['500': 2, 'java.net.SocketTimeoutException': 1, 'assertion failure': 1, '404': 1]
        def bars = charts.drop(3)*.chart*.plot*.dataset
        assert bars[0].getValue('Ok', 'home') == 2 && bars[0].getValue('500', 'login') == 1
        assert !bars[1].rowKeys.contains('Ok')

        def radio = { text -> all(frame).find { it instanceof JRadioButton && it.text == text } }
        click { radio('error samples only') }
        // The radio buttons switch which of the two bar charts is showing.
        assert charts*.showing.drop(3) == [false, true]
        click { radio('show all samples') }
        assert charts*.showing.drop(3) == [true, false]
        assert all(frame).findAll { it instanceof JTextField || it instanceof JButton }*.text == ['0', 'color']
    }

    @Test
    void errorViewWithoutFileExits() {
        // A separate JVM lets the test read the exit status and printed text without ending the
        // test run.
        def process = ['java', '-cp', System.getProperty('java.class.path'), 'net.welnoria.jweter.TestErrorView'].execute()
        assert process.text.trim() == 'Expected argument: jtl file'
        assert process.waitFor() == 1
    }
}
