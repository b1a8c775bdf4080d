/*
 * Holds one parsed sample and works out a short cause for a failed one. The order is: a 4xx or 5xx
 * code, then a non-numeric code with its prefix stripped, then the assertion text, and finally
 * "unknown".
 */
package net.welnoria.jweter

class SampleResult {
    String label
    long timestamp
    int time
    boolean success
    String responseCode
    String failure

    String getErrorCause() {
        assert !success
        if (isErrorCode(responseCode))
            return responseCode
        else if (!responseCode.isNumber()) {
            if (responseCode.startsWith("Non HTTP response code: "))
                // Example: "Non HTTP response code: X" becomes "X", because the slice starts just
                // past the prefix length.
                return responseCode["Non HTTP response code: ".size()..-1]
            else
                return responseCode
        } else {
            if (failure) {
                return failure
            }
            println("Unknown failure reason for sample " + this)
            return "unknown"
        }
    }

    /**
     * Both assertion setters write the same failure field, so the last call wins, and passing
     * false clears any earlier text.
     */
    void setAssertionFailure(boolean value) {
        if (value)
            this.failure = "assertion failure"
        else
            this.failure = null
    }
    void setAssertionError(boolean value) {
        if (value)
            this.failure = "assertion error"
        else
            this.failure = null
    }

    String toString() {
        return "[" + this.label + ": " + this.timestamp + "->" + this.time + "/" + success + "]"
    }

    boolean isErrorCode(String httpStatusCode) {
        // Only the first character is checked, so a code such as "404" counts as an error, and so
        // does any non-numeric text starting with 4 or 5.
        return httpStatusCode.startsWith("4") || httpStatusCode.startsWith("5")
    }
}
