/*
 * Parses a JTL results file on a background thread, then on the Swing event thread either advances
 * the card layout or shows an error dialog. doInBackground returns the string "true" on success,
 * an error message on failure, or null when interrupted. The private done flag is set only on
 * success, and done() uses it to choose between switching cards and fetching the result to display
 * it.
 */
package net.welnoria.jweter

import javax.swing.JOptionPane
import javax.swing.SwingWorker
import org.xml.sax.SAXParseException

class JtlFileReaderWorker extends SwingWorker {
    def layout
    JMeterResults resultsProcessor
    def frame
    String filename = ""
    private boolean done = false

    JtlFileReaderWorker(String inputFile, def cardLayout, def layoutFrame) {
        filename = inputFile
        resultsProcessor = new JMeterResults()
        layout = cardLayout
        frame = layoutFrame
    }

    @Override
    String doInBackground() {
        // Parse the jtl file and store the results.
        // Returns "true" if the whole process was successful, else an error message (or null when interrupted).
        resultsProcessor.file = new File(filename)
        try {
            resultsProcessor.parseJMeterResult(frame)
            // The version check runs before the empty check, so a file with the wrong version
            // reports the version error even if it has no samples.
            if (!resultsProcessor.validJtlVersion) {
                return "Not a (valid) .jtl file. \n(JTL version must be 1.2)"
            }
            if (!resultsProcessor.allResults) {
                return "Empty .jtl file (no samples)"
            }
            done = true
            return done.toString()
        } catch (InterruptedIOException e) {
            // Programmatic interrupt
            return null
        } catch (SAXParseException e) {
            return "XML parsing error: " + e.message
        } catch (OutOfMemoryError e) {
            return "The process ran out of memory. Restart with more memory or select smaller file."
        } catch (Throwable e) {
            return "An error occured: ${e}"
        }
    }

    @Override
    void done() {
        if (done) {
            layout.next(frame.contentPane)
        } else {
            // The task has already finished here, so get() returns at once; a null result from an
            // interrupt is falsy, so no dialog is shown.
            def error = get()
            if (error) {
                JOptionPane.showMessageDialog(frame, error, "Error", JOptionPane.ERROR_MESSAGE)
            }
        }
    }

    void setDone(boolean done) {
        this.done = done
    }
}
