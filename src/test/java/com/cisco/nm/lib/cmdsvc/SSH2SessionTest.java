package com.cisco.nm.lib.cmdsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.nm.dice.daa.DAA;
import com.cisco.nm.dice.daa.DAAType;
import com.cisco.nm.dice.daa.SimpleRepository;
import com.cisco.nm.lib.cmdsvc.ssh2.AuthProviderIf;
import com.cisco.nm.util.Mains;

import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.Cli;
import stub.Ssh2Server;

class SSH2SessionTest {
    static Ssh2Server server;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Cli.Options o = new Cli.Options();
        o.user = "tester";
        o.pass = "secret";
        o.enable = "topsecret";
        server = new Ssh2Server(0, o, dir);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** A CmdSvc over ssh2 to the stand-in, connected with the repository's password and the provider, if any. */
    static CmdSvc connect(String pass, AuthProviderIf provider) throws Exception {
        SimpleRepository repository = new SimpleRepository();
        repository.setAttr("dev", new DAA("dev", DAAType.PRIMARY_USERNAME, "tester"));
        repository.setAttr("dev", new DAA("dev", DAAType.PRIMARY_PASSWORD, pass));
        repository.setAttr("dev", new DAA("dev", DAAType.ENABLE_PASSWORD, "topsecret"));
        CmdSvc cmdsvc = CmdSvcFactory.create("ssh2", InetAddress.getByName("127.0.0.1"), server.port(), "ios");
        cmdsvc.setDAARepository(repository);
        if (provider != null)
            cmdsvc.setSSH2AuthProvider(provider);
        cmdsvc.connect("dev");
        return cmdsvc;
    }

    @Test
    void testMainRunsEachCommand() throws Exception {
        Mains m = Mains.run(com.cisco.nm.lib.cmdsvc.Test.class, "127.0.0.1", "" + server.port(), "ssh2", "ios",
                            "tester", "secret", "topsecret", "show version", "show privilege");
        assertEquals(0, m.exit, m.out);
        assertTrue(m.out.contains("Cisco IOS Software"), m.out);
        assertTrue(m.out.contains("Current privilege level is 1"), m.out);
        assertTrue(m.out.contains("...END SINGLE THREAD TESTING"), m.out);
    }

    @Test
    void enableSubmodeAndClose() throws Exception {
        CmdSvc cmdsvc = connect("secret", null);
        cmdsvc.enable("dev");
        assertEquals("Router#", cmdsvc.getPrompt());
        cmdsvc.enterSubmode("configure terminal", "end");
        assertEquals("Router(config)#", cmdsvc.getPrompt());
        cmdsvc.exitSubmode();
        assertEquals("Router#", cmdsvc.getPrompt());
        cmdsvc.close();
        assertThrows(CmdSvcException.class, () -> cmdsvc.send("show version"));
    }

    @Test
    void wrongPasswordThrows() {
        assertThrows(CmdSvcException.class, () -> connect("wrong", null));
    }
}
