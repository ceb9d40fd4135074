/*
 * Stands in for a Gradle build: does the host's part for MergeServerSourcesTask and HytaleAssetCache.
 * Arguments: decompiled sources folder, assets zip, output folder, patchline, version, origin.
 */
package com.sytaria.gradle.hytale

import org.gradle.testfixtures.ProjectBuilder

def (sources, assets, output) = args[0..2].collect { new File(it).absoluteFile }
def (patchline, version, origin) = args[3..5]

def project = ProjectBuilder.builder().build()
project.tasks.register('mergeServerSources', MergeServerSourcesTask) {
    it.decompiledSourcesDir.set(sources)
    it.assetsZip.set(assets)
    it.outputDirectory.set(output)
}.get().merge()

if (!HytaleAssetCache.matches(assets, patchline, version)) HytaleAssetCache.record(assets, patchline, version, origin)
println "matches: ${HytaleAssetCache.matches(assets, patchline, version)}"
println "integrityMatches: ${HytaleAssetCache.integrityMatches(assets, patchline, version)}"
println "sidecar: ${HytaleAssetCache.metadataFile(assets)}"
