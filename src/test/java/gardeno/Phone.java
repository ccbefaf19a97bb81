package gardeno;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import unnamed.MailCanvas;
import unnamed.MailSender;

/** Runs the MIDlet once per test JVM in MicroEmulator's headless runner and drives it on the host's event thread. */
final class Phone {
    private Phone() {
    }

    /** Starts the MIDlet on first use and after Exit, waits past the splash, and brings it back to the main menu with no records. */
    static MailCanvas menu() throws Exception {
        if (Main.instance == null) {
            Main.mailScreen = null;
            Headless.main(new String[] {"--usesystemclassloader", "gardeno.Main"});
        }
        waitFor(() -> Main.mailScreen != null && !Main.mailScreen.splashShowing && Main.mailScreen.canvasGraphics != null);
        MailCanvas canvas = Main.mailScreen;
        ui(() -> {
            for (String name : stores()) {
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            MailSender.state = 0;
            canvas.sendDone = false;
            canvas.commandAction(canvas.commandSet.closeCommand, canvas);
            canvas.menuSelection = 0;
            canvas.accountCursor = 0;
            canvas.subMenuIndex = 0;
            canvas.inboxTabCursor = 0;
            canvas.replyChoice = 0;
            canvas.loadSettings();
        });
        return canvas;
    }

    /** Runs the action on the event thread and waits for it. */
    static void ui(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        RuntimeException[] failure = new RuntimeException[1];
        Main.display.callSerially(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread did not answer");
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        Thread.sleep(250); // lets the canvas paint what the action changed
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            ui(() -> Main.mailScreen.keyPressed(code));
        }
    }

    static void command(Command command) throws InterruptedException {
        ui(() -> Main.mailScreen.commandAction(command, Main.display.getCurrent()));
    }

    static Displayable screen() {
        return Main.display.getCurrent();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static String[] stores() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    /** The strings of a record store's first record, as the canvas writes them. */
    static String[] record(String name, int count) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
            String[] values = new String[count];
            for (int i = 0; i < count; i++) {
                values[i] = in.readUTF();
            }
            return values;
        } finally {
            store.closeRecordStore();
        }
    }
}
