package gardeno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.Test;

import unnamed.MailCanvas;

class ComposeTest {
    static MailCanvas compose(String to, String subject, String text) throws Exception {
        MailCanvas canvas = Phone.menu();
        Phone.keys(-2, -2, -2, -2);
        write(canvas, to, subject, text);
        return canvas;
    }

    /** Opens New message from the main menu and writes one line of text. */
    static void write(MailCanvas canvas, String to, String subject, String text) throws Exception {
        Phone.keys(-5);
        assertEquals("Send mail", Phone.screen().getTitle());
        Phone.ui(() -> {
            canvas.recipientField.setString(to);
            canvas.subjectField.setString(subject);
        });
        Phone.command(canvas.commandSet.editCommand);
        assertEquals(canvas, Phone.screen());
        Phone.keys(49);
        assertTrue(Phone.screen() instanceof TextBox);
        Phone.ui(() -> canvas.composeBox.setString(text));
        Phone.command(canvas.commandSet.insertCommand);
    }

    static String outbox() {
        for (String name : Phone.stores()) {
            if (name.startsWith("_o")) {
                return name;
            }
        }
        return null;
    }

    @Test
    void writesPreviewsAndSavesInOutbox() throws Exception {
        MailCanvas canvas = compose("ann@mail.example", "Hello", "Hi Ann");
        assertEquals(canvas, Phone.screen());
        assertEquals(4, canvas.screenState);

        Phone.keys(35);
        assertEquals(9, canvas.screenState);
        assertTrue(MailCanvas.composeBuffer.toString().contains("ann@mail.example"));
        Phone.ui(() -> canvas.keyReleased(35));
        assertEquals(4, canvas.screenState);

        Phone.command(canvas.commandSet.saveOutboxCommand);
        assertEquals(4, canvas.screenState);
        assertArrayEquals(new String[] {"ann@mail.example", "Hello", "Hi Ann"}, Phone.record(outbox(), 3));

        Phone.command(canvas.commandSet.closeCommand);
        assertEquals(0, canvas.screenState);
    }

    @Test
    void saveAndExitStoresAndReturnsToTheMenu() throws Exception {
        MailCanvas canvas = compose("bob@mail.example", "Plan", "Bring chairs\nSee you");
        Phone.command(canvas.commandSet.saveExitCommand);
        assertEquals(0, canvas.screenState);
        assertEquals(canvas, Phone.screen());
        assertArrayEquals(new String[] {"bob@mail.example", "Plan", "Bring chairs\u00b0See you"}, Phone.record(outbox(), 3));

        Thread.sleep(1000);
        write(canvas, "ann@mail.example", "Lunch", "At one");
        Phone.command(canvas.commandSet.saveExitCommand);
        assertEquals(2, Arrays.stream(Phone.stores()).filter(name -> name.startsWith("_o")).count());
    }

    @Test
    void emptyRecipientIsRefusedAndAddressBookPicksOne() throws Exception {
        MailCanvas canvas = Phone.menu();
        canvas.saveRecord("_bcarl", "carl@mail.example");
        Phone.keys(-2, -2, -2, -2, -5);
        Phone.ui(() -> canvas.recipientField.setString(""));
        Phone.command(canvas.commandSet.editCommand);
        assertEquals("Send mail", Phone.screen().getTitle());
        Phone.command(canvas.commandSet.addressBookCommand);
        Phone.command(canvas.commandSet.sendMailCommand);
        assertEquals("carl@mail.example", canvas.recipientField.getString());
    }
}
