package gardeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.jupiter.api.Test;

import unnamed.MailCanvas;

class AddressBookTest {
    private static MailCanvas openBook() throws Exception {
        MailCanvas canvas = Phone.menu();
        Phone.keys(-2, -2, -2, -2, -2, -5);
        return canvas;
    }

    private static void add(MailCanvas canvas, String address, String name) throws Exception {
        Phone.command(canvas.commandSet.addNameCommand);
        Phone.ui(() -> {
            canvas.addressField.setString(address);
            canvas.contactNameField.setString(name);
        });
        Phone.command(canvas.commandSet.saveCommand);
    }

    private static String[] entries(MailCanvas canvas) {
        String[] names = new String[canvas.addressBook.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = canvas.addressBook.getString(i);
        }
        return names;
    }

    @Test
    void addsSortsViewsEditsFindsDeletesAndMails() throws Exception {
        MailCanvas canvas = openBook();
        add(canvas, "zoe@mail.example", "zoe");
        assertEquals("zoe@mail.example", Phone.record("_bzoe", 1)[0]);
        Phone.keys(-5);
        add(canvas, "adam@mail.example", "Adam");
        Phone.keys(-5);
        add(canvas, "mike@mail.example", "mike");
        Phone.keys(-5);
        assertEquals(Arrays.asList("Adam", "mike", "zoe"), Arrays.asList(entries(canvas)));

        Phone.command(canvas.commandSet.findNameCommand);
        Phone.ui(() -> canvas.nameBox.setString("Mi"));
        Phone.command(canvas.commandSet.findCommand);
        assertEquals(canvas.addressBook, Phone.screen());
        assertEquals(1, canvas.addressBook.getSelectedIndex());

        Phone.command(canvas.commandSet.viewCommand);
        assertEquals("mike@mail.example", ((Alert) Phone.screen()).getString());

        Phone.ui(() -> Main.display.setCurrent(canvas.addressBook));
        Phone.command(canvas.commandSet.editEntryCommand);
        assertEquals("mike@mail.example", canvas.addressField.getString());
        Phone.ui(() -> canvas.addressField.setString("michael@mail.example"));
        Phone.command(canvas.commandSet.saveCommand);
        assertEquals("michael@mail.example", Phone.record("_bmike", 1)[0]);

        Phone.keys(-5);
        Phone.ui(() -> canvas.addressBook.setSelectedIndex(1, true));
        canvas.lineBuffer[0] = "old draft";
        Phone.command(canvas.commandSet.sendMailCommand);
        assertEquals("michael@mail.example", canvas.recipientField.getString());
        assertNull(canvas.lineBuffer[0]);

        Phone.command(canvas.commandSet.addressBookCommand);
        Phone.ui(() -> canvas.addressBook.setSelectedIndex(0, true));
        Phone.command(canvas.commandSet.deleteCommand);
        assertFalse(Arrays.asList(Phone.stores()).contains("_bAdam"));
        assertEquals(Arrays.asList("mike", "zoe"), Arrays.asList(entries(canvas)));
        assertEquals(List.class, Phone.screen().getClass());
    }

    @Test
    void emptyNameTakesTheAddressAndEmptyAddressIsRefused() throws Exception {
        MailCanvas canvas = openBook();
        add(canvas, "", "nobody");
        assertFalse(Arrays.asList(Phone.stores()).contains("_bnobody"));
        Phone.ui(() -> {
            canvas.addressField.setString("ann@mail.example");
            canvas.contactNameField.setString("");
        });
        Phone.command(canvas.commandSet.saveCommand);
        assertEquals("ann@mail.example", Phone.record("_bann@mail.example", 1)[0]);
    }
}
