package com.cisco.nm.lib.cmdsvc.ssh2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.nm.util.Mains;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.Cli;
import stub.Ssh2Server;

class Ssh2EngineTest {
    static Ssh2Server server;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Cli.Options o = new Cli.Options();
        o.user = "tester";
        o.pass = "secret";
        server = new Ssh2Server(0, o, dir);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void mainLogsInAndPrintsTheCommandsOutput() throws Exception {
        Mains m = Mains.run(Ssh2Engine.class, "127.0.0.1", "" + server.port(), "tester", "secret", "show version");
        assertEquals(0, m.exit, m.out);
        assertTrue(m.out.contains("Router>show version\r\nCisco IOS Software"), m.out);
        assertTrue(m.out.contains("Configuration register is 0x2102\r\nRouter>"), m.out);
    }
}
