/*
 * Exercises the static calls of CATSysSignedCalls with JUnit tests that pair a working call with a
 * failing one, and expect the failing call to return null or -1 rather than throw. Several tests
 * overwrite system properties (os.name, java.io.tmpdir or a test key) to steer the library, then
 * restore them in finally blocks so later tests see the real values. Stream results are checked
 * through firstLine, which decodes UTF-8 and reads a single line.
 */
package com.lanvebex.com.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class CATSysSignedCallsTest
    {
    /**
     * Reads one line as UTF-8 without its terminator, so "hello\n" yields "hello"; the caller's
     * try block owns and closes the stream.
     */
    private static String firstLine(java.io.InputStream in) throws Exception
        {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        }

    @Test
    public void getSocketConnectsOrGivesNull() throws Exception
        {
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
        // connection; binding to loopback keeps the exchange on this machine.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
            {
            // Serves exactly one connection and writes one line; its exceptions are swallowed, so
            // a problem shows up as a failed read or assertion in the main thread.
            Thread writer = new Thread(() ->
                {
                try (Socket accepted = server.accept(); OutputStream out = accepted.getOutputStream())
                    {
                    out.write("hello\n".getBytes(StandardCharsets.UTF_8));
                    }
                catch (Exception e)
                    {
                    }
                });
            writer.start();
            try (Socket socket = CATSysSignedCalls.getSocket("127.0.0.1", server.getLocalPort()))
                {
                assertEquals("hello", firstLine(socket.getInputStream()));
                }
            // Joining after the read makes the writer finish before try-with-resources closes the
            // server socket.
            writer.join();
            }
        int closedPort;
        // Binding a server and then closing it leaves a port on which nothing listens, so
        // getSocket is expected to return null there instead of throwing.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
            {
            closedPort = server.getLocalPort();
            }
        assertNull(CATSysSignedCalls.getSocket("127.0.0.1", closedPort));
        }

    @Test
    public void execRunsACommandOrGivesNull() throws Exception
        {
        // The child's first output line must be the echoed word, and its exit code must be 0.
        Process p = CATSysSignedCalls.exec("echo signed");
        assertEquals("signed", firstLine(p.getInputStream()));
        assertEquals(0, p.waitFor());
        // An unknown command name is expected to give null rather than an exception.
        assertNull(CATSysSignedCalls.exec("no-such-command-catsys"));
        }

    @Test
    public void getPropertyReadsASetKey()
        {
        System.setProperty("catsys.test.key", "value");
        try
            {
            assertEquals("value", CATSysSignedCalls.getProperty("catsys.test.key"));
            assertNull(CATSysSignedCalls.getProperty("catsys.test.unset"));
            }
        finally
            {
            // Clearing the key in finally keeps it from leaking into other tests even when an
            // assertion fails.
            System.clearProperty("catsys.test.key");
            }
        }

    @Test
    public void getOSTypeNamesEachFamily()
        {
        String os = System.getProperty("os.name");
        // Each row pairs an os.name value with the family getOSType should report; a name outside
        // these families, such as Linux, is expected to give null.
        String[][] cases = { { "Windows XP", "WINDOWS" }, { "Windows 10", "WINDOWS" }, { "SunOS", "SUN" }, { "AIX", "AIX" },
                             { "IRIX", "IRIX" }, { "HP-UX", "HP" }, { "Linux", null } };
        try
            {
            for (String[] c : cases)
                {
                System.setProperty("os.name", c[0]);
                // c[0] doubles as the failure message, naming the os.name that mismatched.
                assertEquals(c[0], c[1], CATSysSignedCalls.getOSType());
                }
            }
        finally
            {
            System.setProperty("os.name", os);
            }
        }

    @Test
    public void getFileAndNewFileInputStreamReadAFile() throws Exception
        {
        File dir = Files.createTempDirectory("catsys").toFile();
        File written = new File(dir, "data.txt");
        Files.write(written.toPath(), "content\n".getBytes(StandardCharsets.UTF_8));
        try (FileInputStream in = CATSysSignedCalls.newFileInputStream(CATSysSignedCalls.getFile(written.getPath())))
            {
            assertEquals("content", firstLine(in));
            }
        // An empty path and a missing file are both expected to give null rather than an
        // exception.
        assertNull(CATSysSignedCalls.getFile(""));
        assertNull(CATSysSignedCalls.newFileInputStream(new File(dir, "missing.txt")));
        }

    @Test
    public void startCNEXTFailsOnANonWindowsClientOrWithoutItsHelper()
        {
        String os = System.getProperty("os.name");
        try
            {
            System.setProperty("os.name", "AIX");
            // On AIX the call gives -1 even with an object argument; under a Windows name it still
            // gives -1 when the first argument is null.
            assertEquals(-1, CATSysSignedCalls.StartCNEXT("object", null));
            System.setProperty("os.name", "Windows XP");
            assertEquals(-1, CATSysSignedCalls.StartCNEXT(null, null));
            }
        finally
            {
            System.setProperty("os.name", os);
            }
        }

    @Test
    public void getenvRunsTheBundledHelper() throws Exception
        {
        String os = System.getProperty("os.name");
        String tmp = System.getProperty("java.io.tmpdir");
        try
            {
            System.setProperty("os.name", "AIX");
            File tmpdir = Files.createTempDirectory("catsys").toFile();
            // Pointing java.io.tmpdir at a fresh directory fixes where getenv places its helper,
            // so the test can find and remove it.
            System.setProperty("java.io.tmpdir", tmpdir.getPath());
            // Expects the environment running the tests to set CATSYS_TEST_VALUE to "signed
            // calls"; an unset variable gives null.
            assertEquals("signed calls", CATSysSignedCalls.getenv("CATSYS_TEST_VALUE"));
            assertNull(CATSysSignedCalls.getenv("CATSYS_TEST_UNSET"));
            // The fresh directory holds only what getenv created, so its first entry is the
            // directory that contains the helper named for the AIX family.
            File helper = new File(tmpdir.listFiles()[0], "CATSysNative_getenv_AIX");
            assertTrue(helper.delete());
            // Once the helper is deleted, the same lookup is expected to return null.
            assertNull(CATSysSignedCalls.getenv("CATSYS_TEST_VALUE"));
            }
        finally
            {
            System.setProperty("os.name", os);
            System.setProperty("java.io.tmpdir", tmp);
            }
        }
    }
