package com.cisco.nm.lib.cmdsvc.telnet;

import static org.junit.jupiter.api.Assertions.*;

import com.cisco.nm.lib.cmdsvc.common.StrUtil;
import com.cisco.nm.util.Mains;
import org.junit.jupiter.api.Test;
import stub.Cli;
import stub.TelnetServer;

/** The telnet package's mains, hard-wired to port 23, against the stand-in device. */
class TelnetMainsTest {

    @Test
    void detectAndTransportMainsReachTheDeviceAndItsBlade() throws Exception {
        Cli.Options o = new Cli.Options();
        o.user = "u";
        o.pass = "p";
        o.bladePass = "ackpass";
        try (TelnetServer d = new TelnetServer(23, o)) {
            Mains m = Mains.run(Detect.class, "127.0.0.1");
            assertEquals(0, m.exit, m.out);
            assertTrue(m.out.contains("SUCCESS!!!  The telnet server is available at host '127.0.0.1'"), m.out);
            m = Mains.run(TelnetTransport.class, "127.0.0.1", "u", "p", "show version");
            assertEquals(0, m.exit, m.out);
            assertTrue(m.out.contains("Output from device:\n{show version\r\nCisco IOS Software"), m.out);
            assertTrue(m.out.contains("1234\b \b\b \b\b \b\b \bsession slot 9 proc 1\r\n"), m.out);
            assertTrue(m.out.contains("Password: \r\nPassword: \r\nFWSM> ackuser\r\n"), m.out);
            assertTrue(m.out.contains("FWSM> \r\nRouter>disconnect\r\nClosing connection to 127.0.0.99 [confirm]\r\n"
                + "Router>sh version\r\nCisco IOS Software"), m.out);
        }
    }

    @Test
    void selfTestMainsPrintTheirResults() throws Exception {
        assertEquals("b1('Part I &&')+b2(' Part II.')=='Part I && Part II.'\n", Mains.run(Util.class).out);
        assertEquals("endsWithFragment(String,String[]) == false\nendsWithFragment(String,String[],String[]) == false\n",
                     Mains.run(StrUtil.class).out);
    }
}
