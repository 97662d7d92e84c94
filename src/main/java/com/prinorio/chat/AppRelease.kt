/*
 * Compares a published release version with the installed one part by part, returning the first
 * nonzero comparison, or 0 when they match.
 */
package com.prinorio.chat

import java.io.IOException

data class AppRelease(val version: String, val downloadUrl: String) {
    @Throws(IOException::class)
    fun compareToInstalled(installedVersion: String): Int {
        val published = versionParts(version)
        val installed = versionParts(installedVersion)
        // Only the published parts' indices are compared, so extra trailing installed parts never
        // change the result.
        for (index in published.indices) {
            val comparison = published[index].compareTo(installed[index])
            if (comparison != 0) return comparison
        }
        return 0
    }
}
