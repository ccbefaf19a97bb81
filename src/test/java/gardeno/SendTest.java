package gardeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;
import unnamed.MailCanvas;
import unnamed.MailSender;

class SendTest {
    @Test
    void sendsFromTheEditorWithTheSettingsFromAddressAndSignature() throws Exception {
        GreenMail greenMail = Mailhost.start();
        MailCanvas canvas = ComposeTest.compose("alice@localhost", "Hello", "Hi Alice");
        Phone.ui(() -> {
            canvas.fromAddress = "me@mail.example";
            canvas.signature = "-- me";
        });
        Phone.command(canvas.commandSet.sendAltCommand);
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("me@mail.example", mail.getFrom()[0].toString());
        assertEquals("Hello", mail.getSubject());
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.startsWith("Hi Alice"), body);
        assertTrue(body.endsWith("-- me"), body);
        Phone.waitFor(() -> MailSender.state == 18);
    }

    @Test
    void sendsEachOutboxMessageAndEmptiesTheOutbox() throws Exception {
        GreenMail greenMail = Mailhost.start();
        MailCanvas canvas = Phone.menu();
        canvas.saveRecordArray("_o10-00 1.1.2026", new String[] {"alice@localhost", "One", "Body one"});
        canvas.saveRecordArray("_o10-01 1.1.2026", new String[] {"bob@localhost", "Two", "Body two"});
        Phone.keys(-2, -2, -2, -5);
        assertTrue(greenMail.waitForIncomingEmail(10000, 2));
        Phone.waitFor(() -> canvas.outboxDone);
        assertTrue(canvas.messageSent);
        for (MimeMessage mail : greenMail.getReceivedMessages()) {
            String to = mail.getAllRecipients()[0].toString();
            boolean one = to.equals("alice@localhost");
            assertEquals(one ? "One" : "Two", mail.getSubject());
            assertTrue(GreenMailUtil.getBody(mail).startsWith(one ? "Body one" : "Body two"));
        }
        assertNull(ComposeTest.outbox());

        Phone.keys(-5, -5);
        assertFalse(canvas.messageSent);
        assertTrue(canvas.outboxDone);
    }

    @Test
    void forwardsAReadMessageWithItsLineBreaks() throws Exception {
        GreenMail greenMail = Mailhost.start();
        MailCanvas canvas = InboxTest.read("Bring the chairs.\rSee you at six.");
        Phone.keys(35, -4, -4, -5);
        Phone.ui(() -> canvas.recipientField.setString("bob@localhost"));
        Phone.command(canvas.commandSet.editCommand);
        Phone.command(canvas.commandSet.sendAltCommand);
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        String body = (String) greenMail.getReceivedMessages()[0].getContent();
        assertTrue(body.contains("Bring the chairs.\r\nSee you at six."), body);
        assertFalse(body.contains("\u00b0"), body);
        Phone.waitFor(() -> MailSender.state == 18);
    }

    @Test
    void cyrillicSubjectComesBackAsTheSameLetters() throws Exception {
        GreenMail greenMail = Mailhost.start();
        MailCanvas canvas = ComposeTest.compose("alice@localhost", "Привет", "Текст");
        Phone.command(canvas.commandSet.sendAltCommand);
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        Phone.waitFor(() -> MailSender.state == 18);
        canvas.saveRecord("_ahome", "127.0.0.1:3110!alice#alice%on|");
        Phone.keys(-5);
        Phone.command(canvas.commandSet.closeCommand);
        assertEquals(32, ReceiveTest.receive());
        String[] message = ReceiveTest.inbox().get(0);
        assertEquals("Привет", message[3]);
        assertTrue(message[4].startsWith("Текст"), message[4]);
    }
}
