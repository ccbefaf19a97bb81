package gardeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import unnamed.MailCanvas;

class InboxTest {
    private static final String LONG_TEXT = "Line one\rLine two\rLine three\rLine four\rLine five\rLine six\r"
            + "Line seven\rLine eight\rLine nine\rLine ten\rLine eleven\rLine twelve\rLine thirteen\rLast line";

    private static MailCanvas read() throws Exception {
        return read(LONG_TEXT);
    }

    static MailCanvas read(String text) throws Exception {
        MailCanvas canvas = Phone.menu();
        canvas.saveRecordArray("00000000000001",
                new String[] {"<ann@mail.example>", "300", "on", "Lunch", text});
        Phone.keys(-5);
        assertEquals(1, canvas.screenState);
        Phone.keys(-5);
        assertEquals(2, canvas.screenState);
        return canvas;
    }

    @Test
    void readsPagesAndMarksRead() throws Exception {
        MailCanvas canvas = read();
        assertTrue(MailCanvas.mailBuffer.toString().contains("Lunch"));
        assertEquals("off", Phone.record("00000000000001", 3)[2]);
        Phone.keys(-2);
        assertEquals(1, canvas.pageNumber);
        Phone.keys(-1);
        assertEquals(0, canvas.pageNumber);
    }

    @Test
    void listsMoreThanFiftyMessages() throws Exception {
        MailCanvas canvas = Phone.menu();
        for (int i = 10; i < 70; i++) {
            canvas.saveRecordArray("000000000000" + i, new String[] {"<ann@mail.example>", "300", "on", "Note " + i, "Text"});
        }
        Phone.keys(-5);
        assertEquals(1, canvas.screenState);
        assertEquals(59, canvas.maxIndex);
    }

    @Test
    void answersNewReplyAndForwardWithoutTheLastDraft() throws Exception {
        MailCanvas canvas = read();
        canvas.lineBuffer[0] = "old draft";
        canvas.lineBuffer[1] = "old draft";
        Phone.keys(35, -4, -5);
        assertEquals(4, canvas.screenState);
        assertEquals("ann@mail.example", canvas.toAddress);
        assertEquals("Re:>Lunch", canvas.subject);
        assertEquals("   ", canvas.lineBuffer[0]);
        assertNull(canvas.lineBuffer[1]);

        canvas = read();
        Phone.keys(35, -4, -4, -5);
        assertEquals("Frw:>Lunch", canvas.subjectField.getString());
        assertEquals("", canvas.recipientField.getString());
        Phone.ui(() -> Main.mailScreen.recipientField.setString("bob@mail.example"));
        Phone.command(canvas.commandSet.editCommand);
        assertTrue(String.join("", Arrays.copyOf(canvas.lineBuffer, 3)).contains("ann@mail.example"), canvas.lineBuffer[1]);
        assertFalse(Arrays.asList(canvas.lineBuffer).contains("old draft"));
        Phone.command(canvas.commandSet.closeCommand);

        canvas = read();
        Phone.keys(35, -5);
        assertEquals("Send mail", Phone.screen().getTitle());
        assertEquals("", canvas.subjectField.getString());
    }

    @Test
    void deletesAndAddsTheSender() throws Exception {
        MailCanvas canvas = read();
        Phone.keys(42);
        assertEquals("ann@mail.example", canvas.addressField.getString());
        Phone.command(canvas.commandSet.backCommand);

        Phone.keys(-5, -4, -4, -5);
        assertEquals("New Address", Phone.screen().getTitle());
        assertTrue(canvas.addressField.getString().contains("ann@mail.example"));
        Phone.command(canvas.commandSet.backCommand);

        Phone.keys(-5, -3, -5);
        assertFalse(Arrays.asList(Phone.stores()).contains("00000000000001"));
    }
}
