import java.io.File
import java.io.IOException
import java.net.Socket
import java.util.concurrent.TimeUnit

/** Starts the local stand-in of the sites once per test run and runs programs in child JVMs against it. */
object StandIn {
    /**
     * folder is the child's working folder, exitCode is its exit value, and output holds
     * everything it printed to stdout and stderr.
     */
    class Run(val folder: File, val exitCode: Int, val output: String)

    /**
     * Probes by opening and closing a TCP connection; any IOException counts as no answer.
     */
    private fun answers() = try {
        Socket("127.0.0.1", 443).close()
        true
    } catch (e: IOException) {
        false
    }

    @Synchronized
    fun start() {
        if (answers()) return
        val stub = ProcessBuilder("java", "stubs/SiteStub.java").redirectErrorStream(true)
            .redirectOutput(File("target/stub-test.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { stub.destroy() })
        // Waits up to 150 × 200 ms, about 30 seconds, for the port to open.
        repeat(150) {
            if (answers()) return
            Thread.sleep(200)
        }
        error("the stand-in did not start")
    }

    /**
     * Runs [main] in target/test-run/[folder] (emptied first when [fresh], then seeded from
     * stubs/work/<simple name>/), with [input] on its console.
     */
    fun run(main: String, vararg args: String, input: String = "", folder: String = main.substringAfterLast('.'), fresh: Boolean = true): Run {
        start()
        val dir = File("target/test-run/$folder")
        // With fresh set to false, an earlier run's files stay in place, which lets a later run
        // pick up where that one left off.
        if (fresh) dir.deleteRecursively()
        dir.mkdirs()
        // Files that already exist cause an error and are skipped, so seed files never replace an
        // earlier run's output.
        File("stubs/work/${main.substringAfterLast('.')}").takeIf { it.exists() }?.copyRecursively(dir) { _, _ -> OnErrorAction.SKIP }
        // A property that is not set in this JVM is passed as the text null.
        val properties = listOf("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
            .map { "-D$it=${System.getProperty(it)}" }
        val log = File(dir.parentFile, "$folder.log")
        val process = ProcessBuilder(listOf("java") + properties + listOf("-cp", System.getProperty("java.class.path"), main) + args)
            .directory(dir).redirectErrorStream(true).redirectOutput(log).start()
        // The input is written and stdin closed right away, so a program that reads past it sees
        // end of input.
        process.outputStream.use { it.write(input.toByteArray()) }
        val finished = process.waitFor(5, TimeUnit.MINUTES)
        // On timeout, the child is killed and awaited before check fails.
        if (!finished) process.destroyForcibly().waitFor()
        check(finished) { "$main did not end in 5 minutes" }
        return Run(dir, process.exitValue(), log.readText())
    }
}
