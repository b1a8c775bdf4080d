/*
 * Runs the JWeter script in process with its command-line options and checks what it prints, the
 * frame it returns and the card that frame shows. Help and version come from classes, so no
 * manifest values exist. The wizard tests walk the file card to the summary and back, and feed
 * files the reader must refuse, reading each error from the option pane.
 */
package net.welnoria.jweter

import static net.welnoria.jweter.GuiSupport.*

import javax.swing.JList
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class JWeterTest {

    @AfterEach
    void closeWindows() {
        disposeAll()
    }

    @Test
    void helpShowsVersionAndUsage() {
        def run = runJWeter('-h')
        // Run from classes there is no manifest, so the version prints as null.
        assert run.output.contains('JWeter version null')
        assert run.output.contains('-c,--clean')
        assert run.result == null
    }

    @Test
    void versionFromClassesIsTheDevelopmentRelease() {
        def output = runJWeter('-v').output
        assert output.contains('JWeter development release; build number unknown')
        assert output.contains('GNU General Public License')
    }

    @Test
    void unknownOptionIsRefused() {
        def output = runJWeter('-x').output
        assert output.contains("Invalid option '-x'")
        assert output.contains('usage: JWeter')
    }

    @Test
    void cleanRemovesTheRecentFiles() {
        // Every Wizzard shares one preferences node, so fresh instances stand in for separate
        // runs.
        new Wizzard().addToLru('/data/old.jtl')
        assert '/data/old.jtl' in new Wizzard().lru
        def frame = runJWeter('-c').result
        waitFor { card(frame) == 'file' }
        assert new Wizzard().lru == []
    }

    @Test
    void wizardLoadsTheChosenFileIntoTheSummary() {
        def file = jtl()
        def frame = runJWeter().result
        def swing = frame.contentPane.components[0].builder
        // invokeLater, because the warning dialog is modal and would block invokeAndWait.
        // dialogMessage closes it.
        SwingUtilities.invokeLater { swing.nextButton.doClick() }
        assert dialogMessage() == 'Choose a .jtl file first.'
        assert card(frame) == 'file'

        SwingUtilities.invokeAndWait { swing.fileField.text = file.path }
        click { swing.nextButton }
        waitFor { card(frame) == 'summary' }
        // Eight top-level samples. The nested search-sub sample is not counted.
        assert swing.samples.text == '8'
        // From 1700000000000 to 1700000006000 is six seconds.
        assert swing.duration.text == '6 s'
        assert [swing.fastest.text, swing.slowest.text] == ['60 ms', '2000 ms']
        assert [swing.histogramMin.text, swing.histogramMax.text] == ['60', '2000']
        def labels = swing.labelsPanel.components*.text
        // The first four cells are the header row.
        assert labels.drop(4).collate(4) == [['home', '3', '120', '900'], ['login', '3', '80', '2000'], ['search', '2', '60', '150']]

        click { swing.backButton }
        assert card(frame) == 'file'
        // After Back, the file card's enter hook has put the absolute path first.
        assert (swing.recentList as JList).model.getElementAt(0) == file.absolutePath
    }

    @Test
    void fileArgumentLoadsAtOnceAndBadFilesGiveErrors() {
        def loaded = runJWeter(jtl().path).result
        waitFor { card(loaded) == 'summary' }
        def cases = [
                (jtl(MIXED, '1.1').path): 'Not a (valid) .jtl file. \n(JTL version must be 1.2)',
                (jtl('').path): 'Empty .jtl file (no samples)',
                (jtl('<httpSample t="1" ts="1" s="true" lb="a" rc="200">').path): 'XML parsing error: ',
                '/no/such/file.jtl': 'An error occured: java.io.FileNotFoundException',
        ]
        cases.each { path, error ->
            def frame = runJWeter(path).result
            // Only the start is compared, because parser or exception details follow.
            assert dialogMessage().startsWith(error)
            assert card(frame) == 'file'
        }
    }
}
