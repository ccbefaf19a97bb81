package gardeno;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import sample.Mail;

/** GreenMail and the gateway stand-in in the test JVM; the phone reaches the gateway through the proxy setting. */
final class Mailhost {
    static GreenMail greenMail;

    private Mailhost() {
    }

    static GreenMail start() throws Exception {
        if (greenMail == null) {
            greenMail = new GreenMail(ServerSetupTest.SMTP_POP3);
            greenMail.start();
            greenMail.setUser("alice@localhost", "alice", "alice");
            greenMail.setUser("bob@localhost", "bob", "bob");
            HttpServer gateway = Mail.start(0, "127.0.0.1:3025");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(gateway.getAddress().getPort()));
        }
        greenMail.purgeEmailFromAllMailboxes();
        return greenMail;
    }
}
