package gardeno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import unnamed.MailCanvas;

class SettingsTest {
    private static void save(MailCanvas canvas, String maxSize, String from, String signature, String fontSize)
            throws Exception {
        Phone.keys(-5);
        assertEquals("Setting", Phone.screen().getTitle());
        Phone.ui(() -> {
            canvas.maxSizeField.setString(maxSize);
            canvas.fromField.setString(from);
            canvas.signatureField.setString(signature);
            canvas.fontSizeField.setString(fontSize);
        });
        Phone.command(canvas.commandSet.confirmCommand);
        assertEquals(canvas, Phone.screen());
    }

    @Test
    void savesSettingsAndReadsThemBackAtStart() throws Exception {
        MailCanvas canvas = Phone.menu();
        Phone.keys(-1, -1, -1);
        Phone.keys(-5);
        assertEquals("info@mailhost.example", canvas.fromField.getString());
        Phone.command(canvas.commandSet.backCommand);
        save(canvas, "5000", "me@mail.example", "-- me", "2");
        assertArrayEquals(new String[] {"5000", "me@mail.example", "-- me", "2"}, Phone.record("_set", 4));
        Phone.ui(() -> {
            canvas.maxMailSize = 0;
            canvas.fromAddress = null;
            canvas.signature = null;
            canvas.fontSize = 0;
            canvas.loadSettings();
        });
        assertEquals(5000, canvas.maxMailSize);
        assertEquals("me@mail.example", canvas.fromAddress);
        assertEquals("-- me", canvas.signature);
        assertEquals(2, canvas.fontSize);
    }

    @Test
    void emptySizesTakeDefaultsAndFontSizeIsClamped() throws Exception {
        MailCanvas canvas = Phone.menu();
        Phone.keys(-1, -1, -1);
        save(canvas, "", "", "", "");
        assertEquals(1000, canvas.maxMailSize);
        assertEquals(1, canvas.fontSize);
        save(canvas, "2000", "", "", "9");
        assertEquals(3, canvas.fontSize);
        save(canvas, "2000", "", "", "0");
        assertEquals(1, canvas.fontSize);
    }
}
