package stub;

/**
 * Starts the stand-in Cisco device for tests and tries by hand: its telnet
 * service on 127.0.0.1, and runs until killed.
 *
 * <pre>
 * stub.Device [-telnet=PORT] [-platform=ios|catos|pixos] [-user=U] [-pass=P] [-enable=E]
 *             [-bladepass=B] [-userprompt=TEXT] [-passprompt=TEXT]
 *             [-ssh1=PORT] [-dir=DIR]    (SSH1 stand-in; scp in DIR, default the current directory)
 * </pre>
 */
public class Device {
    public static void main(String[] args) throws Exception {
        Cli.Options o = new Cli.Options();
        int telnet = 23;
        int ssh1 = -1;
        String dir = ".";
        for (String a : args) {
            String name = a.substring(1, a.indexOf('=')), v = a.substring(a.indexOf('=') + 1);
            switch (name) {
            case "telnet": telnet = Integer.parseInt(v); break;
            case "ssh1": ssh1 = Integer.parseInt(v); break;
            case "dir": dir = v; break;
            case "platform": o.platform = v; break;
            case "user": o.user = v; break;
            case "pass": o.pass = v; break;
            case "enable": o.enable = v; break;
            case "bladepass": o.bladePass = v; break;
            case "userprompt": o.userPrompt = v; break;
            case "passprompt": o.passPrompt = v; break;
            default: throw new IllegalArgumentException("unknown option " + a);
            }
        }
        System.out.println("telnet on 127.0.0.1:" + new TelnetServer(telnet, o).port());
        if (ssh1 >= 0)
            System.out.println("ssh1 on 127.0.0.1:" + new Ssh1Server(ssh1, o, new java.io.File(dir), false).port());
        Thread.currentThread().join();
    }
}
