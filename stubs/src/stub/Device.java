package stub;

/**
 * Starts the stand-in Cisco device for tests and tries by hand: its telnet
 * service on 127.0.0.1, and with -ssh1 its SSH1 service, with -ssh2 its SSH2 service
 * (Ssh2Server) and with -rsh its rshd, all copying files in -dir (default the
 * current directory); runs until killed.
 *
 * <pre>
 * stub.Device [-telnet=PORT] [-platform=ios|catos|pixos] [-user=U] [-pass=P] [-enable=E]
 *             [-bladepass=B] [-userprompt=TEXT] [-passprompt=TEXT] [-privilege=N]
 *             [-ssh1=PORT] [-ssh2=PORT] [-rsh=PORT] [-dir=DIR]
 * </pre>
 */
public class Device {
    public static void main(String[] args) throws Exception {
        Cli.Options o = new Cli.Options();
        int telnet = 23, ssh1 = -1, ssh2 = -1, rsh = -1;
        String dir = ".";
        for (String a : args) {
            String name = a.substring(1, a.indexOf('=')), v = a.substring(a.indexOf('=') + 1);
            switch (name) {
            case "telnet": telnet = Integer.parseInt(v); break;
            case "ssh1": ssh1 = Integer.parseInt(v); break;
            case "ssh2": ssh2 = Integer.parseInt(v); break;
            case "dir": dir = v; break;
            case "platform": o.platform = v; break;
            case "user": o.user = v; break;
            case "pass": o.pass = v; break;
            case "enable": o.enable = v; break;
            case "bladepass": o.bladePass = v; break;
            case "userprompt": o.userPrompt = v; break;
            case "passprompt": o.passPrompt = v; break;
            case "privilege": o.privilege = Integer.valueOf(v); break;
            case "rsh": rsh = Integer.parseInt(v); break;
            default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
        System.out.println("telnet on 127.0.0.1:" + new TelnetServer(telnet, o).port());
        if (ssh1 >= 0)
            System.out.println("ssh1 on 127.0.0.1:" + new Ssh1Server(ssh1, o, new java.io.File(dir), false).port());
        if (ssh2 >= 0)
            System.out.println("ssh2 on 127.0.0.1:" + new Ssh2Server(ssh2, o, java.nio.file.Paths.get(dir)).port());
        if (rsh >= 0)
            System.out.println("rsh on 127.0.0.1:" + new RshServer(rsh, java.nio.file.Paths.get(dir), o.user).port());
        Thread.currentThread().join();
    }
}
