/*
 * Keeps a JSON sidecar beside an assets archive recording patchline, version, origin, source, size
 * and SHA-256, and uses it to decide whether the cached archive can be reused. record writes the
 * sidecar once the archive is in place, and matches and integrityMatches read it back against the
 * file on disk. An unreadable or non-map sidecar reads as empty, so checks return false instead of
 * throwing.
 */
package com.sytaria.gradle.hytale

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipFile

final class HytaleAssetCache {
    private HytaleAssetCache() {}

    /**
     * Sidecar sits in the same directory, e.g. assets.zip gives assets.zip.metadata.json.
     */
    static File metadataFile(File assets) { new File(assets.parentFile, assets.name + '.metadata.json') }

    static String sha256(File file) {
        def digest = MessageDigest.getInstance('SHA-256')
        file.withInputStream { stream ->
            def buffer = new byte[1024 * 1024]
            int count
            // Hashes in 1 MiB chunks so a large archive is never held in memory whole.
            while ((count = stream.read(buffer)) != -1) digest.update(buffer, 0, count)
        }
        digest.digest().encodeHex().toString()
    }

    static Map metadata(File assets) {
        try { def result = new JsonSlurper().parse(metadataFile(assets)); result instanceof Map ? result : [:] }
        catch (Exception ignored) { [:] }
    }

    static boolean matches(File assets, String patchline, String version) {
        def source = metadata(assets).source
        // A sidecar without source counts as remote; any other recorded source fails here, though
        // integrityMatches ignores source.
        if (source != null && source != 'remote') return false
        integrityMatches(assets, patchline, version)
    }

    static boolean integrityMatches(File assets, String patchline, String version) {
        try {
            def info = metadata(assets)
            // Cheap field and size checks run before the costly full hash.
            if (!assets.isFile() || info.patchline != patchline || info.version != version || info.size != assets.length()) return false
            // The archive must open as a zip with at least one entry before its hash is compared.
            new ZipFile(assets).withCloseable { zip -> zip.entries().hasMoreElements() && info.sha256 == sha256(assets) }
        } catch (Exception ignored) { false }
    }

    static void record(File assets, String patchline, String version, String origin, String source = 'remote') {
        def target = metadataFile(assets)
        // Creating the temp file beside the target keeps the move on one file system.
        def temporary = Files.createTempFile(target.parentFile.toPath(), 'assets-metadata-', '.tmp')
        // The finally block removes the temp file if writing or moving failed; after a successful
        // move it finds nothing to delete.
        try {
            Files.writeString(temporary, JsonOutput.toJson([
                patchline: patchline, version: version, origin: origin, source: source, size: assets.length(), sha256: sha256(assets)
            ]))
            // Fall back to a plain replace where the file system cannot move atomically
            try { Files.move(temporary, target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(temporary, target.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        } finally { Files.deleteIfExists(temporary) }
    }
}
