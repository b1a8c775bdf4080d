/*
 * Script entry point: it adds a readable-size method to File and sets the macOS menu name and dock
 * icon when Apple's application class is present. It then parses command-line flags, and help or
 * version output ends the run early. Otherwise the first positional argument goes to a Wizzard,
 * and its execute result becomes the script's result. With -c the LRU is cleared before executing.
 */
package net.welnoria.jweter

import java.awt.Image
import java.awt.Toolkit
import java.lang.reflect.Method

// Human readable file size, e.g. "1.5 MB"
File.metaClass.getSizeAsReadableString = {
    long size = delegate.length()
    int exponent = 0
    def relativeSize = size
    while (relativeSize >= 1024) {
        // In Groovy, dividing by 1024 gives a decimal, so 1536 bytes becomes 1.5 with exponent 1.
        // Later the text is cut to four characters and a trailing dot dropped, so 524595 bytes
        // gives "512.3", then "512.", then "512 KB".
        relativeSize = relativeSize / 1024
        exponent += 1
    }
    def unit = null
    switch (exponent) {
        case 0: unit = "bytes"; break
        case 1: unit = "KB"; break
        case 2: unit = "MB"; break
        case 3: unit = "GB"; break
        case 4: unit = "TB"; break
        // Sizes of 1024 TB and above throw.
        default: throw new Exception("file size to large to handle: ${size}")
    }
    def value = relativeSize as String
    value = value.length() > 4 ? value[0..3] : value
    value = value.endsWith('.') ? value[0..-2] : value
    return  value + " " + unit
}

// Set application name in menu
System.setProperty("com.apple.mrj.application.apple.menu.about.name", "JWeter")

// Set dock icon
try {
    // Reflection lets this run on JVMs without the Apple class; any failure is only printed below.
    Class macOsxApplicationClass = Class.forName("com.apple.eawt.Application")
    Method singletonMethod = macOsxApplicationClass.getMethod('getApplication')
    // The method is static, so the target is null.
    def application = singletonMethod.invoke(null, null)
    Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("jweter2.png"))
    application.setDockIconImage(image)
} catch (Exception e) {
    // Too bad
    println("Error: ${e}")
    e.printStackTrace()
}

def cli = new CliBuilder(usage: 'JWeter [-c|-v] [file]')
// Create the list of options.
cli.with {
    c longOpt: 'clean', 'Remove all stored preferences'
    h longOpt: 'help', 'Show usage'
    v longOpt: 'version', 'Show version (and exit)'
}
def options = cli.parse(args)

// A leftover argument starting with "-" is an unrecognised option, so usage is shown and the
// script stops.
if (options.arguments()?.getAt(0)?.startsWith("-")) {
    println("Invalid option '${options.arguments()[0]}'")
    cli.usage()
    return
}

def wizzard = new Wizzard()

if (options.h) {
    println("JWeter version ${wizzard.version}")
    cli.usage()
    return
}
if (options.v) {
    def version = wizzard.version
    if (version) {
        println("JWeter version ${version}")
    }
    else {
        // With no version set, the build number is shown, or 'unknown' if that is missing too.
        println("JWeter development release; build number ${wizzard.buildNr ?: 'unknown'}")
    }
    println("JWeter is free software: you can redistribute it and/or modify\n" +
            "it under the terms of the GNU General Public License.")
    println("Source: git@repo.example:example-user/jweter.git")
    println("JWeter is created by Jan Jansen.")
    return
}
if (options.c) {
    wizzard.clearLru()
}

// Only the first positional argument is passed on, or null if there is none.
def result = wizzard.execute(options.arguments() ? options.arguments()[0] : null)

// The last expression is the script's return value.
result
