/*
 * Checks that RouterOsUpdateState.compareVersions ranks a release candidate below its final
 * release, above the previous release, and above an earlier candidate.
 */
package com.obtelin.ticket.data.update

import org.junit.Assert.assertTrue
import org.junit.Test

class RouterOsVersionTest {
    @Test
    fun aReleaseCandidateIsOlderThanItsFinalRelease() {
        assertTrue(RouterOsUpdateState.compareVersions("7.17", "7.17rc3") > 0)
        assertTrue(RouterOsUpdateState.compareVersions("7.17rc3", "7.16.2") > 0)
        assertTrue(RouterOsUpdateState.compareVersions("7.17rc3", "7.17rc2") > 0)
    }
}
