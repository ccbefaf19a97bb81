package gardeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import unnamed.MailCanvas;
import unnamed.MailSender;

class ReceiveTest {
    static List<String[]> inbox() throws Exception {
        List<String[]> messages = new ArrayList<>();
        for (String name : Phone.stores()) {
            if (!name.startsWith("_")) {
                messages.add(Phone.record(name, 5));
            }
        }
        return messages;
    }

    static int receive() throws Exception {
        Phone.ui(() -> Main.mailScreen.menuSelection = 2);
        Phone.keys(-5);
        Phone.waitFor(() -> MailSender.state == 30 || MailSender.state == 32 || MailSender.state == 50
                || MailSender.state == 23 || MailSender.state == 2);
        return MailSender.state;
    }

    @Test
    void receivesNewMailFromEnabledAccountsOnce() throws Exception {
        GreenMail greenMail = Mailhost.start();
        MailCanvas canvas = Phone.menu();
        canvas.maxMailSize = 2000;
        canvas.saveRecord("_ahome", "127.0.0.1:3110!alice#alice%on|");
        canvas.saveRecord("_aoff", "127.0.0.1:3110!bob#bob%off|");
        GreenMailUtil.sendTextEmail("alice@localhost", "ann@mail.example", "Lunch", "See you at noon",
                ServerSetupTest.SMTP);
        GreenMailUtil.sendTextEmail("alice@localhost", "ann@mail.example", "Photos", "x".repeat(3000),
                ServerSetupTest.SMTP);
        GreenMailUtil.sendTextEmail("bob@localhost", "ann@mail.example", "Hidden", "Not for now", ServerSetupTest.SMTP);
        greenMail.waitForIncomingEmail(3);

        assertEquals(32, receive());
        assertEquals(2, canvas.unreadTotal);
        List<String[]> inbox = inbox();
        assertEquals(2, inbox.size());
        String[] small = inbox.get(0)[3].equals("Lunch") ? inbox.get(0) : inbox.get(1);
        String[] large = inbox.get(0)[3].equals("Lunch") ? inbox.get(1) : inbox.get(0);
        assertEquals("ann@mail.example", small[0]);
        assertEquals("on", small[2]);
        assertTrue(small[4].startsWith("See you at noon"));
        assertEquals("Header only", large[4]);

        assertEquals(30, receive());
        assertEquals(2, inbox().size());
    }

    @Test
    void failsWithoutAccountsAndWithARefusedPassword() throws Exception {
        Mailhost.start();
        MailCanvas canvas = Phone.menu();
        assertEquals(50, receive());
        canvas.saveRecord("_ahome", "127.0.0.1:3110!alice#wrong%on|");
        assertEquals(23, receive());
        assertTrue(inbox().isEmpty());
    }
}
