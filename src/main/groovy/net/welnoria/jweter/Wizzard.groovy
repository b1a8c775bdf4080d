/*
 * The wizard window. Card 1 chooses a .jtl file (typed, browsed or picked from the recently opened
 * files) and loads it with a JtlFileReaderWorker, which moves on to card 2 when the file is read.
 * Card 2 sums up the results, lets the user select labels, and opens the charts and the error
 * analysis. The cards are HooksPanels in a BetterCardLayout: leaving card 1 stores the file at the
 * head of the recent list, entering a card fills it.
 */
package net.welnoria.jweter

import groovy.swing.SwingBuilder
import java.awt.BorderLayout
import java.text.SimpleDateFormat
import java.util.jar.Attributes
import java.util.prefs.Preferences
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.WindowConstants
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Holds the wizard's shared state: one SwingBuilder whose widget ids every method uses, the card
 * layout both cards live in, the preferences node for the recent list, and the worker of the last
 * load, which results reads from.
 */
class Wizzard {
    // The recently opened files, most recent first, are kept as lru0, lru1, ... in this node.
    static final int LRU_SIZE = 8

    /**
     * The widget ids (fileField, recentList, labelsPanel, histogramMin, ...) are registered in
     * this builder by execute, so browse, load, showSummary and fillHistogramRange work only after
     * execute has built the frame.
     */
    SwingBuilder swing = new SwingBuilder()
    BetterCardLayout layout = new BetterCardLayout()
    /**
     * userNodeForPackage gives the same node to every Wizzard in the JVM, so a new instance sees
     * the recent files another one stored.
     */
    Preferences prefs = Preferences.userNodeForPackage(Wizzard)
    /**
     * Replaced on each load. The file card's leave hook and results both read the newest worker,
     * so they expect a load to have set it.
     */
    JtlFileReaderWorker worker
    def frame

    String getVersion() {
        // The ?. gives null when there is no manifest, so a run from classes reports version null
        // instead of failing.
        return manifest?.getValue(Attributes.Name.IMPLEMENTATION_VERSION)
    }

    String getBuildNr() {
        return manifest?.getValue('Build-Number')
    }

    Attributes getManifest() {
        // Only the built jar has a manifest; run from classes there is none.
        def connection = Wizzard.getResource('Wizzard.class').openConnection()
        // Groovy imports java.net by default. A resource inside a jar opens as a JarURLConnection,
        // and any other connection yields null.
        return connection instanceof JarURLConnection ? connection.mainAttributes : null
    }

    List<String> getLru() {
        // Reads slots lru0 to lru7 in order, with null for each missing key. findAll then drops
        // the nulls, so gaps close up and the most recent file stays first.
        return (0..<LRU_SIZE).collect { prefs.get("lru$it", null) }.findAll()
    }

    /**
     * Puts the path first and removes any copy of it further down, then keeps eight entries. For
     * example, with [a, b, c], adding b gives [b, a, c]. With eight files and a new one, the
     * oldest is pushed out of lru7.
     */
    void addToLru(String path) {
        ([path] + (lru - path)).take(LRU_SIZE).eachWithIndex { file, index -> prefs.put("lru$index", file) }
        // Without the flush, a preference written here might not yet be in the backing store when
        // another run reads it.
        prefs.flush()
    }

    void clearLru() {
        // clear removes every key in this package node, not only the lru slots.
        prefs.clear()
        prefs.flush()
    }

    JMeterResults getResults() {
        // Null until load has created a worker.
        return worker?.resultsProcessor
    }

    def execute(String file) {
        // The id is also the card's layout constraint, so the layout and the tests that read the
        // visible card's id both use this name.
        def fileCard = new HooksPanel(id: 'file', builder: swing)
        def summaryCard = new HooksPanel(id: 'summary', builder: swing)
        // The hooks reach the builder through their panel.
        fileCard.enterHook = { builder.recentList.listData = lru as Object[] }
        // Storing the absolute path makes a relative typed path and the same file picked from the
        // list one entry.
        fileCard.leaveHook = { addToLru(new File(worker.filename).absolutePath) }
        summaryCard.enterHook = { showSummary() }

        // SwingBuilder.edt runs the closure directly on the event thread, or waits for it there.
        // So frame has been set by the time execute returns it.
        swing.edt {
            // The frame's content pane uses the shared card layout, and its first card (the file
            // card) is the one shown first. Closing the window ends the JVM.
            frame = swing.frame(title: 'JWeter', layout: layout, size: [800, 600], locationByPlatform: true,
                    defaultCloseOperation: WindowConstants.EXIT_ON_CLOSE) {
                panel(fileCard, constraints: fileCard.id) {
                    borderLayout()
                    panel(constraints: BorderLayout.NORTH) {
                        label('JTL file:')
                        textField(id: 'fileField', columns: 40)
                        button('Browse...', actionPerformed: { browse() })
                    }
                    scrollPane(constraints: BorderLayout.CENTER, border: titledBorder('Recent files')) {
                        // A change can leave nothing selected, and the check keeps the typed text
                        // in that case.
                        list(id: 'recentList', valueChanged: {
                            if (swing.recentList.selectedValue)
                                swing.fileField.text = swing.recentList.selectedValue
                        })
                    }
                    panel(constraints: BorderLayout.SOUTH) {
                        button('Next', id: 'nextButton', actionPerformed: { load() })
                    }
                }
                panel(summaryCard, constraints: summaryCard.id) {
                    borderLayout()
                    panel(constraints: BorderLayout.NORTH) {
                        // Zero rows means as many rows as needed. Two columns pair each caption
                        // with its value label.
                        gridLayout(columns: 2, rows: 0)
                        label('File:'); label(id: 'fileInfo')
                        label('Samples:'); label(id: 'samples')
                        label('Start of test:'); label(id: 'startTime')
                        label('End of test:'); label(id: 'endTime')
                        label('Duration:'); label(id: 'duration')
                        label('Fastest:'); label(id: 'fastest')
                        label('Slowest:'); label(id: 'slowest')
                    }
                    scrollPane(constraints: BorderLayout.CENTER) {
                        panel(id: 'labelsPanel') {
                            // Four columns match the rows showSummary adds: label, count, min,
                            // max.
                            gridLayout(columns: 4, rows: 0)
                        }
                    }
                    panel(constraints: BorderLayout.SOUTH) {
                        gridLayout(columns: 1, rows: 0)
                        panel {
                            checkBox(id: 'logarithmic', text: 'logarithmic axis')
                            checkBox(id: 'relativeTime', text: 'relative time axis')
                            button('time series', id: 'graphButton', actionPerformed: {
                                // The two check boxes are read when the button is clicked, not
                                // when they change.
                                results.createGraph(swing.logarithmic.selected, swing.relativeTime.selected)
                            })
                        }
                        panel {
                            label('bins'); textField(id: 'histogramBins', text: '20', columns: 4)
                            label('min'); textField(id: 'histogramMin', columns: 6)
                            label('max'); textField(id: 'histogramMax', columns: 6)
                            checkBox(id: 'relativeHistogram', text: 'relative')
                            checkBox(id: 'together', text: 'together')
                            button('histogram', id: 'histogramButton', actionPerformed: {
                                // The three fields are parsed only at the click.
                                // fillHistogramRange fills min and max from the selected labels.
                                results.createHistogram(swing.histogramBins.text as int, swing.histogramMin.text as int,
                                        swing.histogramMax.text as int, swing.relativeHistogram.selected, swing.together.selected)
                            })
                        }
                        panel {
                            button('error analysis', id: 'errorButton', actionPerformed: { results.createErrorAnalysis(false) })
                            // With two cards, next from the summary wraps around to the file card.
                            // The move runs through the hooks, so the recent list is refreshed
                            // with the file just loaded.
                            button('Back', id: 'backButton', actionPerformed: { layout.next(frame.contentPane) })
                        }
                    }
                }
            }
            // The layout fires the hooks only when it switches cards, so the recent list of the
            // first card is filled by hand before the frame shows.
            fileCard.enterHook.call()
            frame.visible = true
            // A file passed in is loaded at once, the same as typing it and pressing Next.
            if (file) {
                swing.fileField.text = file
                load()
            }
        }
        return frame
    }

    void browse() {
        def chooser = new JFileChooser(fileFilter: new FileNameExtensionFilter('JMeter results (*.jtl)', 'jtl'))
        // If the dialog is cancelled, the field keeps its text.
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            swing.fileField.text = chooser.selectedFile.path
        }
    }

    void load() {
        // Trimming makes a field holding only spaces count as empty.
        String path = swing.fileField.text.trim()
        if (!path) {
            JOptionPane.showMessageDialog(frame, 'Choose a .jtl file first.', 'No file', JOptionPane.WARNING_MESSAGE)
            return
        }
        // Its done() moves on to the summary card, or shows what went wrong.
        worker = new JtlFileReaderWorker(path, layout, frame)
        worker.execute()
    }

    void showSummary() {
        def file = results.file
        def dateFormat = new SimpleDateFormat('yyyy-MM-dd HH:mm:ss')
        // This text is built from the results' file, not from the text field.
        swing.fileInfo.text = "${file.name} (${file.sizeAsReadableString})"
        swing.samples.text = results.nrOfSamples as String
        swing.startTime.text = dateFormat.format(results.startTest)
        swing.endTime.text = dateFormat.format(results.endTest)
        swing.duration.text = "${results.duration} s"
        swing.fastest.text = "${results.fastest} ms"
        swing.slowest.text = "${results.slowest} ms"

        def labelsPanel = swing.labelsPanel
        // The summary card is entered after each load, so the rows of an earlier file have to go
        // before new ones are added.
        labelsPanel.removeAll()
        // This header fills the first row of the four-column grid.
        ['label', 'count', 'min (ms)', 'max (ms)'].each { labelsPanel.add(swing.label(it)) }
        // Every label starts selected.
        results.labels.sort().each { String tag ->
            results.selectLabel(tag, true)
            // Each box keeps its own tag. Ticking or clearing it changes the selection and moves
            // the histogram range with it.
            labelsPanel.add(swing.checkBox(text: tag, selected: true, actionPerformed: { event ->
                results.selectLabel(tag, event.source.selected)
                fillHistogramRange()
            }))
            // Three values fill the row after the check box, for example 3, 120 and 900 for home.
            results.getCountMinMax(tag).each { labelsPanel.add(swing.label(it as String)) }
        }
        // Components added to a container that is already showing stay unlaid out until
        // revalidate.
        labelsPanel.revalidate()
        // With every label selected, the range covers the whole file, for example 60 to 2000 ms.
        fillHistogramRange()
    }

    void fillHistogramRange() {
        // With no label selected there is no range to offer, and the fields keep their text.
        if (results.selectedLabels) {
            // For example, with search deselected the range becomes 80 to 2000.
            swing.histogramMin.text = results.minForSelectedLabels as String
            swing.histogramMax.text = results.maxForSelectedLabels as String
        }
    }
}
