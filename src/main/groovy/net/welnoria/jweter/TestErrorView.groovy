/*
 * Parses the JTL file named by the first argument and returns its error analysis.
 */
package net.welnoria.jweter

if (!args) {
    println("Expected argument: jtl file")
    System.exit(1)
}

def processor = new JMeterResults()
processor.file = new File(args[0])
processor.parseWithSax(processor.file, null)
// Selects all labels before building the analysis.
processor.selectedLabels = processor.labels

return processor.createErrorAnalysis(true)
