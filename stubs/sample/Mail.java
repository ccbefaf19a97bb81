/*
 * Stand-in for the maker's mail gateway, the servlet sample.Mail that the MIDlet posts to and that can't be had.
 * A small working replacement: an HTTP server on loopback that reads the phone's seven strings, fetches mail by
 * POP3 and sends it by SMTP (jakarta.mail), and answers in the phone's format, encoded in windows-1251.
 * main() also starts GreenMail on loopback as the mail server that accounts name. It holds no licence logic.
 */
package sample;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Properties;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.eclipse.angus.mail.pop3.POP3Folder;

public final class Mail implements HttpHandler {
    /** The POP3 port for a server named without one; main() points it at GreenMail. */
    static int popPort = 110;

    private final String smtpServer;

    public Mail(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    /** Starts GreenMail (SMTP 3025, POP3 3110) with two users, and the gateway on the port given. */
    public static void main(String[] args) throws IOException {
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_POP3);
        greenMail.start();
        greenMail.setUser("alice@localhost", "alice", "alice");
        greenMail.setUser("bob@localhost", "bob", "bob");
        int port = Integer.parseInt(args[0]);
        popPort = 3110;
        start(port, System.getProperty("gateway.smtp", "127.0.0.1:3025"));
        System.out.println("Mail gateway on 127.0.0.1:" + port + ", GreenMail SMTP 127.0.0.1:3025, POP3 127.0.0.1:3110,"
                + " users alice/alice and bob/bob");
    }

    public static HttpServer start(int port, String smtpServer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/servlet/sample.Mail", new Mail(smtpServer));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        String login = in.readUTF();
        String password = in.readUTF();
        String to = in.readUTF();
        String subj = in.readUTF();
        String msgText = in.readUTF();
        String answer;
        try {
            if (!to.equals("pop")) {
                answer = send(login, to, subj, msgText);
            } else if (msgText.startsWith("#rms#")) {
                answer = fetch(subj, login, password, msgText.substring(5));
            } else {
                answer = list(subj, login, password);
            }
        } catch (Exception e) {
            answer = "Error: " + e.getClass().getSimpleName();
        }
        byte[] body = answer.getBytes("windows-1251");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String send(String from, String to, String subj, String text) throws Exception {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", host(this.smtpServer));
        properties.put("mail.smtp.port", String.valueOf(port(this.smtpServer, 25)));
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subj, "UTF-8");
        message.setText(text.replace("\n\r", "\r\n").replace("\u00b0", "\r\n"), "UTF-8");
        Transport.send(message);
        return "#!!send#";
    }

    private String list(String server, String user, String password) throws Exception {
        POP3Folder inbox = open(server, user, password);
        try {
            Message[] messages = inbox.getMessages();
            if (messages.length == 0) {
                return "#!#0|";
            }
            StringBuilder answer = new StringBuilder("#!#");
            for (Message message : messages) {
                answer.append(id(server, user, inbox.getUID(message))).append("!id#").append(message.getSize())
                        .append("!sz#").append(from(message)).append("!fr#");
            }
            return answer.toString();
        } finally {
            inbox.getStore().close();
        }
    }

    private String fetch(String server, String user, String password, String ids) throws Exception {
        POP3Folder inbox = open(server, user, password);
        try {
            StringBuilder answer = new StringBuilder("#c#");
            for (Message message : inbox.getMessages()) {
                String id = id(server, user, inbox.getUID(message));
                if (("," + ids).contains("," + id.substring(0, 15))) {
                    answer.append(message.getSubject()).append("!sb#").append(id).append("!id#")
                            .append(text(message).replace("\r\n", "\r").replace('\n', '\r')).append("!cn#")
                            .append(message.getSize()).append("!sz#").append(from(message)).append("!fr#");
                }
            }
            return answer.toString();
        } finally {
            inbox.getStore().close();
        }
    }

    private static POP3Folder open(String server, String user, String password) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        store.connect(host(server), port(server, popPort), user, password);
        POP3Folder inbox = (POP3Folder) store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        return inbox;
    }

    /** 16 characters; the phone names its record after characters 1 to 14. */
    private static String id(String server, String user, String uid) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((server + "/" + user + "/" + uid).getBytes("UTF-8"));
        StringBuilder id = new StringBuilder("<");
        for (int i = 0; i < 7; i++) {
            id.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        }
        return id.append('>').toString();
    }

    private static String from(Message message) throws Exception {
        return ((InternetAddress) message.getFrom()[0]).toUnicodeString();
    }

    private static String text(Part part) throws Exception {
        if (part.isMimeType("multipart/*")) {
            return text(((Multipart) part.getContent()).getBodyPart(0));
        }
        return String.valueOf(part.getContent());
    }

    private static String host(String server) {
        return server.indexOf(':') < 0 ? server : server.substring(0, server.indexOf(':'));
    }

    private static int port(String server, int standard) {
        return server.indexOf(':') < 0 ? standard : Integer.parseInt(server.substring(server.indexOf(':') + 1));
    }
}
