/*
 * Checks the JSON sidecar that HytaleAssetCache keeps beside an assets zip. record writes or
 * overwrites it. matches accepts a zip only when its source is remote or absent. integrityMatches
 * re-checks patchline, version, size, SHA-256 and that the file is a zip it can read. Each test
 * builds the zip, calls record, then queries.
 */
package com.sytaria.gradle.hytale

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class HytaleAssetCacheTest {
    @TempDir
    File dir

    /**
     * Always writes dir/assets.zip, so a second call replaces the bytes behind a File the test
     * already holds while leaving the sidecar stale.
     */
    File zip(Map<String, String> entries) {
        def file = new File(dir, 'assets.zip')
        new ZipOutputStream(file.newOutputStream()).withCloseable { out ->
            entries.each { name, text -> out.putNextEntry(new ZipEntry(name)); out << text.bytes; out.closeEntry() }
        }
        file
    }

    @Test
    void recordWritesSidecarAndReplacesIt() {
        def assets = zip('a.txt': 'one')
        // The fifth argument sets source; the next call omits it, gets remote, and the assertion
        // shows the sidecar replaced whole, not merged.
        HytaleAssetCache.record(assets, 'release', '1', 'https://example.invalid/a.zip', 'local')
        HytaleAssetCache.record(assets, 'pre-release', '2', 'cdn')
        def sidecar = new File(dir, 'assets.zip.metadata.json')
        assert new JsonSlurper().parse(sidecar) == [patchline: 'pre-release', version: '2', origin: 'cdn', source: 'remote',
                                                    size: assets.length(), sha256: HytaleAssetCache.sha256(assets)]
        // Nothing but the zip and its sidecar is left behind.
        assert dir.list().sort() == ['assets.zip', 'assets.zip.metadata.json']
    }

    @Test
    void matchesOnlyRemoteSource() {
        def assets = zip('a.txt': 'one')
        HytaleAssetCache.record(assets, 'release', '1', 'cdn')
        assert HytaleAssetCache.matches(assets, 'release', '1')

        // A local source fails matches, while integrityMatches ignores source.
        HytaleAssetCache.record(assets, 'release', '1', 'cdn', 'local')
        assert !HytaleAssetCache.matches(assets, 'release', '1')
        assert HytaleAssetCache.integrityMatches(assets, 'release', '1')

        def sidecar = HytaleAssetCache.metadataFile(assets)
        def info = HytaleAssetCache.metadata(assets)
        // A sidecar without a source field counts as remote.
        info.remove('source')
        sidecar.text = JsonOutput.toJson(info)
        assert HytaleAssetCache.matches(assets, 'release', '1')
    }

    @Test
    void integrityFailsOnAnyMismatch() {
        def assets = zip('a.txt': 'one')
        HytaleAssetCache.record(assets, 'release', '1', 'cdn')
        assert !HytaleAssetCache.integrityMatches(assets, 'beta', '1')
        assert !HytaleAssetCache.integrityMatches(assets, 'release', '2')

        zip('a.txt': 'two')  // same size, other bytes
        // Sizes agree, so only the hash can reject this.
        assert assets.length() == HytaleAssetCache.metadata(assets).size
        assert !HytaleAssetCache.integrityMatches(assets, 'release', '1')
        zip('a.txt': 'longer')
        assert !HytaleAssetCache.integrityMatches(assets, 'release', '1')

        def sidecar = HytaleAssetCache.metadataFile(assets)
        // Unparsable text and a non-object JSON value both yield false.
        for (text in ['not json', '[1, 2]']) {
            HytaleAssetCache.record(assets, 'release', '1', 'cdn')
            sidecar.text = text
            assert !HytaleAssetCache.integrityMatches(assets, 'release', '1')
        }
        assets.text = 'not a zip'
        // Size and hash now agree, so the rejection comes from the contents not being a usable
        // zip; an empty zip fails the same way.
        HytaleAssetCache.record(assets, 'release', '1', 'cdn')
        assert !HytaleAssetCache.integrityMatches(assets, 'release', '1')
        zip([:])
        HytaleAssetCache.record(assets, 'release', '1', 'cdn')
        assert !HytaleAssetCache.integrityMatches(assets, 'release', '1')
        assets.delete()
        assert !HytaleAssetCache.integrityMatches(assets, 'release', '1')
    }
}
