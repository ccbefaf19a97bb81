package gardeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import unnamed.MailCanvas;

class MenuTest {
    @Test
    void startsOnTheMenuAndMoves() throws Exception {
        MailCanvas canvas = Phone.menu();
        assertEquals(canvas, Phone.screen());
        Phone.keys(-2, -2);
        assertEquals(2, canvas.menuSelection);
        Phone.keys(-1, -1, -1);
        assertEquals(8, canvas.menuSelection);
    }

    @Test
    void exitEndsTheMidlet() throws Exception {
        Phone.menu();
        Phone.keys(-1, -5);
        assertNull(Main.instance);
        assertNotNull(Phone.menu());
    }
}
