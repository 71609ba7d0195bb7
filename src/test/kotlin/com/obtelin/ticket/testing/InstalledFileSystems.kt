package com.obtelin.ticket.testing

import java.nio.file.spi.FileSystemProvider
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Loads the JVM's installed file system providers before any Robolectric sandbox exists. The first
 * time Robolectric copies its fonts on a machine, it opens its jar as a file system, which loads every
 * installed provider; inside the sandbox, sshd-sftp's (the SSH stand-in's) fails across the class
 * loaders. Loaded here on the plain class path it starts, and the JVM keeps the list it made.
 */
class InstalledFileSystems : RunListener() {
    override fun testRunStarted(description: Description?) {
        FileSystemProvider.installedProviders()
    }
}
