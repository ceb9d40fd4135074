package com.sytaria.gradle.hytale

import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class MergeServerSourcesTaskTest {
    @TempDir
    File dir

    @Test
    void mergesSourcesAndZipIntoCleanOutput() {
        def sources = new File(dir, 'sources')
        new File(sources, 'com/example').mkdirs()
        new File(sources, 'com/example/Server.java').text = 'class Server {}'
        new File(sources, 'assets').mkdirs()
        // Lands at the same path as the zip's shared.json once that is unpacked under assets, so
        // this is the conflict case.
        new File(sources, 'assets/shared.json').text = 'from sources'
        def assets = new File(dir, 'assets.zip')
        new ZipOutputStream(assets.newOutputStream()).withCloseable { out ->
            ['shared.json': 'from zip', 'Common/block.png': 'png'].each { name, text ->
                out.putNextEntry(new ZipEntry(name)); out << text.bytes; out.closeEntry()
            }
        }
        def output = new File(dir, 'merged')
        output.mkdirs()
        // Must be gone afterwards, showing the output directory is emptied before merging.
        new File(output, 'stale.txt').text = 'old'

        def project = ProjectBuilder.builder().withProjectDir(new File(dir, 'project')).build()
        def task = project.tasks.register('mergeServerSources', MergeServerSourcesTask) {
            it.decompiledSourcesDir.set(sources)
            it.assetsZip.set(assets)
            it.outputDirectory.set(output)
        }
        // The task action is called directly, without running a Gradle build.
        task.get().merge()

        assert new File(output, 'com/example/Server.java').text == 'class Server {}'
        assert new File(output, 'assets/Common/block.png').text == 'png'
        assert new File(output, 'assets/shared.json').text == 'from zip'
        assert !new File(output, 'stale.txt').exists()
    }
}
