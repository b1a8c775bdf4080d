/*
 * Loads JMeter sample results from an XML results file and turns a user-chosen subset of their
 * labels into Swing chart windows with JFreeChart. Parsing fills allResults plus the startTest and
 * endTest timestamps, and validJtlVersion on the SAX path. selectLabel then builds up
 * selectedLabels, and the three chart methods read both to draw a scatter plot, a histogram or an
 * error analysis window. The static block adds an addOrIncrement method to DefaultCategoryDataset
 * for the error analysis counts, so parsing has to happen before any chart or statistics getter is
 * used.
 */
package net.welnoria.jweter

import org.jfree.chart.ChartFactory
import org.jfree.chart.ChartFrame
import org.jfree.chart.ChartPanel
import org.jfree.chart.JFreeChart
import org.jfree.chart.axis.CategoryLabelPositions
import org.jfree.chart.axis.DateAxis
import org.jfree.chart.axis.LogarithmicAxis
import org.jfree.chart.labels.StandardXYToolTipGenerator
import org.jfree.chart.plot.PlotOrientation
import org.jfree.chart.renderer.category.StandardBarPainter
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer
import org.jfree.chart.renderer.xy.StandardXYItemRenderer
import org.jfree.data.UnknownKeyException
import org.jfree.data.category.DefaultCategoryDataset
import org.jfree.data.general.DefaultPieDataset
import org.jfree.data.statistics.HistogramDataset
import org.jfree.data.statistics.HistogramType
import org.jfree.data.xy.XYSeries
import org.jfree.data.xy.XYSeriesCollection
import groovy.swing.SwingBuilder
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.awt.Color
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JColorChooser
import javax.swing.ProgressMonitorInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.InputSource

class JMeterResults {

    File file
    boolean validJtlVersion
    /**
     * Holds every parsed sample in file order; parseWithSax replaces this list, while
     * parseWithXmlSlurper appends to it.
     */
    List<SampleResult> allResults = new ArrayList<SampleResult>()
    /**
     * Starts at Long.MAX_VALUE so the first sample read by parseWithXmlSlurper always lowers it;
     * endTest starts at 0 so the first sample always raises it.
     */
    Long startTest = Long.MAX_VALUE
    Long endTest = 0

    /**
     * Labels the user has switched on with selectLabel; every chart and the selected-label getters
     * filter allResults against this set.
     */
    Set<String> selectedLabels = [] as Set

    static {
        // Inside the closure, delegate is the dataset it is called on. Adding a count that does
        // not yet exist starts it at 1, and an existing count goes up by 1.
        def incOrAdd = { Comparable rowKey, Comparable columnKey ->
            try {
                // incrementValue throws UnknownKeyException when the row or column key is not in
                // the dataset yet, so the catch below creates the cell instead.
                delegate.incrementValue(1, rowKey, columnKey)
            }
            catch (UnknownKeyException e) {
                // the incremement failed because the row/column doesn't yet exist, so add
                delegate.addValue(1, rowKey, columnKey)
            }
        }

        // Registering the closure on the metaClass gives every DefaultCategoryDataset an
        // addOrIncrement(rowKey, columnKey) method, which createErrorAnalysis relies on.
        DefaultCategoryDataset.metaClass.addOrIncrement = incOrAdd
    }

    int getNrOfSamples() {
        return allResults.size()
    }

    Date getStartTest() {
        return new Date(startTest)
    }

    Date getEndTest() {
        return new Date(endTest)
    }

    /**
     * Converts the millisecond span to seconds and drops the fraction when it becomes a long, so a
     * 5500 ms span gives 5.
     */
    long getDuration() {
        return (endTest - startTest) / 1000
    }

    Integer getFastest() {
        return allResults.collect { it.time }.min()
    }

    Integer getSlowest() {
        return allResults.collect { it.time }.max()
    }

    Set getLabels() {
        Set tags = [] as Set
        allResults.each { tags.add(it.label) }
        return tags
    }

    List getSelectedResults() {
        allResults.findAll{ selectedLabels.contains(it.label) }
    }

    /**
     * Returns [count, fastest, slowest] in milliseconds for one label. The spread property
     * filtered.time collects each sample's time, so a label with no samples gives [0, null, null].
     */
    List getCountMinMax(label) {
        def filtered = allResults.findAll{ result -> result.label == label }
        return [filtered.size(), filtered.time.min(), filtered.time.max()]
    }

    int getMinForSelectedLabels() {
        return selectedResults.time.min()
    }

    Integer getMaxForSelectedLabels() {
        return selectedResults.time.max()
    }

    /**
     * Adding the same label twice has no extra effect, because selectedLabels is a Set.
     */
    void selectLabel(String label, boolean on) {
        if (on)
            selectedLabels.add(label)
        else
            selectedLabels.remove(label)
    }

    def parseJMeterResult(frame)  {
        parseWithSax(file, frame)
    }

    /**
     * Reads only httpSample elements and takes label, timestamp, elapsed time, success flag and
     * response code from their lb, ts, t, s and rc attributes. It widens startTest and endTest
     * sample by sample.
     */
    def parseWithXmlSlurper(File file, listener) {
        def slurper = new XmlSlurper()
        // do not resolve external entities or DTDs
        slurper.setFeature("http://xml.org/sax/features/external-general-entities", false)
        slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        slurper.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        def xml = slurper.parse(file)
        xml.httpSample.each { sample ->
            SampleResult result = new SampleResult()
            result.label   = sample.@lb.toString()
            result.timestamp = sample.@ts.toString() as long
            result.time = sample.@t.toString() as int
            result.success = sample.@s.toString().toBoolean()
            result.responseCode = sample.@rc.toString()
            allResults << result
            if (result.timestamp < startTest)
                startTest = result.timestamp
            if (result.timestamp > endTest)
                endTest = result.timestamp
        }
    }

    /**
     * Streams the file through a SAX parser, so the whole document never has to sit in memory as a
     * tree. A progress dialog owned by frame tracks how many bytes have been read.
     */
    def parseWithSax(File file, frame) {
        def handler = new SaxSampleHandler()
        def factory = SAXParserFactory.newInstance()
        // do not resolve external entities or DTDs
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        def parser = factory.newSAXParser()
        def reader = parser.XMLReader
        // One handler object receives both content events and parse errors; its list and jtl12
        // fields are read only after parse returns.
        reader.contentHandler = handler
        reader.errorHandler = handler

        def fileStream = new ProgressMonitorInputStream(frame, "Reading ${file}", new FileInputStream(file))
        def monitor = fileStream.progressMonitor
        def inputStream = new BufferedInputStream(fileStream)
        try {
            reader.parse(new InputSource(inputStream))
        }
        finally {
            // Closing the monitor in finally dismisses the progress dialog even when parsing
            // throws.
            monitor.close()
        }

        allResults = handler.list
        validJtlVersion = handler.jtl12
        // The start and end are taken as the smallest and largest timestamps over all samples, not
        // the first and last in file order.
        def timestamps = allResults.collect { it.timestamp }
        startTest = timestamps.min()
        endTest = timestamps.max()
    }

    /**
     * Builds one XY series per selected label, plotting response time against timestamp.
     * relativeDomainAxis plots seconds since startTest instead of wall-clock time, and
     * logarithmicAxis swaps in a log scale for response times.
     */
    def createGraph(boolean logarithmicAxis, boolean relativeDomainAxis) {
        XYSeriesCollection collection = new XYSeriesCollection()
        selectedLabels.each { currentTag ->
            def filtered = allResults.findAll{ it.label == currentTag }
            // When the whole result set exceeds ten million samples, each label keeps only every
            // fifth sample (indices 0, 5, 10, ...), so 12 samples become 3.
            if (allResults.size() > 10_000_000) {
                println "filtering because of too much samples"
                def everyFifth = []
                filtered.eachWithIndex{ it, index -> if (index%5 == 0) everyFifth << it}
                println "from ${filtered.size()} to ${everyFifth.size()}"
                filtered = everyFifth
            }
            XYSeries series = new XYSeries(currentTag)
            filtered.each { sample ->
                if (relativeDomainAxis)
                    // For example, a sample taken 2500 ms after startTest is plotted at x = 2.5.
                    // Inside the closure startTest reads getStartTest(), a Date.
                    series.add((sample.timestamp - startTest.time)/1000, sample.time)
                else
                    series.add(sample.timestamp, sample.time)
            }
            collection.addSeries(series)
        }
        JFreeChart chart = ChartFactory.createScatterPlot(
                file.name,
                relativeDomainAxis? "time (seconds since start of test)" : "time",
                "response time (ms)",
                collection,
                PlotOrientation.VERTICAL,
                true,  // Legend
                true,  // Tooltips
                false) // URLs

        if (logarithmicAxis) {
            def axis = new LogarithmicAxis("response time (ms)")
            chart.getPlot().setRangeAxis(axis)
        }
        if (! relativeDomainAxis) {
            // In absolute mode the x values are epoch milliseconds, and the DateAxis shows them as
            // times of day.
            chart.plot.domainAxis = new DateAxis()
            // The tooltip shows series name, x and y, with x formatted as HH:mm:ss.
            StandardXYToolTipGenerator tooltipGenerator = new StandardXYToolTipGenerator("{0}: {1}, {2}", new SimpleDateFormat("HH:mm:ss"), NumberFormat.getInstance())
            StandardXYItemRenderer renderer = new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES, tooltipGenerator, null)
            renderer.setShapesFilled(true)
            chart.plot.renderer = renderer
        }

        ChartFrame chartFrame = new ChartFrame("JWeter - time series", chart)
        chartFrame.locationByPlatform = true
        chartFrame.pack()
        chartFrame.setSize(1050, 800)
        chartFrame.setVisible(true)
    }

    /**
     * Counts response times into bins equal-width bins between min and max. With relative set, it
     * plots fractions of the series instead of counts.
     */
    def createHistogram(int bins, int min, int max, boolean relative, boolean together) {
        HistogramDataset dataset = new HistogramDataset()
        if (relative)
            dataset.type = HistogramType.RELATIVE_FREQUENCY
        // together pools all selected labels into one series named "request"; otherwise each
        // selected label gets its own series.
        if (together) {
            def filtered = selectedResults
            def values = new double[filtered.size()]
            filtered.eachWithIndex { sample, idx -> values[idx] = sample.time }
            dataset.addSeries("request", values, bins, min, max)
        }
        else {
            selectedLabels.each { currentTag ->
                def filtered = allResults.findAll { it.label == currentTag }
                def values = new double[filtered.size()]
                filtered.eachWithIndex { sample, idx -> values[idx] = sample.time }

                dataset.addSeries(currentTag, values, bins, min, max)
            }
        }
        JFreeChart chart = ChartFactory.createHistogram(file.name, null, null, dataset,
                PlotOrientation.VERTICAL, true, true, false)

        def plot = chart.getPlot()
        // A single series keeps the default renderer with 20% bar margin. Several series are
        // clustered, so their bars for one bin sit side by side instead of overlapping.
        if (selectedLabels.size() == 1) {
            plot.getRenderer().setMargin(0.2)
        }
        else {
            plot.setRenderer(new ClusteredXYBarRenderer(0.10, false))
        }
        ChartFrame chartFrame = new ChartFrame("JWeter - histogram", chart)
        chartFrame.locationByPlatform = true
        chartFrame.pack()
        chartFrame.setSize(1050, 800)
        chartFrame.setVisible(true)
    }

    /**
     * Opens one window with three pies for ok/error split, response codes and error causes, over
     * the samples of the selected labels. Below them sit two stacked bar charts per label,
     * switched by radio buttons. With showColorPicker, a text field and button let the user
     * recolor bars and pie sections by index.
     */
    def createErrorAnalysis(boolean showColorPicker) {
        List results = getSelectedResults()
        // Ok/Error
        def resultDataset = new DefaultPieDataset()
        resultDataset.setValue('ok', results.count { it.success })
        resultDataset.setValue('error', results.count { !it.success })
        def okErrorChart = ChartFactory.createPieChart("ok/error", resultDataset, false, true, false)
        def green = new Color(36,145,48)
        okErrorChart.plot.setSectionPaint('ok', green)
        def red = new Color(161, 39, 39)
        okErrorChart.plot.setSectionPaint('error', red)

        // Result codes
        def allResponseCodes = results.inject([] as Set) { acc, sample -> acc << sample.responseCode }
        def rcDataset = new DefaultPieDataset()
        allResponseCodes.each { code -> rcDataset.setValue(code, results.count { it.responseCode == code }) }

        def responseCodeChart = ChartFactory.createPieChart("response codes", rcDataset, false, true, false)
        // Paints the first seven response-code sections in this fixed order, by section index.
        def colors = [new Color(227, 56, 56), new Color(87, 87, 231), new Color(45,173,45), new Color(251,251,49),
                      new Color(194,66,194),new Color(153,153,0),new Color(134,99,30)]
        (0..6).each() { index -> responseCodeChart.plot.setSectionPaint(responseCodeChart.plot.getSectionKey(index), colors[index]) }

        // Error causes
        def allErrorSamples = results.findAll { !it.success }

        Map causes = [:]
        allErrorSamples.each {sample ->
            def cause = sample.errorCause
            // Counts error samples per cause; ?: starts a cause that is not in the map yet at 0.
            causes[cause] = (causes[cause] ?: 0) + 1
        }
        def errorCauseDataset = new DefaultPieDataset()
        causes.each { entry -> errorCauseDataset.setValue(entry.key, entry.value) }
        def errorCauseChart = ChartFactory.createPieChart("error causes", errorCauseDataset, false, true, false)

        // Stacked barchart, labels by Error Causes. Use DefaultCategoryDataset to collect data, then collect all error causes
        def tableData = new DefaultCategoryDataset()
        def tableDataErrorsOnly = new DefaultCategoryDataset()

        selectedLabels.each { String currentTag ->
            def samples = results.findAll { it.label == currentTag }
            samples.each {sample ->
                if (sample.success) {
                    tableData.addOrIncrement("Ok", currentTag)
                }
                else {
                    def cause = sample.errorCause
                    tableData.addOrIncrement(cause, currentTag)
                    tableDataErrorsOnly.addOrIncrement(cause, currentTag)
                }
            }

            // Ensure that each label appears in the error list for the error list (even if there are 0 errors)
            if (!tableDataErrorsOnly.getColumnKeys().contains(currentTag))
                // Adding a zero "errors" row gives a label with no failures its own column in the
                // errors-only chart.
                tableDataErrorsOnly.setValue(0, "errors", currentTag)
        }

        def errorRateChart = ChartFactory.createStackedBarChart("Sample error rates", "Label", "Number of samples", tableData, PlotOrientation.VERTICAL, false, true, false)
        def barChartColors = [new Color(45,173,45)]
        // Series 0 is the first row key added to tableData. That is "Ok" when the first sample of
        // the first selected label succeeded.
        barChartColors.eachWithIndex{ color, index -> errorRateChart.plot.renderer.setSeriesPaint(index, color) }

        def errorsOnlyChart = ChartFactory.createStackedBarChart("Samples error rates", "Label", "Number of samples", tableDataErrorsOnly, PlotOrientation.VERTICAL, false, true, false)

        [errorRateChart, errorsOnlyChart].each { chart ->
            chart.plot.renderer.setBarPainter(new StandardBarPainter())
            chart.plot.domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45)
        }

        def swing = new SwingBuilder()
        def frame = swing.frame(title: "JWeter - error analysis", locationByPlatform:true)
        def pieSize = new Dimension(340, 210)
        swing.container(background: Color.white, frame) {
            boxLayout(axis: BoxLayout.Y_AXIS)

            vstrut(10)
            label(text: file.name, font: errorRateChart.title.font)
            vstrut(10)
            panel {
                boxLayout()
                panel(id: 'chart1', new ChartPanel(okErrorChart)) {
                    current.preferredSize = pieSize
                }
                panel(new ChartPanel(responseCodeChart)) {
                    current.preferredSize = pieSize
                }
                panel(new ChartPanel(errorCauseChart)) {
                    current.preferredSize = pieSize
                }
            }
            vstrut(30)
            panel(id: 'tabPanel') {
                // tabLayout is a builder variable, so the radio button actions below can still
                // reach it when clicked. The two chart panels are cards '1' and '2', and
                // first/last switch between them.
                tabLayout = cardLayout()
                panel(constraints: '1', new ChartPanel(errorRateChart))
                panel(constraints: '2', new ChartPanel(errorsOnlyChart))
            }
            panel {
                boxLayout(axis: BoxLayout.X_AXIS)
                hstrut(10)
                buttonGroup().with { radioGroup ->
                    radioButton(text: 'show all samples', selected: true, id: "show_all", buttonGroup: radioGroup, actionPerformed: {tabLayout.first(swing.tabPanel)})
                    radioButton(text: 'error samples only', id: "errors_only",  buttonGroup: radioGroup, actionPerformed: {tabLayout.last(swing.tabPanel)})
                }
                hglue()
                if (showColorPicker) {
                    // The field holds the index of the series or section to recolor and is parsed
                    // as an int on each click.
                    textField(text: '0', id: 'barIndex', maximumSize: new Dimension(70, 100))
                    button(text: "color", actionPerformed: {
                        // The dialog starts from the response-code pie's current color at that
                        // index.
                        Color newColor = JColorChooser.showDialog(null, "pick color", responseCodeChart.plot.getSectionPaint(responseCodeChart.plot.getSectionKey(swing.barIndex.text as int)))
                        // Prints the choice as a Color constructor call, ready to paste into the
                        // colour lists above.
                        println "Selected color ${swing.barIndex.text}: new Color(${newColor.red},${newColor.green},${newColor.blue})"
                        // One picked color is applied to the same index in the all-samples bar
                        // chart and in the response-code and error-cause pies.
                        errorRateChart.plot.renderer.setSeriesPaint(swing.barIndex.text as int, newColor)
                        [responseCodeChart, errorCauseChart].each {pie -> pie.plot.setSectionPaint(pie.plot.getSectionKey(swing.barIndex.text as int), newColor)}
                        })
                }
            }
            vstrut(10)
        }
        frame.pack()
        frame.show()
    }
}
