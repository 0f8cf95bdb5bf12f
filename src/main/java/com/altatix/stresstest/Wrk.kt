package com.altatix.stresstest

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Finds the wrk this app uses. */
object Wrk {
    private const val NAME = "wrk"

    /** Where wrk lives inside a source checkout. */
    private const val BUILT = "module/domain/run/module-stresstest/build/wrk/bin/wrk"

    /**
     * The executable wrk, or null when none is found.
     *
     * In order: `WTFCODE_WRK`; the `wrk/` folder carried beside the folder of this app's jar;
     * then wrk built inside the source tree, searched from [workingDir] upwards; then PATH and
     * the Homebrew and system bin folders.
     */
    fun find(env: Map<String, String> = System.getenv(), workingDir: Path = Path.of("").toAbsolutePath()): Path? {
        // A blank WTFCODE_WRK is ignored, and a set path that is not executable falls through to
        // the next place instead of failing.
        env["WTFCODE_WRK"]?.takeIf { it.isNotBlank() }?.let {
            val path = Path.of(it)
            if (Files.isExecutable(path)) return path
        }
        // A jar at /app/lib/x.jar gives /app/wrk/wrk.
        val carried = carried()?.resolve(NAME)
        if (carried != null && Files.isExecutable(carried)) return carried
        // The walk ends at the filesystem root, whose parent is null.
        generateSequence(workingDir) { it.parent }
            .map { it.resolve(BUILT) }
            .firstOrNull { Files.isExecutable(it) }
            ?.let { return it }
        // Blank PATH entries are dropped, since Path.of("", "wrk") would be the relative path wrk;
        // PATH is searched before the fixed folders.
        return (env["PATH"].orEmpty().split(File.pathSeparator).filter { it.isNotBlank() } + listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin"))
            .asSequence()
            .map { Path.of(it, NAME) }
            .firstOrNull { Files.isExecutable(it) }
    }

    /** The `wrk/` folder beside the folder holding this app's jar, or null where there is none. */
    private fun carried(): Path? =
        runCatching { Path.of(Wrk::class.java.protectionDomain.codeSource.location.toURI()) }
            .getOrNull()
            ?.parent
            ?.parent
            ?.resolve(NAME)
            ?.takeIf { Files.isDirectory(it) }

    /** The message when no wrk is found. */
    const val MISSING =
        "This app's load generator was not found, so a stress test cannot run here. " +
        "Reinstall the app; in a source checkout, see module/domain/run/module-stresstest/README.md."
}
