package gardeno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import unnamed.MailCanvas;

class OutboxTest {
    @Test
    void listsEditsStartsNewAndDeletes() throws Exception {
        MailCanvas canvas = Phone.menu();
        Phone.keys(-2, -5);
        assertEquals(0, canvas.screenState);

        canvas.saveRecordArray("_o10-00 1.1.2026", new String[] {"ann@mail.example", "Plan", "Draft text"});
        Phone.keys(-5);
        assertEquals(5, canvas.screenState);
        assertEquals("_o10-00 1.1.2026", canvas.messageIds[0]);

        Phone.keys(-5);
        assertEquals(4, canvas.screenState);
        assertEquals("ann@mail.example", canvas.toAddress);
        assertEquals("Plan", canvas.subject);
        Phone.command(canvas.commandSet.saveExitCommand);
        String saved = null;
        for (String name : Phone.stores()) {
            if (name.startsWith("_o") && !name.equals("_o10-00 1.1.2026")) {
                saved = name;
            }
        }
        assertArrayEquals(new String[] {"ann@mail.example", "Plan", "Draft text"}, Phone.record(saved, 3));
        Phone.ui(() -> canvas.deleteRecord("_o10-00 1.1.2026"));

        Phone.keys(-5);
        Phone.keys(-4, -5);
        assertEquals("Send mail", Phone.screen().getTitle());
        Phone.command(canvas.commandSet.backCommand);

        Phone.keys(-5);
        Phone.keys(-4, -5);
        assertFalse(Arrays.asList(Phone.stores()).contains(saved));
    }
}
