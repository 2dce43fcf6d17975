/*
 * Runs a QAPI server as a child JVM on a configured port and stops copies of it left by earlier
 * runs. A single shared instance holds the jar path and port, which initialize must set before
 * killObsoleteServer or start uses them. killObsoleteServer picks a Windows or a Unix shell route,
 * finds the PID that is listening on the port or was launched with it, and force-kills that PID.
 * start then launches the jar and blocks until its output reports readiness or an error, or until
 * a timeout. stop force-kills the process that start launched.
 */
package com.zendavel.vwcp.qapi;

import com.zendavel.vwcp.util.logging.Slf4jJdk14LogConfiguration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QapiServerLauncher
{
    private final static Logger LOG = LoggerFactory.getLogger(QapiServerLauncher.class);

    private static QapiServerLauncher instance;

    /**
     * Child launched by start; null until then, and checked to detect a server that is already
     * running.
     */
    private Process process = null;
    private Process processGetQapiPid = null;
    private Process processKillPid = null;
    /**
     * PID text from the latest kill search; reset before each search.
     */
    private String qapiPid = null;
    private String path;
    private String port;

    static
    {
        Slf4jJdk14LogConfiguration.addHandlers(LOG);
    }

    /**
     * Lazily creates the shared instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized QapiServerLauncher getInstance()
    {
        if (instance == null)
        {
            instance = new QapiServerLauncher();
        }
        return instance;
    }

    public void initialize(final Path serverJar, final int port)
    {
        // Fails fast, so a missing jar is reported here instead of as a launch failure inside
        // start.
        if (!Files.exists(serverJar))
        {
            throw new RuntimeException(serverJar + " does not exist.");
        }
        path = serverJar.toString();
        this.port = String.valueOf(port);
        LOG.debug("QAPI server: path={}; port={}", path, this.port);
    }

    public void killObsoleteServer()
    {
        String os = System.getProperty("os.name").toLowerCase();
        // Cleared so that a PID from an earlier search is never killed again when this search
        // finds nothing.
        qapiPid = null;

        // Any os.name containing windows takes the netstat/taskkill route; every other system
        // takes the ps/kill route.
        if(os.contains("windows"))
        {
            killObsoleteServer4Vim();
        }
        else
        {
            killObsoleteServer4Vcsa();
        }
    }

    private void killObsoleteServer4Vim()
    {
        // kill QAPI server process in VIM
        LOG.trace("Output of command 'netstat -nao | find \"0.0.0.0:" + port + "\"':");
        // Runs through cmd /C because the pipe to find is shell syntax, which exec alone does not
        // interpret.
        String[] cmdGetQapiPid = { "cmd", "/C",  "netstat -nao | find \"0.0.0.0:" + port + "\""};

        try
        {
            processGetQapiPid = Runtime.getRuntime().exec(cmdGetQapiPid);

            InputStream stdout = processGetQapiPid.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stdout)))
            {
                String line;
                while ((line = reader.readLine()) != null )
                {
                    LOG.trace("---> " + line);
                    String[] columns = line.split("LISTENING");
                    qapiPid = columns[columns.length-1].trim();
                    LOG.trace("---> PID = " + qapiPid);
                }
            }
            // The wait is bounded: a command still running after three seconds is force-killed by
            // the finally block.
            processGetQapiPid.waitFor(3, TimeUnit.SECONDS);

            LOG.trace("------Get QAPI process PID: command successfully executed------");
        }
        catch (Exception e)
        {
            LOG.error("Failed to get QAPI process PID.", e);
        }
        finally
        {
            if (processGetQapiPid != null && processGetQapiPid.isAlive())
            {
                processGetQapiPid.destroyForcibly();
            }
        }


        // Nothing is killed when the search read no output line.
        if (qapiPid != null)
        {
            LOG.trace("PID = "+qapiPid);
            String cmdKillPid = "taskkill /F /PID " + qapiPid;
            LOG.trace("cmdKillPid = "+cmdKillPid);
            try
            {
                processKillPid = Runtime.getRuntime().exec(cmdKillPid);
                processKillPid.waitFor(3, TimeUnit.SECONDS);

                LOG.trace("------Kill QAPI PID Process: command successfully executed------");
            }
            catch (Exception e)
            {
                LOG.error("Failed to kill QAPI PID process.", e);
            }
            finally
            {
                if (processKillPid != null && processKillPid.isAlive())
                {
                    processKillPid.destroyForcibly();
                }
            }
        }
    }

    private void killObsoleteServer4Vcsa()
    {
        // get process pid of JAR
        LOG.trace("Output of command \"ps aux | grep 'qapi-server.jar --port " + port + "'\":");
        // Runs through /bin/sh -c so that the pipe works. The grep process itself also shows up in
        // the ps output, and the java -jar check below filters it out.
        String[] cmdGetQapiPid = { "/bin/sh", "-c",  "ps aux | grep 'qapi-server.jar --port " + port + "'"};

        try
        {
            processGetQapiPid = Runtime.getRuntime().exec(cmdGetQapiPid);

            InputStream stdout = processGetQapiPid.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stdout)))
            {
                String line;
                while ((line = reader.readLine()) != null )
                {
                    if (line.contains("java -jar"))
                    {
                        LOG.trace("---> *** "+line);
                        // Takes the first run of digits in the line, which in ps aux output is the
                        // PID column after the user name; for a line like root 1234 0.5 ... java
                        // -jar ..., it yields 1234.
                        Pattern pattern = Pattern.compile("([0-9]+)");
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.find())
                        {
                            LOG.trace("---> *** PID = "+matcher.group(1));
                            qapiPid = matcher.group(1);
                        }
                    }else {
                        LOG.trace("---> "+line);
                    }
                }
            }
            processGetQapiPid.waitFor(3, TimeUnit.SECONDS);

            LOG.trace("------Get QAPI process PID: command successfully executed------");
        }
        catch (Exception e)
        {
            LOG.error("Failed to get QAPI process PID.", e);
        }
        finally
        {
            if (processGetQapiPid != null && processGetQapiPid.isAlive())
            {
                processGetQapiPid.destroyForcibly();
            }
        }


        // kill JAR process pid
        if (qapiPid != null)
        {
            LOG.trace("PID = "+qapiPid);
            // Sends SIGKILL, so the old server gets no chance to clean up.
            String cmdKillPid = "kill -9 "+qapiPid;
            LOG.trace("cmdKillPid = "+cmdKillPid);
            try
            {
                processKillPid = Runtime.getRuntime().exec(cmdKillPid);
                processKillPid.waitFor(3, TimeUnit.SECONDS);

                LOG.trace("------Kill QAPI PID Process: command successfully executed------");
            }
            catch (Exception e)
            {
                LOG.error("Failed to kill QAPI PID process.", e);
            }
            finally
            {
                if (processKillPid != null && processKillPid.isAlive())
                {
                    processKillPid.destroyForcibly();
                }
            }
        }
    }

    public boolean start()
    {
        LOG.trace("Starting QAPI server ...");

        // Refuses a second launch while the previous child is alive; a process that has died or
        // was never started is simply replaced.
        if (process != null && process.isAlive())
        {
            throw new IllegalStateException("A QAPI server instanace is running.");
        }

        // StringBuffer is used because the worker thread appends to it while the calling thread
        // reads it in finally.
        final StringBuffer processOutput = new StringBuffer("QAPI server process output: \n");

        // Asynchronously check QAPI server is ready
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        // The launch and the output scan run on a worker thread so the wait below can be bounded.
        // An exception thrown inside the task surfaces from future.get wrapped in an
        // ExecutionException.
        final Future<?> future = executorService.submit(() ->
            {
                final List<String> command = Arrays.asList("java", "-jar", path, "--port", port);
                // Stderr is merged into stdout so that error lines reach the same ERROR check.
                process = new ProcessBuilder().command(command).redirectErrorStream(true).start();

                InputStream stdout = process.getInputStream();
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(stdout)))
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        processOutput.append(line).append("\n");

                        // Stops reading once the server is ready. The ready check runs before the
                        // ERROR check, so a ready line that also contains ERROR still counts as
                        // ready.
                        if (line.contains("ready for service"))
                        {
                            break;
                        }
                        if (line.contains("ERROR"))
                        {
                            throw new Exception(line);
                        }
                    }
                }
                return null;
            }
        );

        try
        {
            final int timeOut = 180; // in second
            // Blocks for up to 180 seconds. A timeout, a failed launch or an ERROR line all land
            // in the catch, which stops any child that did start.
            future.get(timeOut, TimeUnit.SECONDS);
            LOG.info("QAPI server is ready.");

            return true;
        }
        catch (Exception e)
        {
            LOG.error("Failed to start QAPI server.", e);
            stop();
        }
        finally
        {
            LOG.trace(processOutput.toString().trim());
            // Interrupts the worker if it is still blocked reading output after a timeout.
            executorService.shutdownNow();
        }
        return false;
    }

    public void stop()
    {
        LOG.trace("Stopping QAPI server ...");

        // Only the process launched by start is affected; the info message is logged even when
        // nothing was running.
        if (process != null && process.isAlive())
        {
            process.destroyForcibly();
        }
        LOG.info("QAPI server was shutdown.");
    }
}
