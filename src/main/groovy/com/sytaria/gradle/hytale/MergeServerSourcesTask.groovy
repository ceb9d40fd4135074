package com.sytaria.gradle.hytale

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Merges decompiled server sources with the external asset zip contents
 * into a single sources directory suitable for IDE source attachment.
 */
@DisableCachingByDefault(because = "Merges generated decompiled sources with resolved external asset zip for IDE attachment")
abstract class MergeServerSourcesTask extends DefaultTask {

    @InputDirectory
    @PathSensitive(PathSensitivity.RELATIVE)
    abstract DirectoryProperty getDecompiledSourcesDir()

    /**
     * With no path sensitivity, only the zip's contents count as input, so moving or renaming it
     * does not rerun the task.
     */
    @InputFile
    @PathSensitive(PathSensitivity.NONE)
    abstract RegularFileProperty getAssetsZip()

    @OutputDirectory
    abstract DirectoryProperty getOutputDirectory()

    @TaskAction
    void merge() {
        def outDir = outputDirectory.get().asFile
        // Clearing first drops files left over from earlier runs.
        project.delete(outDir)
        outDir.mkdirs()

        // Copy decompiled sources
        project.copy {
            from decompiledSourcesDir
            into outDir
        }

        // Extract asset zip into the assets subdirectory of the output tree
        project.copy {
            from project.zipTree(assetsZip.get().asFile)
            // Zip entries land beneath assets, after the sources, so same-named files there come
            // from the zip.
            into new File(outDir, 'assets')
        }

        logger.lifecycle("Merged server decompiled sources + assets into ${outDir}")
    }
}
