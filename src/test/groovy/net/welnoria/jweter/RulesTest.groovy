/*
 * Checks the rules under the charts without opening a frame. These cover how the SAX handler reads
 * samples and version, how an error cause is chosen, how file sizes are written and how a leave
 * hook can hold a card. They also cover how a label selection filters results. Samples come from
 * the shared mixed file, parsed straight into a SaxSampleHandler.
 */
package net.welnoria.jweter

import static net.welnoria.jweter.GuiSupport.*

import javax.xml.parsers.SAXParserFactory
import org.junit.jupiter.api.Test

class RulesTest {

    static SaxSampleHandler parse(String samples, String version) {
        def handler = new SaxSampleHandler()
        // Parses a temporary .jtl file written with the given samples and version.
        SAXParserFactory.newInstance().newSAXParser().parse(jtl(samples, version), handler)
        return handler
    }

    @Test
    void saxHandlerChecksTheVersionAndReadsTopLevelSamples() {
        // Only version 1.2 sets jtl12.
        assert !parse('', '1.1').jtl12
        def handler = parse(MIXED + '''
<httpSample t="5" ts="1700000007000" s="false" lb="home" rc="200">
  <httpSample t="2" ts="1700000007000" s="true" lb="home-sub" rc="200"/>
  <assertionResult><failure>false</failure><error>true</error></assertionResult>
</httpSample>''', '1.2')
        assert handler.jtl12
        // Nested samples are not listed, so home-sub does not appear, and the extra home sample is
        // listed once.
        assert handler.list*.label == ['home'] * 3 + ['login'] * 3 + ['search'] * 2 + ['home']
        def search = handler.list[6]
        assert [search.time, search.timestamp, search.success, search.responseCode] == [150, 1700000004000, false, '200']
        // A failure flag gives assertion failure, an error flag assertion error, and samples
        // without either give none.
        assert handler.list*.failure.findAll() == ['assertion failure', 'assertion error']
    }

    @Test
    void errorCauseFollowsCodeThenAssertion() {
        def cause = { String code, boolean assertionFailure = false ->
            new SampleResult(success: false, responseCode: code, assertionFailure: assertionFailure).errorCause
        }
        assert cause('503') == '503'
        // A non-HTTP code is reduced to the exception name after its prefix.
        assert cause('Non HTTP response code: java.net.ConnectException') == 'java.net.ConnectException'
        assert cause('timeout') == 'timeout'
        assert cause('200', true) == 'assertion failure'
        // A failed sample with a 200 code and no assertion failure has no known cause.
        assert cause('200') == 'unknown'
    }

    @Test
    void readableSizeStepsThroughTheUnits() {
        runJWeter('-h')
        def size = { long length ->
            File file = File.createTempFile('size', '.jtl')
            new RandomAccessFile(file, 'rw').withCloseable { it.length = length }
            file.deleteOnExit()
            file.sizeAsReadableString
        }
        // 1536 bytes is 1.5 KB, while 524595 bytes, about 512.3 KB, is written as 512 KB.
        assert [size(0), size(1536), size(524595), size(3L << 20), size(5L << 30)] == ['0 bytes', '1.5 KB', '512 KB', '3 MB', '5 GB']
    }

    @Test
    void leaveHookCanVetoTheNextCard() {
        def layout = new BetterCardLayout()
        def parent = new javax.swing.JPanel(layout)
        boolean allowed = false
        def entered = []
        // The leave hook's result decides the switch. While it is false, the first card stays and
        // no enter hook runs.
        def first = new HooksPanel(leaveHook: { allowed })
        def second = new HooksPanel(enterHook: { entered << 'second' })
        parent.add(first, '1')
        parent.add(second, '2')
        layout.next(parent)
        assert first.visible && entered == []
        allowed = true
        layout.next(parent)
        assert second.visible && entered == ['second']
    }

    @Test
    void selectedLabelsFilterTheResults() {
        // No label starts selected here. Selecting login and search and then dropping search
        // leaves login's times in file order.
        def results = new JMeterResults(allResults: parse(MIXED, '1.2').list)
        results.selectLabel('login', true)
        results.selectLabel('search', true)
        results.selectLabel('search', false)
        assert results.selectedResults*.time == [80, 2000, 400]
        assert [results.minForSelectedLabels, results.maxForSelectedLabels] == [80, 2000]
    }
}
