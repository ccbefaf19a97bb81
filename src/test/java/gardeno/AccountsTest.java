package gardeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

import unnamed.MailCanvas;

class AccountsTest {
    /** Fills the open account form as "home" and saves it. */
    private static void save(MailCanvas canvas, String server, String user, String password) throws Exception {
        Phone.ui(() -> {
            canvas.accountNameField.setString("home");
            canvas.serverField.setString(server);
            canvas.userField.setString(user);
            canvas.passwordField.setString(password);
        });
        Phone.command(canvas.commandSet.confirmCommand);
    }

    @Test
    void addsTogglesEditsAndDeletesAccounts() throws Exception {
        MailCanvas canvas = Phone.menu();
        Phone.keys(-1, -1, -5);
        assertEquals(3, canvas.screenState);

        Phone.keys(-4, -5);
        assertTrue(Phone.screen() instanceof Form);
        save(canvas, "127.0.0.1:3110", "alice", "secret");
        assertEquals(canvas, Phone.screen());
        assertEquals("127.0.0.1:3110!alice#secret%on|", Phone.record("_ahome", 1)[0]);

        Phone.keys(-5);
        Phone.keys(-3, -5);
        assertEquals("127.0.0.1:3110!alice#secret%off|", Phone.record("_ahome", 1)[0]);

        Phone.keys(-4, -4, -5);
        assertEquals("alice", canvas.userField.getString());
        Phone.ui(() -> canvas.passwordField.setString("other"));
        Phone.command(canvas.commandSet.confirmCommand);
        assertEquals("127.0.0.1:3110!alice#other%on|", Phone.record("_ahome", 1)[0]);

        Phone.keys(-5);
        Phone.keys(-4, -5);
        assertFalse(Arrays.asList(Phone.stores()).contains("_ahome"));
    }

    @Test
    void keepsDelimitersTypedInUserAndPassword() throws Exception {
        MailCanvas canvas = Phone.menu();
        Phone.keys(-1, -1, -5, 50);
        save(canvas, "127.0.0.1", "al!ce#", "p%ss|w\\d");
        Phone.keys(-5, -4, -4, -5);
        assertEquals("127.0.0.1", canvas.serverField.getString());
        assertEquals("al!ce#", canvas.userField.getString());
        assertEquals("p%ss|w\\d", canvas.passwordField.getString());
    }

    @Test
    void keysTwoAndFiveAddAndDelete() throws Exception {
        MailCanvas canvas = Phone.menu();
        canvas.saveRecord("_awork", "mail.example!bob#pw%on|");
        Phone.keys(-1, -1, -5);
        Phone.keys(50);
        assertEquals("New Account", Phone.screen().getTitle());
        Phone.command(canvas.commandSet.backCommand);
        Phone.keys(-5, 53);
        assertFalse(Arrays.asList(Phone.stores()).contains("_awork"));
    }
}
